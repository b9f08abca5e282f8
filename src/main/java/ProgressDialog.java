/*
 * Progress screen whose state lives entirely in static fields, so only one can be shown at a time.
 * show stores the title, font and texts, splits an overly wide completion message into two lines,
 * wraps the body text and computes the bar geometry from the buffer size. update then advances a
 * 200-unit blink timer and scrolls the text. paint draws the text, a tiled bar track, a fill
 * proportional to progress, and then either a cursor or, at 100, the blinking completion message.
 * init must run before show, because show reads the cap image width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ProgressDialog {
    public static boolean active;
    public static String title;
    public static BitmapFont messageFont;
    public static int progress;
    public static int dialogType;
    public static boolean showBackground;

    private static int animFrame;
    private static int animTimer;
    private static char[] dotChars = { '.' };
    private static int paddingX;
    private static int paddingY;
    private static int sideMargin;
    private static int rightEdge;
    private static int barY;
    private static int barStartX;
    private static int barEndX;
    private static int progressY;
    public static String text;
    private static char[][] textLines;
    private static String message;
    private static boolean blinkOn;
    private static String[] messageLines;
    private static ScalableImage progressFill;
    private static ScalableImage progressTrack;
    private static ScalableImage barCap;
    private static ScalableImage progressCursor;
    private static int visibleLines;
    private static int scrollOffset;
    public static boolean complete;

    public static void init() {
        progressFill = new ScalableImage(ResourceLoader.loadBytes(570753337));
        progressTrack = new ScalableImage(ResourceLoader.loadBytes(570753338));
        barCap = new ScalableImage(ResourceLoader.loadBytes(570753339));
        progressCursor = new ScalableImage(ResourceLoader.loadBytes(570753340));
        complete = false;
    }

    public static void show(String title, BitmapFont font, int type, boolean showBackground) {
        show(title, null, null, font, type, showBackground);
    }

    public static void show(String title, String message, String completionMessage, BitmapFont font, int type, boolean showBackground) {
        Renderer.clearFlags();
        active = true;
        ProgressDialog.title = title;
        messageFont = font;
        text = message;
        dialogType = type;
        ProgressDialog.showBackground = showBackground;
        ProgressDialog.message = completionMessage;
        blinkOn = false;
        messageLines = null;
        paddingX = Renderer.verticalBorderWidth;
        paddingY = Renderer.horizontalBorderHeight;
        // The message is split only when it is wider than the buffer minus both side paddings and
        // also contains a space, so there are at least two words.
        if (ProgressDialog.message != null
                && messageFont.stringWidth(ProgressDialog.message) > GameApp.bufferWidth - (paddingX << 1)) {
            if (ProgressDialog.message.indexOf(' ') != -1) {
                // split the too wide message into two lines at the middle word
                Vector words = new Vector();
                int start;
                int end;
                for (start = 0; (end = ProgressDialog.message.indexOf(' ', start)) != -1; start = end + 1) {
                    words.addElement(ProgressDialog.message.substring(start, end));
                }
                words.addElement(ProgressDialog.message.substring(start));
                messageLines = new String[2];
                StringBuffer line = new StringBuffer();
                for (int i = 0; i < words.size(); i++) {
                    line.append(words.elementAt(i));
                    // The first line ends after word index size/2 - 1. With 5 words it holds words
                    // 0 and 1, and the second line holds words 2 to 4. The buffer is cleared there
                    // so later words start a fresh line.
                    if (i == (words.size() / 2) - 1) {
                        messageLines[0] = line.toString();
                        line.delete(0, line.length());
                    } else {
                        line.append(' ');
                    }
                }
                messageLines[1] = line.toString();
            }
        }

        progress = 0;
        animTimer = 0;
        animFrame = 0;

        sideMargin = paddingX << 1;

        rightEdge = GameApp.bufferWidth - sideMargin;

        barY = (GameApp.bufferHeight * 3) / 4;

        // The fill starts 7 pixels inside the left cap and ends 7 pixels inside the right one. For
        // example, sideMargin 10 and cap width 20 give barStartX 23.
        barStartX = sideMargin + barCap.getWidth() - 7;

        barEndX = rightEdge - barCap.getWidth() + 7;

        progressY = barY + 9;

        visibleLines = 0;
        scrollOffset = 0;
        if (text != null) {
            // wrapText returns the characters followed by per-line starts, lengths and widths, so
            // textLines[1].length is the number of wrapped lines.
            textLines = messageFont.wrapText(text, GameApp.bufferWidth - (paddingX << 1));
            // Counts the lines that fit between the top padding and the bar after reserving two
            // rows of font height plus 8. For example, barY 180, paddingY 10 and height 10 give
            // (180-10-36)/10 = 13. A result of zero means no scrolling, and paint then draws every
            // line.
            visibleLines = Math.min(textLines[1].length,
                    (barY - paddingY - (2 * (messageFont.getHeight() + 8))) / messageFont.getHeight());
        }
    }

    public static void update(int dt) {
        if (!active) {
            return;
        }
        animTimer += dt;
        if (animTimer >= 200) {
            animTimer = 0;
            // animFrame cycles through 0 to 3, and blinkOn toggles on the same 200-unit beat; that
            // beat drives the completion message blink.
            animFrame = (animFrame + 1) % 4;
            blinkOn = !blinkOn;
        }
        complete = progress >= 100;
        if (text != null && visibleLines > 0) {
            // Scrolling moves at most one line per update and stays between 0 and the line count
            // minus visibleLines.
            if (scrollOffset > 0 && SoftKeys.isPressed(256)) {
                scrollOffset--;
            } else if (scrollOffset < textLines[1].length - visibleLines && SoftKeys.isPressed(128)) {
                scrollOffset++;
            }
        }
    }

    public static void paint(Graphics g) {
        if (!active) {
            return;
        }
        if (showBackground) {
            ClipStack.fillScreen(g, 0);
        }
        Thread.yield();
        // Progress is clamped so that an overshoot never stretches the fill past the bar end.
        int displayProgress = progress > 100 ? 100 : progress;
        if (showBackground) {
            Renderer.drawFrame(g, false);
            if (text != null) {
                int drawX = GameApp.bufferWidth >> 1;
                int drawY = paddingY + messageFont.getHeight();
                if (visibleLines > 0) {
                    if (scrollOffset > 0) {
                        // Arrow hints appear above the text when lines are scrolled off the top,
                        // and below it when more lines remain.
                        GameState2.imageHud.drawTransformed(g, GameApp.halfWidth, drawY - 8, 17, 0);
                    }
                    if (scrollOffset < textLines[1].length - visibleLines) {
                        GameState2.imageUi.drawTransformed(g, GameApp.halfWidth,
                                paddingY + ((visibleLines + 1) * messageFont.getHeight()), 17, 0);
                    }
                    for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
                        messageFont.drawCharsAligned(g, textLines[0], textLines[1][i], textLines[2][i], drawX,
                                drawY, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight,
                                Graphics.HCENTER | Graphics.TOP);
                        drawY += messageFont.getHeight();
                    }
                } else {
                    int i = 0;
                    while (i < textLines[1].length) {
                        messageFont.drawCharsAligned(g, textLines[0], textLines[1][i], textLines[2][i], drawX,
                                drawY, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight,
                                Graphics.HCENTER | Graphics.TOP);
                        drawY += messageFont.getHeight();
                        i++;
                    }
                }
            }
        }
        int trackX = sideMargin + barCap.getWidth();
        int trackEndX = rightEdge - barCap.getWidth();
        // A two-line completion message shifts the whole bar down by half a font height, which
        // leaves room for both lines above it.
        int yOffset = messageLines == null ? 0 : messageFont.getHeight() >> 1;
        while (trackX < trackEndX) {
            progressTrack.drawTransformed(g, trackX, barY + yOffset, 20, 0);
            trackX += progressTrack.getWidth();
        }
        int fillX = barStartX;
        // The fill end is proportional to progress: 50 between 23 and 217 gives 23 + 97 = 120.
        // Fill tiles are drawn whole, so the last one may overrun; fillX is then clamped to
        // barEndX, which places the cursor.
        int fillEndX = barStartX + ((displayProgress * (barEndX - barStartX)) / 100);
        while (fillX < fillEndX) {
            progressFill.drawTransformed(g, fillX, progressY + yOffset, 20, 0);
            fillX += progressFill.getWidth();
        }
        if (fillX > barEndX) {
            fillX = barEndX;
        }
        barCap.drawTransformed(g, sideMargin, barY + yOffset, 20, 0);
        barCap.drawTransformed(g, rightEdge, barY + yOffset, 24, 2);
        // Below 100 the cursor marks the end of the fill. At 100 the completion message is drawn
        // only on blinkOn frames, so it flashes.
        if (displayProgress < 100) {
            progressCursor.drawTransformed(g, fillX, barY + yOffset, 17, 0);
        } else if (blinkOn) {
            if (messageLines == null) {
                messageFont.drawString(g, message, GameApp.bufferWidth >> 1, barY, 33);
            } else {
                messageFont.drawString(g, messageLines[0], GameApp.bufferWidth >> 1,
                        (barY + yOffset) - messageFont.getHeight(), 33);
                messageFont.drawString(g, messageLines[1], GameApp.bufferWidth >> 1, barY + yOffset, 33);
            }
        }
    }

    public static void dismiss() {
        if (!active) {
            return;
        }
    }
}
