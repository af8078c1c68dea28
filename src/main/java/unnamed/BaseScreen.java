package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that draws on the canvas's graphics and reads its keys.
 */
public class BaseScreen {
    public MainCanvas canvas;
    public Graphics graphics;

    public BaseScreen(MainCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
    }

    public final void flush() {
        canvas.flushGraphics();
    }

    public final int pollKey() {
        return canvas.getKeyStates();
    }

    /**
     * Drops the pending key and clears the screen before a modal loop.
     */
    public final void clearScreen() {
        canvas.resetKeys();
        UiDraw.fillScreen(0xFFFFFF);
    }
}
