/*
 * Shows the logo under a white overlay that fades out while the logo music plays, then stops the
 * music and frees the logo. fadeIn sets finished after its one pass, so runLoop's body runs
 * exactly once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen {
    private Sprite logoSprite;
    public Graphics graphics;
    private boolean finished;
    private long delayMs;
    public byte fadeSteps = 30;

    public SplashScreen(MainCanvas canvas, Graphics graphics) {
        this.graphics = graphics;
        this.delayMs = 33;
        loadLogo();
    }

    private void loadLogo() {
        try {
            logoSprite = Resources.loadSprite("/images/title/auerlogo.png", 1, 1);
            logoSprite.setPosition(Resources.centerX(logoSprite.getWidth()), Resources.centerY(logoSprite.getHeight()));
            System.gc();
        } catch (Exception e) {
            System.err.println("Failed loading images!");
        }
    }

    public final void runLoop() {
        while (!finished) {
            fadeIn(graphics);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {}
        }
    }

    private void fadeIn(Graphics graphics) {
        // One row of ARGB pixels reused for every scanline of the overlay; it is refilled only
        // when the mask value changes.
        int[] scanBuf = new int[MainCanvas.screenWidth];
        int alphaMask = -1;
        Resources.playMusic("/logo.mid", 1);
        for (int j = 0; j < fadeSteps; ++j) {
            logoSprite.paint(graphics);
            if (scanBuf[0] != alphaMask) {
                for (int k = scanBuf.length - 1; k >= 0; --k) {
                    scanBuf[k] = alphaMask;
                }
            }
            for (int row = 0; row < graphics.getClipHeight(); ++row) {
                graphics.drawRGB(scanBuf, 0, scanBuf.length, 0, row, graphics.getClipWidth(), 1, true);
            }
            MainCanvas.instance.flushGraphics();
            Resources.sleep(30);
            // The signed shift turns the alpha byte into a negative int (-1 for 255). Subtracting
            // 255 / fadeSteps = 8 and shifting back lowers the stored alpha to 255, 247, 239 and
            // so on, so the last frame drawn has alpha 23.
            int alpha = alphaMask >> 24;
            alpha -= 255 / fadeSteps;
            alphaMask = (alpha << 24) | 0xFFFFFF;
        }
        finished = true;
        Resources.sleep(500);
        Resources.stopMusic();
        Resources.freeLogo();
    }
}
