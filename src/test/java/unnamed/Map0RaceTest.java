package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * map0, the race: from (1,6) east to the junction (3,6), then north or east, to the goal (5,1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map0RaceTest {
    @BeforeClass
    public static void startGame() {
        start();
        startMap(0);
        GameScreen.current.board.buildings = new Building[0];
    }

    @Test
    public void a_newRace() {
        assertTrue(GameScreen.current.board.hasBridge);
        assertEquals(3, GameScreen.current.players.size());
        assertEquals(1, player(1).type);
        assertEquals(2, player(2).type);
    }

    /** Stopping on the junction lets the player pick the way with the arrows. */
    @Test
    public void b_junctionChoice() {
        place(player(0), 2, 6, 0);
        MainCanvas.loaded = true;
        press(49);
        while (!in("MapCharacter.selectDirection")) {
            fireOnModal();
        }
        press(LEFT);
        press(FIRE);
        toMenu();
        assertEquals(3, player(0).tX);
        assertEquals(2, player(0).direct);
    }

    /** Walking past the event road runs its script, which changes the music. */
    @Test
    public void c_passingTheEventRoad() {
        assertEquals("map0.mid", GameScreen.current.board.musicTrack);
        place(player(0), 3, 5, 2);
        MainCanvas.loaded = true;
        press(51);
        toMenu();
        assertEquals(3, player(0).tY);
        assertEquals("race.mid", GameScreen.current.board.musicTrack);
    }

    /** Standing on the goal at the end of a turn wins the race. */
    @Test
    public void d_goalWins() {
        GameScreen game = GameScreen.current;
        place(player(0), 5, 2, 2);
        step();
        assertEquals(1, player(0).tY);
        option(1);
        while (!in("TitleScreen.runTitleLoop")) {
            if (stack().indexOf("Resources.sleep\nGameScreen.play\n") >= 0) {
                press(FIRE);
            }
            fireOnModal();
        }
        assertTrue(game.gameOver);
        assertEquals(3, game.players.size());
    }
}
