/*
 * Holds the shared frame images and forwards setup, per-frame update, paint and layout calls to
 * ListMenu, ScrollPanel and ProgressDialog, always in that order. init must run before drawFrame,
 * since drawFrame reads every image field without a null check.
 */
import javax.microedition.lcdui.Graphics;

public class Renderer {

    public static ScalableImage header;

    public static ScalableImage background;

    public static ScalableImage corner;
    public static ScalableImage horizontalBorder;
    public static ScalableImage verticalBorder;

    public static int verticalBorderWidth;

    public static int horizontalBorderHeight;

    public static void init() {
        ListMenu.init();
        ScrollPanel.init();
        ProgressDialog.init();

        // The two cached resources are released before the frame images are loaded.
        ResourceLoader.uncache(571015429);
        ResourceLoader.uncache(571015430);

        header = new ScalableImage(AssetLoader.loadResource(570556683));

        background = new ScalableImage(AssetLoader.loadResource(570556684));
        corner = new ScalableImage(AssetLoader.loadResource(570556689));

        horizontalBorder = new ScalableImage(AssetLoader.loadResource(570556688));
        verticalBorder = new ScalableImage(AssetLoader.loadResource(570556687));

        verticalBorderWidth = verticalBorder == null ? 2  : verticalBorder.getWidth();

        horizontalBorderHeight = horizontalBorder == null ? 2  : horizontalBorder.getHeight();
    }

    public static void update(int elapsed)
    {
        ListMenu.update(elapsed);

        ScrollPanel.scroll(elapsed);

        ProgressDialog.update(elapsed);
    }

    public static void render(Graphics g)
    {
        ListMenu.paint(g);

        ScrollPanel.paint(g);

        // The dialog is painted last, so it appears over the list and the panel.
        ProgressDialog.paint(g);
    }

    public static void renderFrame(Graphics g)
    {
        drawFrame(g, true);
    }

    // Tiles the background and draws the border and corners around the screen, optionally below a header.
    public static void drawFrame(Graphics g, boolean drawHeader)
    {
        int top = 0;

        int bottom = GameApp.bufferHeight;
        int left = 0;
        int right = GameApp.bufferWidth;

        // When the header shows, top moves down by the header's height, so the tiles, borders and
        // corners all start beneath it.
        if (drawHeader && header != null && !DemoController.statusFlag && MenuController.state >= 18) {
            header.drawTransformed(g, 0, 0, 20, 0);

            top += header.getHeight();
        }

        int BG_HEIGHT = background.getHeight();

        // This tiles a single column at x = left. With top 40, bottom 320 and a tile height of
        // 100, tiles start at 40, 140 and 240, and the last one reaches past bottom.
        for (int y = top; y < bottom; y += BG_HEIGHT) {
            background.draw(g, left, y);
        }

        int CORNER_BORDER_WIDTH = horizontalBorder.getWidth();

        for (int x = left; x < right; x += CORNER_BORDER_WIDTH) {
            // The anchor values 20, 24, 36 and 40 equal Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT
            // and BOTTOM|RIGHT. Each matches the edge its piece is drawn at.
            horizontalBorder.drawTransformed(g, x, top, 20, 0);
            horizontalBorder.drawTransformed(g, x, bottom, 36, 3);
        }

        int BORDER_HEIGHT = verticalBorder.getHeight();

        // The loop starts and stops one corner height from each end. Those ends are left to the
        // corners, which are drawn afterwards.
        for (int y = top + corner.getHeight(); y < bottom - corner.getHeight(); y += BORDER_HEIGHT) {
            verticalBorder.drawTransformed(g, left, y, 20, 0);
            verticalBorder.drawTransformed(g, right, y, 24, 2);
        }

        corner.drawTransformed(g, left, top, 20, 0);
        corner.drawTransformed(g, right, top, 24, 2);
        corner.drawTransformed(g, left, bottom, 36, 1);
        corner.drawTransformed(g, right, bottom, 40, 3);
    }

    public static void clearFlags()
    {
        ListMenu.active = false;
        ScrollPanel.active = false;
        ProgressDialog.active = false;
    }

    public static void refreshLayout() {
        ListMenu.redraw();

        ScrollPanel.refresh();

        ProgressDialog.dismiss();
    }
}
