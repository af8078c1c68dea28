package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One terrain layer of a map style. type 2 is a lot, 6 an event road, 7 a junction (see
 * TileMap.isRoad). scriptId is the script run on landing, or below 0 for none.
 */
public final class MapTile extends Sprite {
    public byte type;
    public int scriptId;
    public int color;

    public MapTile(Image image, String name, int frameWidth, int frameHeight, byte type, int scriptId, byte r, byte g, byte b) {
        super(image, frameWidth, frameHeight);
        this.type = type;
        this.scriptId = scriptId;
        this.color = (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    public final boolean showsBuilding() {
        return type == 2;
    }

    public final void trigger() {
        if (scriptId >= 0) {
            MainCanvas.audio.getBuilding(scriptId).activate();
        }
    }
}
