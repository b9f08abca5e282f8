/*
 * Stores a bit set in a byte array whose header also holds the number of set bits, updated on each
 * change so getCount needs no scan.
 */
import java.io.DataInputStream;
import java.io.IOException;

// layout: 2 bytes bit count, 2 bytes set-bit count, then the bits
public class BitArray {
	public static byte[] newBitSet(int size) {
		// Size 10 gives 4 + 2 = 6 bytes, and the set-bit count starts at zero.
		byte[] bits = new byte[4 + (size + 7) / 8];
		IoUtil.writeShort(bits, 0, (short) size);
		return bits;
	}

	public static byte[] readBitSet(DataInputStream stream) throws IOException {
		int size = stream.readUnsignedShort();
		byte[] bits = new byte[4 + (size + 7) / 8];
		IoUtil.writeShort(bits, 0, (short) size);
		// Reads the stored count and all bit bytes in one call, filling the array exactly to its
		// end.
		stream.readFully(bits, 2, 2 + (size + 7) / 8);
		return bits;
	}

	public static void setBit(byte[] bits, int index, boolean value) {
		int delta = 0;
		int offset = 4 + index / 8;
		byte current = bits[offset];
		// The count changes only when the bit actually flips.
		if (value) {
			if (!getBit(bits, index)) {
				bits[offset] = (byte) (current | 1 << index % 8);
				delta = 1;
			}
		} else if (getBit(bits, index)) {
			bits[offset] = (byte) (current & ~(1 << index % 8));
			delta = -1;
		}

		IoUtil.writeShort(bits, 2, (short) (getCount(bits) + delta));
	}

	public static boolean getBit(byte[] bits, int index) {
		return (bits[4 + index / 8] & 1 << index % 8) != 0;
	}

	public static int getCount(byte[] bits) {
		return '\uffff' & IoUtil.readShort(bits, 2);
	}
}
