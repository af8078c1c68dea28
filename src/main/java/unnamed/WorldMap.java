package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Loads the shared game data from /file/world into MainCanvas.audio: the mode byte, then the
 * picture, script and entity tables, each a short count followed by its records.
 */
public final class WorldMap {
    public byte mode;

    public WorldMap(MainCanvas canvas, Graphics graphics) {
    }

    public final void init() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/file/world"));
            AudioManager data = MainCanvas.audio;
            mode = in.readByte();
            data.pictures = new MapInfo[in.readShort()];
            for (int i = 0; i < data.pictures.length; i++) {
                data.pictures[i] = new MapInfo(in);
            }
            data.buildings = new Building[in.readShort()];
            for (int i = 0; i < data.buildings.length; i++) {
                data.buildings[i] = new Building(in);
            }
            data.entities = new Entity[in.readShort()];
            for (int i = 0; i < data.entities.length; i++) {
                data.entities[i] = new Entity(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
