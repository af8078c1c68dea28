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
        assertFalse(player(0).computerControlled);
        assertTrue(player(1).computerControlled);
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

    /** The toll by tile type, building state and level, for an owner with a single such land. */
    @Test
    public void d2_tollRules() {
        Land land = lot(4, 2);
        player(2).items.addElement(land);
        int[][] cases = {{-1, 0, land.value / 10}, {0, 2, land.value * 30 / 100}, {1, 3, land.value * 120 / 100},
            {4, 2, land.power * 2 * 2 / 3}, {5, 1, land.power * 3 * 2 / 3}};
        for (int i = 0; i < cases.length; i++) {
            land.state = (byte) cases[i][0];
            land.level = (byte) cases[i][1];
            assertEquals(cases[i][2], land.computeToll(player(0)));
        }
        player(2).items.removeElement(land);
        land.state = -1;
        land.level = 0;
        player(1).items.addElement(lot(3, 6));
        assertEquals(500, lot(3, 6).computeToll(player(0)));
        player(1).items.removeElement(lot(3, 6));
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

    static int count(int card) {
        for (int i = 0; i < MainCanvas.items.size(); i++) {
            byte[] entry = (byte[]) MainCanvas.items.elementAt(i);
            if (entry[0] == card) {
                return entry[1];
            }
        }
        return 0;
    }

    /** The event tile's script raises the route-1 prices and opens the card shop. */
    @Test
    public void f_eventTileOpensTheShop() {
        int price = lot(2, 0).value;
        int cards0 = count(0);
        int cards1 = count(1);
        place(player(0), 5, 4, 3);
        player(0).money = 1000;
        MainCanvas.loaded = true;
        press(49);
        while (!in("SkillScreen.runSelection")) {
            fireOnModal();
        }
        assertEquals(price + 200, lot(2, 0).value);
        press(FIRE);
        press(FIRE);
        assertEquals(600, player(0).money);
        assertEquals(cards0 + 1, count(0));
        Resources.sleep(1500);
        player(0).money = 100;
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals("not enough money", 100, player(0).money);
        assertEquals(cards1, count(1));
        Resources.sleep(1500);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals("card 3 is locked", 0, count(3));
        while (in("SkillScreen.runSelection")) {
            press(RIGHT_SOFT);
        }
        toMenu();
    }

    /** Runs script k from the shipped data as the event tile's script. */
    static void runOnEventTile(int script) {
        MapTile tile = GameScreen.current.board.tileAt(5, 5);
        tile.scriptId = script;
        place(player(0), 5, 4, 3);
        step();
        tile.scriptId = 1;
    }

    /** Runs script k as the 20% random event after a step onto (2,1). */
    static void runAsRandomEvent(int script) {
        long s = 0;
        while (new java.util.Random(s).nextInt(100) >= 20) {
            s++;
        }
        GameScreen.current.board.buildings = new Building[] {MainCanvas.audio.getBuilding(script)};
        place(player(0), 1, 1, 0);
        seed(s);
        step();
        GameScreen.current.board.buildings = new Building[0];
    }

    /** Flags, branches, music, levels and prices, each from a shipped script. */
    @Test
    public void g_scriptsOfEveryEventType() {
        Land land = lot(2, 0);
        land.level = 2;
        player(0).money = 1;
        runOnEventTile(0);
        assertEquals(1, MainCanvas.levelData[0]);
        assertEquals("race.mid", GameScreen.current.board.musicTrack);
        int price = land.value;
        runAsRandomEvent(3);
        assertEquals(3, land.level);
        assertEquals(price + 100, land.value);
        runAsRandomEvent(4);
        assertEquals(2, land.level);
        assertEquals(price, land.value);
        runAsRandomEvent(5);
        assertEquals("flag 0 is 1: the music branch", "map1.mid", GameScreen.current.board.musicTrack);
        assertTrue(land.level == 1 || land.level == 3);
    }

    /** Opens the card list from the turn menu (option 2) and picks the given card. */
    static void useCard(int card) {
        MainCanvas.loaded = false;
        SkillScreen.sortEntries(MainCanvas.items);
        int slot = 0;
        while (((byte[]) MainCanvas.items.elementAt(slot))[0] != card) {
            slot++;
        }
        option(2);
        until("SkillScreen.runSelection", 3000);
        for (int i = 0; i < slot; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** A trap card placed on a chosen cell fires on the walker; the fairy card defends once. */
    @Test
    public void h_trapsAndTheFairyCard() {
        place(player(0), 1, 1, 0);
        int traps = count(0);
        useCard(0);
        until("GameScreen.chooseCardTarget", 3000);
        press(UP);
        press(FIRE);
        toMenu();
        assertEquals(0, lot(2, 1).tag);
        assertEquals(traps - 1, count(0));
        assertEquals(1, MainCanvas.traps.size());
        assertEquals(1, count(4));
        step();
        assertEquals("defended", -1, lot(2, 1).tag);
        assertEquals(0, count(4));
        assertEquals(0, player(0).statusTimes);
        assertEquals(0, MainCanvas.traps.size());
        lot(2, 1).tag = 0;
        place(player(0), 1, 1, 0);
        step();
        assertEquals("poisoned", 2, player(0).statusTimes);
        assertEquals(3, player(0).statusId);
    }

    /** A stunned player sits out its turns with a message until the count runs out. */
    @Test
    public void i_statusTurns() {
        place(player(0), 1, 1, 0);
        Land land = lot(2, 0);
        land.level = 3;
        player(0).money = 5000;
        option(1);
        Resources.sleep(500);
        toMenu();
        assertEquals(0, player(0).statusTimes);
        assertFalse(player(0).tX == 1 && player(0).tY == 1);
    }

    /** Two dice, a chosen number, a teleport and the sweep of the traps ahead. */
    @Test
    public void j_movementCards() {
        place(player(0), 1, 1, 0);
        useCard(6);
        until("GameScreen.chooseDiceNumber", 3000);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        toMenu();
        assertEquals(0, count(6));
        assertEquals(4, player(0).tX);
        assertEquals(1, player(0).tY);

        int[] at = {player(0).tX, player(0).tY};
        useCard(5);
        toMenu();
        assertEquals(0, count(5));
        assertFalse(at[0] == player(0).tX && at[1] == player(0).tY);

        SkillScreen.addEntry(new byte[] {7, 1});
        place(player(0), 1, 1, 0);
        useCard(7);
        until("GameScreen.chooseCardTarget", 3000);
        press(UP);
        press(UP);
        press(FIRE);
        toMenu();
        assertEquals(0, count(7));
        assertEquals(3, player(0).tX);
        assertEquals(1, player(0).tY);

        place(player(0), 1, 1, 0);
        lot(3, 1).tag = 1;
        lot(4, 1).tag = 2;
        useCard(8);
        toMenu();
        assertEquals(-1, lot(3, 1).tag);
        assertEquals(-1, lot(4, 1).tag);
        assertEquals(0, count(8));
    }

    /** The minimap opens from the turn menu; each terrain's colour is its picture's swapped palette. */
    @Test
    public void k_minimapAndTerrainColours() {
        option(3);
        until("GameScreen.showMap", 3000);
        press(FIRE);
        toMenu();
        MapInfo road = MainCanvas.audio.getPicture(1);
        int rgb = (road.data[0] & 0xFF) << 16 | (road.data[1] & 0xFF) << 8 | (road.data[2] & 0xFF);
        assertEquals(rgb, GameScreen.current.board.tileAt(1, 1).color);
        MainCanvas.loader.open("/images/map/" + road.name);
        MainCanvas.loader.patch(road.offset, road.data);
        int[] pixel = new int[1];
        MainCanvas.loader.getImage().getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(rgb, pixel[0] & 0xFFFFFF);
    }

    /** Free camera: number keys, remapped keys of key mode 1 and the soft-key taps. */
    @Test
    public void l_keysMoveTheFreeCamera() {
        press(RIGHT_SOFT);
        until("GameScreen.moveCursor", 3000);
        ItemRow cursor = GameScreen.current.cursor;
        int row = cursor.row;
        int column = cursor.column;
        press(50);
        assertEquals(row + 1, cursor.row);
        press(56);
        assertEquals(row, cursor.row);
        press(54);
        assertEquals(column + 1, cursor.column);
        press(52);
        assertEquals(column, cursor.column);
        MainCanvas.instance.keyMode = 1;
        press(-5);
        assertEquals(column + 1, cursor.column);
        press(-2);
        assertEquals(column, cursor.column);
        MainCanvas.instance.keyMode = 0;
        MainCanvas.instance.pointerReleased(10, 310);
        Resources.sleep(300);
        assertTrue("left soft does nothing here", in("GameScreen.moveCursor"));
        MainCanvas.instance.pointerReleased(230, 315);
        Resources.sleep(300);
        toMenu();
    }

    /** The system menu's help pages and volume, then quitting the game; Load resumes the autosave. */
    @Test
    public void m_systemMenuQuitAndLoad() throws Exception {
        option(1);
        Resources.sleep(500);
        toMenu();
        MapCharacter me = player(0);
        int x = me.tX, y = me.tY, money = me.money, lands = me.items.size();
        option(4);
        until("GameScreen.showSystemMenu", 3000);
        press(DOWN);
        press(FIRE);
        until("GameScreen.showSelectMenu", 3000);
        press(FIRE);
        press(FIRE);
        assertTrue("the second help page", in("MessageBox.choose"));
        press(FIRE);
        press(UP);
        press(FIRE);
        assertFalse(in("GameScreen.showSelectMenu"));
        press(DOWN);
        press(FIRE);
        until("UiDraw.showVolume", 3000);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        until("UiDraw.askYesNo", 3000);
        press(FIRE);
        toMenu();
        option(4);
        press(UP);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        until("TitleScreen.runTitleLoop", 10000);
        assertNull(GameScreen.current);
        assertTrue(Resources.hasSave(MainCanvas.saveSlot));

        javax.microedition.rms.RecordStore store = Resources.openRecordStore(MainCanvas.saveSlot);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("map1", in.readUTF());
        assertEquals(0, in.readByte());
        in.readInt();
        in.readByte();
        for (int i = in.readByte(); i > 0; i--) {
            in.readShort();
        }
        for (int i = in.readByte(); i > 0; i--) {
            in.readByte();
            in.readShort();
        }
        assertEquals(3, in.readByte());
        assertEquals(0, in.readByte());
        assertFalse(in.readBoolean());
        assertEquals(x, in.readByte());
        assertEquals(y, in.readByte());
        in.readByte();
        assertEquals(money, in.readInt());

        press(RIGHT);
        press(FIRE);
        toMenu();
        assertNotSame(me, player(0));
        assertEquals("map1", GameScreen.current.board.mapName);
        assertEquals(x, player(0).tX);
        assertEquals(y, player(0).tY);
        assertEquals(money, player(0).money);
        assertEquals(lands, player(0).items.size());
        assertSame(lot(2, 0), player(0).items.elementAt(0));
    }

    /** With every opponent broke, they are eliminated and the player wins, back to the title. */
    @Test
    public void n_eliminationAndWin() {
        GameScreen game = GameScreen.current;
        MainCanvas.loaded = true;
        press(57);
        option(1);
        while (!in("TitleScreen.runTitleLoop")) {
            if (stack().indexOf("Resources.sleep\nGameScreen.play\n") >= 0 && game.players.size() == 1) {
                press(FIRE);
            }
            fireOnModal();
        }
        assertEquals(1, game.players.size());
        assertEquals(0, ((MapCharacter) game.players.elementAt(0)).type);
        assertTrue(game.gameOver);
    }
}
