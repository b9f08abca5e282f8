/*
 * Holds static registry state; the body of setMode is empty.
 */
import java.util.Hashtable;
import java.util.Vector;

public class ResourceRegistry {
	public static boolean ready;
	private static Hashtable cache = new Hashtable();
	private static Vector pending = new Vector(0, 1);

	public static final void setMode(int mode) {
	}

}
