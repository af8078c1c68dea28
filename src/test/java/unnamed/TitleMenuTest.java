package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.GameMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    /** Left from Start wraps to Quit; four lefts reach Volume, whose bars move in steps of 20. */
    @Test
    public void a_menuWrapsToVolume() {
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        press(FIRE);
        until("UiDraw.showVolume", 3000);
        int before = Resources.volume;
        press(LEFT);
        assertEquals(before - 20, Resources.volume);
        press(RIGHT);
        press(RIGHT);
        assertEquals(before + 20, Resources.volume);
        press(FIRE);
        until("TitleScreen.runTitleLoop", 3000);
        assertFalse(in("UiDraw.showVolume"));
    }

    /** Right from Volume: Credits (the maker's text) and About scroll until fire. */
    @Test
    public void b_creditsAndAbout() {
        press(RIGHT);
        press(FIRE);
        until("TitleScreen.showMaker", 3000);
        assertTrue(in("UiDraw.showCredits"));
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        until("Resources.openInfo", 3000);
        assertFalse(Resources.loadLines("about.txt").isEmpty());
        press(RIGHT_SOFT);
        until("TitleScreen.runTitleLoop", 3000);
        assertFalse(in("UiDraw.showCredits"));
    }

    /** Right from About wraps past Quit to Start, then Load with no save shows the no-save message. */
    @Test
    public void c_loadWithNoSave() {
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        until("MainCanvas.continueGame", 3000);
        assertTrue(in("UiDraw.showMessage"));
        assertNull(GameScreen.current);
        press(FIRE);
        until("TitleScreen.runTitleLoop", 3000);
    }

    /** Start shows two intro pages, then the stage select, whose right soft key goes back. */
    @Test
    public void d_stageSelectAndBack() {
        press(FIRE);
        until("MainCanvas.playIntro", 3000);
        press(FIRE);
        press(FIRE);
        until("MainCanvas.runStageSelect", 3000);
        assertFalse(in("MainCanvas.playIntro"));
        press(LEFT_SOFT);
        press(FIRE);
        assertNull("fire on the intro pages starts nothing", GameScreen.current);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        until("TitleScreen.runTitleLoop", 3000);
    }

    @Test
    public void e_quitDestroysTheMidlet() throws Exception {
        press(LEFT);
        press(FIRE);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(GameMIDlet.instance));
    }
}
