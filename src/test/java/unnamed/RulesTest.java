/*
 * Checks Land pricing, levels and ownership, card-list handling, script-entry parsing with flag
 * branches, and MapInfo reading, without the emulator. Each object is built from bytes written
 * with DataOutputStream and read back through the bytes helper. The land helper writes one fixed
 * lot record and then overrides state and level, so each assertion picks its own case. The card
 * and script tests work on static MainCanvas fields, so they clear or replace those fields before
 * use.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** The game's rules, checked without the emulator. */
public class RulesTest {

    static DataInputStream bytes(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Builds a lot from a fixed record: a UTF name, three bytes, the value 1000, the int 30 and
     * eight more bytes.
     */
    static Land land(int state, int level) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeUTF("lot");
        out.write(new byte[] {3, 0, -1});
        out.writeInt(1000);
        out.writeInt(30);
        out.write(new byte[] {0, 1, 0, 1, 2, 3, 4, 5});
        // The asserts below confirm that the parse lined up: value is 1000, links[0][0] is 2, and
        // offsetY matches the last byte written.
        Land land = new Land((byte) 1, (byte) 2, 1, bytes(b.toByteArray()));
        assertEquals(1000, land.value);
        assertEquals(2, land.links[0][0]);
        assertEquals(5, land.offsetY);
        // State and level are set after construction, so callers choose the ownership and level
        // case regardless of the record.
        land.state = (byte) state;
        land.level = (byte) level;
        return land;
    }

    @Test
    public void upgradeCostsAndTheLevelCap() throws Exception {
        // With value 1000, state 0 at level 1 costs 1200, state 1 at level 2 costs 1800 and state
        // 6 at level 1 costs 1500. State 3 costs 0, while level 3 and the unowned state -1 both
        // give -1.
        assertEquals(1200, land(0, 1).nextUpgradeCost());
        assertEquals(1800, land(1, 2).nextUpgradeCost());
        assertEquals(1500, land(6, 1).nextUpgradeCost());
        assertEquals(0, land(3, 1).nextUpgradeCost());
        assertEquals(-1, land(0, 3).nextUpgradeCost());
        assertEquals(-1, land(-1, 0).nextUpgradeCost());
        assertEquals(0, Land.upgradeCostType5(1));
        // State 5 works at level 2 but not at level 3, and state 3 never works at level 1.
        assertTrue(land(5, 2).isOperational());
        assertFalse(land(5, 3).isOperational());
        assertFalse(land(3, 1).isOperational());
        assertTrue(land(-1, 0).isUnowned());
        assertFalse(land(-2, 0).isUnowned());
    }

    @Test
    public void upgradeClampsAndDemoteEmptiesTheLot() throws Exception {
        Land land = land(1, 1);
        // Asking for 5 levels from level 1 stops at 3.
        land.upgrade(5);
        assertEquals(3, land.level);
        land.demote(1);
        assertEquals(2, land.level);
        assertEquals(1, land.state);
        // Demoting by 2 from level 2 leaves no level, so the lot goes back to unowned, state -1.
        land.demote(2);
        assertEquals(-1, land.state);
        // State -2 counts as owned, yet upgrading it leaves its level at 1.
        Land station = land(-2, 1);
        station.upgrade(1);
        assertEquals(1, station.level);
    }

    @Test
    public void cardsSortMergeAndConsume() {
        // MainCanvas.items is static, so it is emptied before and after the test to keep other
        // tests unaffected.
        MainCanvas.items.removeAllElements();
        SkillScreen.addEntry(new byte[] {6, 1});
        SkillScreen.addEntry(new byte[] {2, 1});
        SkillScreen.addEntry(new byte[] {6, 2});
        SkillScreen.addEntry(new byte[] {0, 1});
        // The two entries led by 6 merge into one, so four additions leave three entries.
        assertEquals(3, MainCanvas.items.size());
        SkillScreen.sortEntries(MainCanvas.items);
        assertEquals(0, ((byte[]) MainCanvas.items.elementAt(0))[0]);
        assertEquals(2, ((byte[]) MainCanvas.items.elementAt(1))[0]);
        // After sorting by the first byte the order is 0, 2, 6, and the merged entry holds the
        // count 1 + 2 = 3.
        assertEquals(3, ((byte[]) MainCanvas.items.elementAt(2))[1]);
        // Consuming from the merged entry lowers its count from 3 to 2. The single {0,1} entry is
        // removed outright, and an absent card returns false.
        assertTrue(GameScreen.consumeItem(new byte[] {6, 1}));
        assertEquals(2, ((byte[]) MainCanvas.items.elementAt(2))[1]);
        assertTrue(GameScreen.consumeItem(new byte[] {0, 1}));
        assertEquals(2, MainCanvas.items.size());
        assertFalse(GameScreen.consumeItem(new byte[] {4, 1}));
        MainCanvas.items.removeAllElements();
    }

    /** Each event type read from bytes, then a flag set and a branch on it run in order. */
    @Test
    public void scriptEventsFromBytesAndFlags() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(new byte[] {0, 1, 3, 4, 0, 2, 0, 1});
        out.writeInt(2);
        out.write(new byte[] {5, 3, 1});
        out.write(new byte[] {1, 0});
        out.writeInt(4);
        out.write(7);
        out.write(new byte[] {2, 1, 0, 1, 0, 1, 0, 1, 0, 1});
        out.write(new byte[] {3, 1});
        out.writeInt(4);
        out.write(new byte[] {7, 1, 1, 0});
        out.writeInt(5);
        out.write(new byte[] {8, 1, 1, 0});
        out.writeInt(5);
        out.write(9);
        out.write(new byte[] {4, 2, 0, 1, 5});
        out.writeInt(3);
        out.write(new byte[] {5});
        out.writeInt(6);
        out.write(new byte[] {6});
        out.writeUTF("x.mid");
        out.write(new byte[] {0, 0});
        DataInputStream in = bytes(b.toByteArray());
        Vector list = new Vector();
        // Each of the seven entries starts with its type byte, which is read here and passed to
        // readEntry.
        for (int i = 0; i < 7; i++) {
            Building.readEntry(list, in, in.readByte());
        }
        // End of stream proves that the seven reads used every byte, with none skipped or left
        // over.
        assertEquals(-1, in.read());
        EventScript script = (EventScript) list.elementAt(0);
        assertEquals(3, script.tileX);
        assertEquals(2, ((Trigger) script.actions.elementAt(0)).amount);
        assertEquals(3, ((ActionRef) script.actions.elementAt(1)).targetId);
        assertEquals(4, ((FlagRecord) list.elementAt(1)).index);
        assertTrue(((FlagSet) list.elementAt(2)).flags[8]);
        assertFalse(((FlagSet) list.elementAt(2)).flags[7]);
        assertEquals(1, ((ConditionalList) list.elementAt(3)).lists[0].size());
        assertEquals(1, ((RandomEventTable) list.elementAt(4)).groups[1].size());
        assertEquals(6, ((ObjectRef) list.elementAt(5)).objectId);
        assertEquals("x.mid", ((LevelHeader) list.elementAt(6)).name);

        // Flags live in levelData, so a fresh zeroed array isolates this run.
        MainCanvas.levelData = new byte[8];
        Vector run = new Vector();
        run.addElement(list.elementAt(1));
        run.addElement(list.elementAt(3));
        // The flag record sets flag 4 to 7, so the conditional list takes its first branch and
        // writes 8 into levelData[5].
        Building.runList(run);
        assertTrue(Building.checkFlag(4));
        assertTrue(Building.checkFlagWithExtra(4, 7));
        assertEquals("the flag equals 7: the first list ran", 8, MainCanvas.levelData[5]);
        MainCanvas.levelData[4] = 1;
        // The flag record is dropped here, because running it again would reset flag 4 to 7 and
        // hide the else branch.
        run.removeElementAt(0);
        Building.runList(run);
        assertEquals("otherwise the second list", 9, MainCanvas.levelData[5]);
        assertFalse(Building.checkFlagWithExtra(4, 7));
    }

    /** A picture record from a stream that hands out four bytes a read keeps its whole block. */
    @Test
    public void pictureRecordReadInPieces() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeUTF("ground.png");
        out.write(new byte[] {2, 0, 1});
        out.writeInt(5);
        out.writeInt(41);
        out.writeInt(9);
        out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        out.writeUTF("next");
        // Bulk reads are capped at four bytes, so MapInfo must keep reading until its nine-byte
        // block is full.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(b.toByteArray())) {
            public int read(byte[] buf, int off, int len) throws IOException {
                return super.read(buf, off, Math.min(len, 4));
            }
        });
        MapInfo info = new MapInfo(in);
        // The last byte, 9, is present, and the following UTF string still reads, so exactly nine
        // bytes were taken.
        assertEquals(9, info.data[8]);
        assertEquals("next", in.readUTF());
    }
}
