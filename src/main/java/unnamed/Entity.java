package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

/**
 * An animated figure: an image path, its frame size, then its actions, each a frame count and
 * that many frame indices.
 */
public final class Entity {
    public Sprite sprite;
    public int[][] actions;

    public Entity(DataInputStream in) throws IOException {
        sprite = new Sprite(Resources.loadImage(in.readUTF()), in.readShort(), in.readShort());
        actions = new int[in.readByte()][];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new int[in.readByte()];
            for (int j = 0; j < actions[i].length; j++) {
                actions[i][j] = in.readByte();
            }
        }
    }

    /**
     * Plays the action's frames once at (x, y) over the running game frame.
     */
    public final void perform(int actionId, int x, int y) {
        sprite.setFrameSequence(actions[actionId]);
        sprite.setPosition(x, y);
        for (int i = 0; i < actions[actionId].length; i++) {
            sprite.setFrame(i);
            GameScreen.current.renderFrame();
            sprite.paint(GameScreen.current.graphics);
            GameScreen.current.flush();
            Resources.sleep(100);
        }
    }
}
