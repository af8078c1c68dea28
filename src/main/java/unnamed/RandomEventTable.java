/*
 * Reads a set of event groups from a stream and, when triggered, runs one group chosen at random.
 * Each group is a Vector that Building.readEntry fills from a count byte and type-prefixed
 * entries. triggerRandom passes the chosen group to Building.runList.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class RandomEventTable {
    public Vector[] groups;

    public RandomEventTable(DataInputStream in) {
        readGroups(in);
    }

    private void readGroups(DataInputStream in) {
        try {
            this.groups = new Vector[in.readByte()];
            for (int i = 0; i < this.groups.length; ++i) {
                this.groups[i] = new Vector();
                byte count = in.readByte();
                for (int j = 0; j < count; ++j) {
                    Building.readEntry(this.groups[i], in, in.readByte());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void triggerRandom() {
        int ri = Resources.randomInt(this.groups.length);
        Building.runList(this.groups[ri]);
    }
}
