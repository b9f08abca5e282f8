/*
 * Displays text in a single static scrolling panel: open wraps the text to the padded width and
 * works out how many rows fit, scroll moves one row per key press within range, and paint draws
 * the header, arrow images when more text lies above or below, and the visible rows. refresh
 * reopens the panel with a new size.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollPanel
{
   public static boolean active;
   public static String text;
   public static String header;
   public static BitmapFont font;
   public static int left;
   public static int top;
   public static int panelWidth;
   public static int panelHeight;
   public static int visibleRows;
   public static int scrollOffset;
   public static int lineCount;
   /**
    * Holds three arrays from wrapText: the characters, each line's start, and each line's length.
    */
   public static char[][] lines;
   private static int paddingX;
   private static int paddingY;


   public static void init() {
   }

   public static void open(String text, String header, BitmapFont panelFont) {
      open(text, header, panelFont, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
   }

   public static void open(String text, String header, BitmapFont panelFont, int x, int y, int w, int h) {
      Renderer.clearFlags();

      ScrollPanel.active = true;
      ScrollPanel.text = text;
      ScrollPanel.header = header;
      font = panelFont;
      left = x;
      top = y;
      panelWidth = w;
      panelHeight = h;
      paddingX = Renderer.verticalBorderWidth;
      paddingY = Renderer.horizontalBorderHeight;
      lines = panelFont.wrapText(text, w - (paddingX << 1));
      lineCount = lines[1].length;
      int available = h - (paddingY << 1);
      if(header != null && Renderer.horizontalBorder == null) {
         available -= panelFont.getHeight();
      }

      // room for the scroll arrows
      available -= 16;
      // Example: height 200, padding 8, font height 12 and no header give 200 - 16 - 16 = 168, so
      // 14 rows, then capped at lineCount.
      visibleRows = available / panelFont.getHeight();
      visibleRows = Math.min(visibleRows, lineCount);
      scrollOffset = 0;
   }

   public static void scroll(int deltaTime) {
      if(!active) return;

      if(SoftKeys.isPressed(256)) {
         --scrollOffset;
         scrollOffset = Math.max(0, scrollOffset);
      } else if(SoftKeys.isPressed(128)) {
         ++scrollOffset;
         // visibleRows is never above lineCount, so this bound is at least 0.
         scrollOffset = Math.min(scrollOffset, lineCount - visibleRows);
      }
   }

   public static void paint(Graphics g) {
      if(!active) return;

      Renderer.renderFrame(g);
      int sh = font.getHeight();
      int midX = panelWidth >> 1;
      int y = top;
      // 17 is Graphics.TOP | Graphics.HCENTER, which centres each row on midX.
      int anch = 17;
      int row;
      if(header != null) {
         font.drawString(g, header, midX, y, anch);
         if(Renderer.horizontalBorder == null) {
            y += sh;
         }
      }

      y += paddingY;
      if(scrollOffset != 0) {
         GameState2.imageMap.drawTransformed(g, midX, y, anch, 0);
      }

      // Skips half of the 16 pixels that open reserved for the arrows.
      y += 8;
      char[] chars = lines[0];
      char[] starts = lines[1];
      char[] lens = lines[2];

      for(row = scrollOffset; row < scrollOffset + visibleRows; ++row) {
    	  font.drawCharsAligned(g, chars, starts[row], lens[row], midX, y, left, top, panelWidth, panelHeight, anch);
         y += sh;
      }

      // The down arrow appears only while lines remain below the last visible row.
      if(visibleRows < lineCount && scrollOffset + visibleRows != lineCount) {
         GameState2.imageUi.drawTransformed(g, midX, y, anch, 0);
      }

   }

   public static void refresh() {
      if(!active) return;

      // A width equal to bufferHeight, or a height equal to bufferWidth, is replaced by the
      // canvas's current size; reopening rewraps the text and resets the scroll.
      int w = panelWidth == GameApp.bufferHeight?GameApp.canvas.getWidth():panelWidth;
      int h = panelHeight == GameApp.bufferWidth?GameApp.canvas.getHeight():panelHeight;
      open(text, header, font, left, top, w, h);
   }
}
