/*
 * Reads one map's descriptor from a stream and turns it into a MapTile, whose image comes from a
 * resource named after the map and is passed through the loader's patch call with the stored
 * offset and bytes. An IOException is only printed, which can leave fields such as data unset for
 * createTile.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Map descriptor read in fixed order: name, scale, one skipped byte, type, scriptId, offset, then a
 * length-prefixed byte block.
 */
public final class MapInfo {

    public String   name;
    public byte     type;
    public byte     scale    = 1;
    public int        offset;
    public int        scriptId;
    public byte[]      data;

    public MapInfo(DataInputStream in) {
        try {
            this.name = in.readUTF();
            this.scale = in.readByte();
            in.readByte();
            this.type = in.readByte();
            this.scriptId = in.readInt();
            offset = in.readInt();
            data = new byte[in.readInt()];
            in.readFully(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final MapTile createTile() {
        MainCanvas.loader.open("/images/map/" + this.name);
        MainCanvas.loader.patch(this.offset, this.data);
        Image image = MainCanvas.loader.getImage();
        // Width is divided by scale, so a 64-pixel-wide image with scale 2 gives 32. data must
        // hold at least three bytes, which become the last three arguments.
        return new MapTile(image, name, image.getWidth() / scale, image.getHeight(), type, scriptId,
                data[0], data[1], data[2]);
    }
}
