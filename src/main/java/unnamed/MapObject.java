package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A decoration from /file/mapthing: the path of its image.
 */
public final class MapObject {
    public Image image;

    public MapObject(DataInputStream in) throws IOException {
        image = Resources.loadImage(in.readUTF());
    }

    /**
     * Centred on the tile with its bottom on the tile's base, as buildings are.
     */
    public final void draw(Graphics g, int px, int py, Land land) {
        g.drawImage(image, px - (image.getWidth() - TileMap.stepHalfWidth) / 2, py - (image.getHeight() - TileMap.tileHeight), 0);
    }
}
