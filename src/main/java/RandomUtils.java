import java.util.Random;

public class RandomUtils {

	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * Returns a random int from minValue (inclusive) up to maxValue (exclusive),
	 * or minValue when both are equal.
	 */
	public static int randomRange(int minValue, int maxValue) {
		if (minValue == maxValue) {
			return minValue;
		}
		// e.g. for 0..3 the divisor is 715827883, so the largest positive int gives 2.
		return minValue + Math.abs(random.nextInt())
				/ (Integer.MAX_VALUE / (maxValue - minValue) + 1);
	}

	/**
	 * Performs a binary search
	 * 
	 * @param values
	 *            - the array of values, sorted by their masked value
	 * @param value
	 *            - value to search for
	 * @param allBits
	 *            - mask applied to the values before comparing
	 * @param idx
	 *            - highest index to search, or negative for the last one
	 * @return idx of value, or -1 if not found
	 */
	public static int binarySearch(int[] values, int value, int allBits, int idx) {
		// Any negative mask compares all bits.
		if (allBits < 0) {
			allBits = -1;
		}
		if (idx < 0) {
			idx = values.length - 1;
		}
		int bottom = 0;
		value = value & allBits;
		while (bottom <= idx) {
			int mid = (bottom + idx) >> 1;
			int curr = values[mid] & allBits;
			if (value < curr) {
				idx = mid - 1;
			} else if (value > curr) {
				bottom = mid + 1;
			} else {
				// With duplicate masked values, any one of their indices may be returned.
				return mid;
			}
		}
		return -1; // Not Found
	}
	static public void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
		}
	}
}
