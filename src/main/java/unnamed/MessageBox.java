package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Game messages over the running game frame, on UiDraw's message and yes/no screens. In a text, n
 * stands for the name, m for the land and $ for the amount. The face is an image under
 * /images/face/, or null for none.
 */
public final class MessageBox {

    public final void show(String text) {
        show(null, null, null, text, null);
    }

    public final void show(String text, String face) {
        show(null, null, null, text, face);
    }

    public final void show(String name, String land, String amount, String text, String face) {
        drawBehind(face, Resources.centerY(Resources.lineHeight() * 2));
        UiDraw.showMessage(format(text, name, land, amount));
    }

    public final boolean askBuy(String name, String land, String amount, String text, String face) {
        drawBehind(face, MainCanvas.screenHeight / 2);
        return UiDraw.askYesNo(format(text, name, land, amount), true);
    }

    public final boolean ask(String text, String face) {
        return askBuy(null, null, null, text, face);
    }

    /**
     * Returns non-zero when the reader asks for the next page.
     */
    public final int choose(String text) {
        return ask(text, null) ? 1 : 0;
    }

    /**
     * Draws the game frame, and the face standing on the message panel at y.
     */
    private static void drawBehind(String face, int y) {
        if (GameScreen.current != null) {
            GameScreen.current.renderFrame();
        }
        if (face != null) {
            Image image = Resources.loadImage("/images/face/" + face);
            MainCanvas.graphics.drawImage(image, 0, y - image.getHeight(), 0);
        }
    }

    private static String format(String text, String name, String land, String amount) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 'n' && name != null) {
                out.append(name);
            } else if (c == 'm' && land != null) {
                out.append(land);
            } else if (c == '$' && amount != null) {
                out.append(amount);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
