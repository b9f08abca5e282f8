import javax.microedition.lcdui.Graphics;

/** Manages the clip stack, so code can save the old clip, set a new one, and
 *  restore the old one.
 */
public class ClipStack {

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
    }

    /**
     * Four ints per saved clip (x, y, width, height), so at most ten nested pushes fit; every
     * pushClip() needs exactly one matching popClip().
     */
    private static int clipStack[] = new int[40],
            clipDepth = 0;

    public static void pushClip(Graphics g) {
        clipStack[clipDepth + 0] = g.getClipX();
        clipStack[clipDepth + 1] = g.getClipY();
        clipStack[clipDepth + 2] = g.getClipWidth();
        clipStack[clipDepth + 3] = g.getClipHeight();

        clipDepth += 4;
    }

    public static void popClip(Graphics g) {
        // Popping without an earlier push makes clipDepth negative and throws.
        clipDepth -= 4;

        g.setClip(clipStack[clipDepth + 0], clipStack[clipDepth + 1],
                clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    /** Current clip is entire screen. */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
    }
}
