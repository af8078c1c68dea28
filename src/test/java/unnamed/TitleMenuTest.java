package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void menuWrapsAndOpensItsEntries() {
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        until("UiDraw.showVolume", 3000);
        int before = Resources.volume;
        press(LEFT);
        assertEquals(before - 20, Resources.volume);
        press(FIRE);
        until("TitleScreen.runTitleLoop", 3000);
        assertFalse(in("UiDraw.showVolume"));
    }
}
