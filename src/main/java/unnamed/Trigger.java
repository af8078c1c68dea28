package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A kind byte and an int amount. Kind 0 raises the land's level; every other kind lowers it.
 */
public final class Trigger {
    public byte kind;
    public int amount;

    public Trigger(DataInputStream in) {
        try {
            kind = in.readByte();
            amount = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void trigger(Land land) {
        if (kind == 0) {
            land.upgrade(amount);
        } else {
            land.demote(amount);
        }
    }
}
