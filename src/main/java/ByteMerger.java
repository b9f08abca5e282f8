public class ByteMerger {
	private static int[] buffer = new int[3];

	// copies the base array and overlays the patch at offset 41
	public static byte[] merge(byte[] base, byte[] patch) {
		byte[] result = new byte[base.length];
		System.arraycopy(base, 0, result, 0, base.length);
		// base.length must be at least 41 + patch.length, or arraycopy throws. base itself is not
		// modified.
		System.arraycopy(patch, 0, result, 41, patch.length);
		return result;
	}
}
