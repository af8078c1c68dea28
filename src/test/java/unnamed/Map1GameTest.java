package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * map1, the property game: one game played through, each test from the player's turn menu. The
 * player starts at (1,1) facing east on a ring of road; its lots and buildings are in
 * /file/map/map1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map1GameTest {
    static Building[] randomScripts;

    @BeforeClass
    public static void startGame() {
        start();
        seed(1);
        startMap(1);
        randomScripts = GameScreen.current.board.buildings;
        GameScreen.current.board.buildings = new Building[0];
    }

    @Test
    public void a_newGameHasItsOpponentsAndMoney() {
        assertEquals("map1", GameScreen.current.board.mapName);
        assertEquals(3, GameScreen.current.players.size());
        assertEquals(0, player(0).type);
        assertEquals(3, player(1).type);
        assertEquals(4, player(2).type);
        assertFalse(player(0).boolP);
        assertTrue(player(1).boolP);
        assertEquals(3000, player(1).money);
    }

    /** A step onto the road beside a free lot offers it; yes buys it and builds the chosen type. */
    @Test
    public void b_landingBuysALotAndBuilds() {
        place(player(0), 1, 1, 0);
        player(0).money = 3000;
        step();
        assertEquals(2, player(0).tX);
        Land land = lot(2, 0);
        assertTrue(player(0).items.contains(land));
        assertEquals(0, land.state);
        assertEquals(1, land.level);
        assertEquals(3000 - 800, player(0).money);
    }

    /** The owner's own lot offers the upgrade, paid at the upgrade table's price. */
    @Test
    public void c_upgradeOwnBuilding() {
        place(player(0), 1, 1, 0);
        player(0).money = 5000;
        step();
        assertEquals(2, lot(2, 0).level);
        assertEquals(5000 - 1200, player(0).money);
    }

    /** Another's lot charges the toll to the visitor and pays it to the owner. */
    @Test
    public void d_tollPaidToTheOwner() {
        Land land = lot(3, 0);
        player(1).items.addElement(land);
        land.state = 1;
        land.level = 1;
        int owner = player(1).money;
        place(player(0), 2, 1, 0);
        player(0).money = 5000;
        step();
        int toll = land.value * 40 / 100;
        assertEquals(5000 - toll, player(0).money);
        assertEquals(owner + toll, player(1).money);
    }

    /** Another's station charges its fare and sends the visitor to its target cell. */
    @Test
    public void e_stationTeleports() {
        Land station = lot(3, 6);
        player(1).items.addElement(station);
        place(player(0), 4, 5, 1);
        player(0).money = 5000;
        step();
        assertEquals(5000 - 500, player(0).money);
        assertEquals(station.offsetX, player(0).tX);
        assertEquals(station.offsetY, player(0).tY);
    }
}
