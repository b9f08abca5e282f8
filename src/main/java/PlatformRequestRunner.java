/*
 * Lets the platform request run apart from the caller's thread; any exception from it is dropped,
 * and notifyDestroyed still runs.
 */
import javax.microedition.midlet.MIDlet;

/*
 * Calls platformRequest() and then ends the MIDlet.
 */
class PlatformRequestRunner implements Runnable {

	private final MIDlet midlet;
	private final String url;

	PlatformRequestRunner(MIDlet midlet, String url) {
		this.midlet = midlet;
		this.url = url;
	}

	public void run() {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
			
		}
		midlet.notifyDestroyed();
	}
}
