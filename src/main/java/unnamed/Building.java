/*
 * A script loads as a signed count byte and then, for each event, a type byte and that type's
 * record, all read in order from one stream; activate later runs the stored events in the same
 * order. Both readEntry and runList are static so nested records can read and run their own event
 * lists the same way. The flag checks read the shared MainCanvas.levelData table, which scripts
 * both test and change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A script: an ordered list of events, each stored as a type byte and its record. Types: 0
 * EventScript, 1 FlagRecord, 2 FlagSet, 3 ConditionalList, 4 RandomEventTable, 5 ObjectRef, 6
 * LevelHeader.
 */
public final class Building {
    public Vector events = new Vector();

    public Building(DataInputStream in) throws IOException {
        // Read as a signed byte, so a script holds at most 127 events; a value of 128 or more
        // reads as negative and the loop adds nothing.
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            readEntry(events, in, in.readByte());
        }
    }

    public final void activate() {
        runList(events);
    }

    /**
     * Reads one event of the given type and appends it. An unknown type reads nothing.
     */
    public static void readEntry(Vector list, DataInputStream in, byte type) {
        switch (type) {
        case 0:
            list.addElement(new EventScript(in));
            break;
        case 1:
            list.addElement(new FlagRecord(in));
            break;
        case 2:
            list.addElement(new FlagSet(in));
            break;
        case 3:
            list.addElement(new ConditionalList(in));
            break;
        case 4:
            list.addElement(new RandomEventTable(in));
            break;
        case 5:
            list.addElement(new ObjectRef(in));
            break;
        case 6:
            list.addElement(new LevelHeader(in));
            break;
        }
    }

    /**
     * Runs each event of the list in order.
     */
    public static void runList(Vector list) {
        // The size is read again on each pass, and an object of any other class is passed over
        // without effect.
        for (int i = 0; i < list.size(); i++) {
            Object event = list.elementAt(i);
            if (event instanceof EventScript) {
                ((EventScript) event).applyActions();
            } else if (event instanceof FlagRecord) {
                ((FlagRecord) event).apply();
            } else if (event instanceof FlagSet) {
                ((FlagSet) event).openMenu();
            } else if (event instanceof ConditionalList) {
                ((ConditionalList) event).runChosen();
            } else if (event instanceof RandomEventTable) {
                ((RandomEventTable) event).triggerRandom();
            } else if (event instanceof ObjectRef) {
                ((ObjectRef) event).activate();
            } else if (event instanceof LevelHeader) {
                ((LevelHeader) event).applyTrack();
            }
        }
    }

    public static boolean checkFlag(int index) {
        // Any non-zero value counts as set, e.g. 1 or -1.
        return MainCanvas.levelData[index] != 0;
    }

    public static boolean checkFlagWithExtra(int index, int value) {
        // Needs an exact match: a flag holding 2 fails a test for 1.
        return MainCanvas.levelData[index] == value;
    }
}
