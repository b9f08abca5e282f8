import javax.microedition.lcdui.Graphics;

public class Renderer {

    public static Sprite header;

    public static Sprite background;

    public static Sprite corner;
    public static Sprite horizontalBorder;
    public static Sprite verticalBorder;

    public static int verticalBorderWidth;

    public static int horizontalBorderHeight;

    public static void init() {
        MainPanel.init();
        ScrollPanel.init();
        PopupPanel.init();

        ImageCache.uncache(571015429);
        ImageCache.uncache(571015430);

        header = new Sprite(ResourceLoader.loadResource(570556683));

        background = new Sprite(ResourceLoader.loadResource(570556684));
        corner = new Sprite(ResourceLoader.loadResource(570556689));

        horizontalBorder = new Sprite(ResourceLoader.loadResource(570556688));
        verticalBorder = new Sprite(ResourceLoader.loadResource(570556687));

        verticalBorderWidth = verticalBorder == null ? 2  : verticalBorder.getWidth();

        horizontalBorderHeight = horizontalBorder == null ? 2  : horizontalBorder.getHeight();
    }

    public static void setMode(int state)
    {
        MainPanel.update(state);

        ScrollPanel.scroll(state);

        PopupPanel.update(state);
    }

    public static void render(Graphics g)
    {
        MainPanel.paint(g);

        ScrollPanel.paint(g);

        PopupPanel.paint(g);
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

        if (drawHeader && header != null && !DemoController.flagU && MenuController.state >= 18) {
            header.drawTransformed(g, 0, 0, 20, 0);

            top += header.getHeight();
        }

        int BG_HEIGHT = background.getHeight();

        for (int y = top; y < bottom; y += BG_HEIGHT) {
            background.draw(g, left, y);
        }

        int CORNER_BORDER_WIDTH = horizontalBorder.getWidth();

        for (int x = left; x < right; x += CORNER_BORDER_WIDTH) {
            horizontalBorder.drawTransformed(g, x, top, 20, 0);
            horizontalBorder.drawTransformed(g, x, bottom, 36, 3);
        }

        int BORDER_HEIGHT = verticalBorder.getHeight();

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
        MainPanel.active = false;
        ScrollPanel.active = false;
        PopupPanel.active = false;
    }

    public static void unload() {
        MainPanel.redraw();

        ScrollPanel.refresh();

        PopupPanel.dismiss();
    }
}
