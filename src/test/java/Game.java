import static org.junit.Assert.assertTrue;

/** Test harness: runs the real MIDlet once, headless and in-process, and drives it by keys through GameCanvas. */
public class Game {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    /** Starts the MIDlet and answers the sound prompt with No; leaves it wherever the start-up has got to. */
    public static synchronized void start() throws Exception {
        // Tests share one MIDlet per JVM; synchronized so concurrent callers start it only once.
        if (started)
            return;
        started = true;
        // Headless, with an in-memory record store, so saved data lasts only as long as the JVM.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "AOEasian.jad", "AOEasian" });
        waitState(30);
        pick(ResourceLoader.getString(570360139));
    }

    /** From wherever the test left it: the main menu, reached by keys from the start, else set directly. */
    public static void mainMenu() throws Exception {
        start();
        // Presses 5 only while the state is below 18, at most 100 times; any other state is forced
        // to 18 below.
        for (int i = 0; i < 100 && MenuController.state != 18 && MenuController.state < 18; i++)
            key('5');
        if (MenuController.state != 18)
            run(() -> {
                // Clears the game in play before switching to the main menu.
                GameController.state = 0;
                Renderer.clearFlags();
                MenuController.changeState(18);
            });
        waitState(18);
    }

    public static void key(int code) throws Exception {
        GameApp.canvas.keyPressed(code);
        // The 120 ms pauses keep the press and the release apart so the game loop sees both.
        Thread.sleep(120);
        GameApp.canvas.keyReleased(code);
        Thread.sleep(120);
    }

    public static void keys(String codes) throws Exception {
        for (int i = 0; i < codes.length(); i++)
            key(codes.charAt(i));
    }

    public static void waitState(int state) throws Exception {
        waitUntil(() -> MenuController.state == state, "menu state " + state);
    }

    public static void waitUntil(java.util.function.BooleanSupplier condition, String what) throws Exception {
        // Polls up to 600 × 50 ms = 30 s, then checks once more so the failure message shows the
        // menu state.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue("waiting for " + what + " (menu state " + MenuController.state + ")", condition.getAsBoolean());
    }

    /** Moves the list's selection to the item that starts with the label and fires it. */
    public static void pick(String label) throws Exception {
        waitUntil(() -> ListMenu.active, "a list");
        int index = -1;
        // No break, so the last item starting with the label is picked.
        for (int i = 0; i < ListMenu.items.length; i++)
            if (ListMenu.items[i][0].startsWith(label))
                index = i;
        assertTrue("no item " + label, index != -1);
        // Key 8 moves the selection down, key 2 up.
        while (ListMenu.selectedIndex < index)
            key('8');
        while (ListMenu.selectedIndex > index)
            key('2');
        key('5');
    }

    /** Runs the code between two frames of the game. */
    public static void run(Runnable code) {
        // Holds the MIDlet's monitor so the code does not interleave with a frame.
        synchronized (GameApp.midlet) {
            code.run();
        }
    }

    public static String s(int id) {
        return ResourceLoader.getString(id);
    }

    /** Skirmish by the menus: game type, map, civilisation, opponents, difficulty; returns the world once in play. */
    public static GameState skirmish(int type, String map, String opponents) throws Exception {
        mainMenu();
        pick(s(570360337));
        pick(s(type));
        pick(map);
        pick(s(570360297));
        pick(opponents);
        pick(s(570360352));
        return play();
    }

    /** The first campaign level by the menus; returns the world once in play. */
    public static GameState campaign() throws Exception {
        mainMenu();
        run(() -> MenuController.currentLevel = 0);
        pick(s(570360220));
        pick(s(570360255));
        pick(s(570360352));
        return play();
    }

    /** Waits for the loading bar and starts playing. */
    public static GameState play() throws Exception {
        // A loadStep past 43 is taken as loading done.
        waitUntil(() -> GameController.state == 101 && GameController.loadStep > 43, "the level loaded");
        key('5');
        waitUntil(() -> GameController.state == 102, "play");
        return GameController.currentWorld;
    }

    /** Explores a tile as a unit passing by would: seen once, then out of sight. */
    public static void explore(GameState world, int x, int y) {
        run(() -> {
            // Revealing then hiding leaves the tile explored but out of sight.
            world.revealArea(x, y, 0, true);
            world.revealArea(x, y, 0, false);
        });
    }

    /** Moves the game's cursor to a tile by the arrow keys. */
    public static void cursorTo(int x, int y) throws Exception {
        while (GameState.cursor.tileX < x) key('6');
        while (GameState.cursor.tileX > x) key('4');
        while (GameState.cursor.tileY < y) key('8');
        while (GameState.cursor.tileY > y) key('2');
    }
}
