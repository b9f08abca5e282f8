/**
 * Swaps bits 0 and 1 when mode has bit 2 set, then XORs mode in.
 */
public class BitRotator {
	public static int rotateBits(int bits, int mode) {
		return mode ^ (4 & bits | bits << (mode >> 2) & 2 | bits >> (mode >> 2) & 1);
	}
}
