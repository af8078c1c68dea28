/*
 * Carries one public byte index field.
 */
package unnamed;

public final class Slot {
	public byte index;

	public Slot(byte first, byte second) {
	}
}
