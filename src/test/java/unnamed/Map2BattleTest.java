/*
 * Plays map 2 through three tests that run in name order and share one started game. The first
 * test lets player 0 claim a lot and then leaves it to the computer with no money. The second test
 * charges player 0 hp for a toll and for a trap. The third test sends a nearly dead player 0 onto
 * a rival's lot until the title loop returns. Later tests rely on the players, lots and hp that
 * earlier tests leave behind.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * map2, the battle: the ring of map1 with the hp buildings; tolls and traps cost hp.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map2BattleTest {
    @BeforeClass
    public static void startGame() {
        start();
        startMap(2);
        GameScreen.current.board.buildings = new Building[0];
    }

    @Test
    public void a_newBattleBuildsHpBuildings() {
        assertEquals(4, GameScreen.current.players.size());
        assertEquals(7, player(3).type);
        place(player(0), 1, 1, 0);
        step();
        assertEquals("a flower by default", 4, lot(2, 0).state);
        assertTrue(player(0).items.contains(lot(2, 0)));
        // With computer control on and no money, landing on the owned lot again must not raise its
        // level.
        player(0).computerControlled = true;
        player(0).money = 0;
        place(player(0), 1, 1, 0);
        step();
        player(0).computerControlled = false;
        assertEquals("an automatic owner with no money passes on the upgrade", 1, lot(2, 0).level);
    }

    @Test
    public void b_tollsAndTrapsCostHp() {
        Land land = lot(3, 0);
        player(1).items.addElement(land);
        land.state = 4;
        land.level = 1;
        place(player(0), 2, 1, 0);
        step();
        // Integer division applies, so a power of 30 costs 20 and leaves 80 of the 100 hp.
        assertEquals(100 - land.power * 2 / 3, player(0).hp);
        GameScreen.consumeItem(new byte[] {4, 1});
        // A tag of 3 makes the next lot a trap, and the following step charges a flat 10 hp.
        lot(4, 1).tag = 3;
        int hp = player(0).hp;
        step();
        assertEquals(hp - 10, player(0).hp);
    }

    /** Out of hp, the player is eliminated and has lost. */
    @Test
    public void c_eliminationLoses() {
        GameScreen game = GameScreen.current;
        Land land = lot(4, 2);
        player(1).items.addElement(land);
        land.state = 5;
        land.level = 3;
        player(0).hp = 5;
        place(player(0), 5, 1, 3);
        MainCanvas.loaded = true;
        press(49);
        // Fire is pressed only while the lose screen is on the call stack, and any modal dialog is
        // dismissed, until the title loop comes back.
        while (!in("TitleScreen.runTitleLoop")) {
            if (stack().indexOf("GameScreen.showLose\n") >= 0) {
                press(FIRE);
            }
            fireOnModal();
        }
        // Four players drop to three, and the first remaining player now has type 5, so player 0
        // was removed.
        assertEquals(3, game.players.size());
        assertEquals(5, ((MapCharacter) game.players.elementAt(0)).type);
    }
}
