package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds one image file's bytes so that part of them can be rewritten before decoding, e.g. a
 * PNG's palette colours followed by the chunk's new CRC.
 */
public final class AssetLoader {
    private byte[] bytes;

    public final void open(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            bytes = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void patch(int offset, byte[] data) {
        System.arraycopy(data, 0, bytes, offset, data.length);
    }

    public final Image getImage() {
        return Image.createImage(bytes, 0, bytes.length);
    }
}
