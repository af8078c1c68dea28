/*
 * Reads one record of a byte kind, an int index and a byte value from a stream; apply writes the
 * value into MainCanvas.levelData only when kind is 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FlagRecord {
	public byte kind;
	public int index;
	public byte flagValue;

	public FlagRecord(DataInputStream in) {
		load(in);
	}

	private void load(DataInputStream stream) {
		try {
			this.kind = stream.readByte();
			this.index = stream.readInt();
			this.flagValue = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void apply() {
		if (this.kind == 0)
			MainCanvas.levelData[this.index] = this.flagValue;
	}
}
