/**
 * Declares a shared int table constant whose value is null.
 */
public interface IndexTable {

	public static final int[] defaultTable = null;
}
