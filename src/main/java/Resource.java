import javax.microedition.lcdui.Graphics;

/** A tree, mine or bush on the map that villagers gather from. */
public class Resource extends GameUnit {

    /**
     * Indexed by resourceType 0 to 2; -1 is painted grey instead.
     */
    private static final int[] colors = { 0xd04040, 0x1f6e1f, 0xe0c020 };

    /** 0 food, 1 wood, 2 gold; -1 not gatherable. */
    public int resourceType;
    public int amount;
    private int height;

    public Resource(int resourceType, int amount) {
        super(3);
        this.resourceType = resourceType;
        this.amount = amount;
        size = 1;
        // Sets height before the first paint.
        onAmountChanged();
    }

    /** The pile shrinks as it is gathered. */
    public void onAmountChanged() {
        // Capped at 300, so a non-negative amount gives 6 to 18 pixels: 100 gives 6 + 4 = 10, and
        // 300 or more gives 18.
        height = 6 + Math.min(amount, 300) / 25;
    }

    public String getName() {
        return resourceType == -1 ? "" : ResourceLoader.getString(resourceNames[resourceType]);
    }

    public void paint(Graphics g) {
        if (!world.isVisible(tileX, tileY))
            return;
        g.setColor(resourceType == -1 ? 0x808080 : colors[resourceType]);
        g.fillRect(screenPos[0] - 4, screenPos[1] - height, 8, height);
    }
}
