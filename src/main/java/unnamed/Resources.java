/*
 * Static helpers shared by the whole game: image and sprite loading, text metrics from one system
 * font, screen centring, sleeping, random numbers, MIDI playback through a single player, record
 * store access and line-based text resources. Sound and text resources go through path, so a plain
 * name such as about.txt resolves under /file/. initialize must run before any font-based measure,
 * and playMusic always stops the old player before making a new one, so at most one plays at a
 * time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared helpers: images, the font, screen centring, timing, random numbers, music, the record
 * store and text resources. A name without a leading slash is looked up under /file/.
 */
public final class Resources {
    /**
     * Applied to each new player in playMusic; MMAPI volume levels run from 0 to 100.
     */
    public static int volume = 60;
    public static int mapIndex;
    private static Font font;
    private static Player player;
    /**
     * The test helper Game.seed swaps this field by reflection, so its name and type must stay as
     * they are.
     */
    private static Random random = new Random();

    public static Image loadImage(String path) {
        try {
            // A missing or undecodable image gives null here, so callers get null rather than an
            // exception.
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image is cut into cols x rows frames.
     */
    public static Sprite loadSprite(String path, int cols, int rows) {
        Image image = loadImage(path);
        // Frames are cut by integer division, e.g. a 96x32 image with 3 columns and 1 row gives
        // 32x32 frames; Sprite rejects sizes that do not divide the image exactly.
        return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
    }

    public static void initialize(Graphics g) {
        // Until this runs, font is null and lineHeight, textWidth and charsPerLine fail.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    public static int charsPerLine(int width, char ch) {
        // Uses one character's width, e.g. 240 pixels with a 12-pixel character gives 20
        // characters per line.
        return width / font.charWidth(ch);
    }

    public static int centerX(int w) {
        // E.g. a 100-wide box on a 240-wide screen starts at 70; anything wider than the screen
        // gets a negative x.
        return (MainCanvas.screenWidth - w) / 2;
    }

    public static int centerY(int h) {
        return (MainCanvas.screenHeight - h) / 2;
    }

    public static int centerOffsetX(Sprite outer, Sprite inner) {
        return (outer.getWidth() - inner.getWidth()) / 2;
    }

    public static int centerOffsetY(Sprite outer, Sprite inner) {
        return (outer.getHeight() - inner.getHeight()) / 2;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0..n-1.
     */
    public static int randomInt(int n) {
        // n must be positive, as Random.nextInt rejects zero or less.
        return random.nextInt(n);
    }

    /**
     * Sets the transform and keeps the sprite's x and y.
     */
    public static void resetSprite(Sprite sprite, int transform) {
        int x = sprite.getX();
        int y = sprite.getY();
        // setTransform keeps the reference pixel fixed, which can shift the top-left corner, so
        // the saved corner is put back.
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
    }

    private static String path(String name) {
        // E.g. "map0.mid" becomes "/file/map0.mid", while "/images/x.png" is kept as given.
        return name.startsWith("/") ? name : "/file/" + name;
    }

    /**
     * Plays a MIDI resource loopCount times, or forever for -1, replacing any music playing.
     */
    public static void playMusic(String name, int loopCount) {
        stopMusic();
        try {
            player = Manager.createPlayer(Resources.class.getResourceAsStream(path(name)), "audio/midi");
            // Controls such as VolumeControl are only available once the player is realized, so
            // this comes before applyVolume.
            player.realize();
            player.setLoopCount(loopCount);
            applyVolume(volume);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closing happens even when stop fails, so the old player is always released before
            // the field is cleared.
            player.close();
            player = null;
        }
    }

    public static void applyVolume(int v) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(v);
            }
        }
    }

    public static void freeLogo() {
        System.gc();
    }

    public static void shutdown() {
        stopMusic();
    }

    public static void releaseResources() {
        // Clears the shared card entries and placed traps kept on MainCanvas.
        MainCanvas.items.removeAllElements();
        MainCanvas.traps.removeAllElements();
        System.gc();
    }

    public static boolean hasSave(String store) {
        try {
            // A store that does not exist throws here, which counts as no save.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            boolean has = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return has;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Sets record recordId when it exists, otherwise adds it.
     */
    public static void saveRecord(String store, byte[] data, int recordId) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // Record ids start at 1; e.g. with an empty store and id 1, the else branch adds the
        // record, which then gets id 1.
        if (rs.getNumRecords() >= recordId) {
            rs.setRecord(recordId, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    public static RecordStore openRecordStore(String store) throws RecordStoreException {
        return RecordStore.openRecordStore(store, false);
    }

    /**
     * The lines of a UTF-8 text resource.
     */
    public static Vector loadLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = Resources.class.getResourceAsStream(path(name));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // Read byte by byte and decoded once, so multi-byte UTF-8 characters are never split
            // across reads.
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) != -1) {
                // trim also drops the carriage return of CRLF line endings; empty lines between
                // others are kept as empty strings.
                lines.addElement(text.substring(start, end).trim());
                start = end + 1;
            }
            // A final line without a newline is still added, while a trailing newline adds no
            // empty line.
            if (start < text.length()) {
                lines.addElement(text.substring(start).trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failure, whatever lines were collected are returned, usually none.
        return lines;
    }

    /**
     * The About entry of the title menu.
     */
    public static void openInfo() {
        UiDraw.showCredits(loadLines("about.txt"));
    }
}
