/*
 * Hands each Canvas callback to static game code: run executes GameApp.run on the thread given
 * this Runnable, paint draws through GameApp, and key presses and releases reach SoftKeys.onKey
 * with a down flag. Hiding the screen pauses the game unless GameApp.ignoreNotify is set; showing
 * it resumes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Full-screen canvas: runs the control thread, paints the game and passes keys to SoftKeys. */
public class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameApp.run();
    }

    protected void paint(Graphics g) {
        GameApp.paint(g);
    }

    protected void keyPressed(int keyCode) {
        SoftKeys.onKey(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        SoftKeys.onKey(keyCode, false);
    }

    protected void hideNotify() {
        if (!GameApp.ignoreNotify)
            GameApp.pause(false);
    }

    protected void showNotify() {
        GameApp.resume();
    }

    public static void pushUrl(MIDlet midlet, String url) {
        new Thread(new PlatformRequestRunner(midlet, url)).start();
    }
}
