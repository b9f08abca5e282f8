import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Manages device soft key events and shows the soft keys at the bottom of the screen.
 *  It also maps device key codes to an integer bit field of simple controls.
 */
public class SoftKeys {

// Key mapping

    /** Bit field of keys that were pressed before the last update() call. */
    static public int lastPressedKeys;

    /** Bit field of keys that are currently held down. */
    static public int heldKeys;

    /** Bit field of keys that were pressed since the last update() call. */
    static public int pressedKeys;

    /** Key code that fires the left soft command (the right one when leftHanded). */
    static public int keyPrev;

    /** Key code that fires the right soft command (the left one when leftHanded). */
    static public int keyNext;

    /** Extra key code that acts as the right soft key while a right label is shown. */
    static public int keyCancel;

// External key mapping

    /** If true, pressed key state is cleared when a key is released. */
    static public boolean clearOnRelease = false;

    /** When true, left and right soft keys swap sides. */
    static public boolean leftHanded;

    /** When true, left and right soft command priorities are swapped. */
    static public boolean swapSoftKeys;

/** If true, onKey() remaps key codes through keyMap. */
    private static boolean useKeyMap = true;

/** Pairs of key codes (from, to) used to remap device key codes. */
    static public int[] keyMap = IndexTable.defaultTable;

/** Last key code passed to onKey(), after remapping. */
    static public int lastKey;

    /**
     * Labels are compared by identity with blankLabel to tell whether a soft key is shown.
     */
    private static final char[] blankLabel = {' '};

// Soft key graphics

    public static int labelHeight = 0;

    static public int barHeight, softKeyWidth;


// Internal state

    private static boolean leftHeld = false, rightHeld = false;
    private static boolean leftPressed = false, rightPressed = false;

    public static int repeatTimer;
    public static boolean keyReleasedNotWorking = false;

    public static long lastKeyTime = 0;
    public static long timeSinceLastKey = 0;
    public static int heldKeyCount = 0;
    public static long pendingReleaseTime = 0;
    public static int releaseDelay = 1000;
    public static int pendingReleaseKey = 0;

    static public boolean handleC6620KeyPressed = false;

    /** Command object used as left command. */
    private static Command leftCommand;

    /** Command object used as right command. */

    private static Command rightCommand;

// Soft key labels

    /** Text label of left key. */
    private static char[] leftLabel, rightLabel;

// Indexes into the softKey image

    private static int leftIndex, rightIndex;

    /**
     * Commands priorities
     */
    private static int leftPriority, rightPriority;

    /**
     * Soft key images
     */
    static public ScalableImage softKeyImage;

    public static char[] leftLabelOne, leftLabelTwo;
    public static char[] rightLabelOne, rightLabelTwo;
    public static char[] okLabel;

// Setup

    static public void init(boolean handSwap, boolean softSwap) {
        leftHanded = handSwap;
        swapSoftKeys = softSwap;

        // Find order for left and right priorities
        if (swapSoftKeys) {
            leftPriority = 2;
            rightPriority = 1;
        } else {
            leftPriority = 1;
            rightPriority = 2;
        }

        // The image holds four key labels side by side, each a quarter of its width.
        softKeyImage = new ScalableImage(ResourceLoader.loadBytes(33554982));
        barHeight = softKeyImage.getHeight();
        softKeyWidth = softKeyImage.getWidth() / 4;
        // Determine Ok label

        okLabel = "OK".toCharArray();
        // Create commands to use for left and right order priority
        leftCommand = new Command("+", Command.SCREEN, leftPriority);
        // The two commands must differ in priority, because commandAction() tells them apart only
        // by priority.
        rightCommand = new Command("-", Command.SCREEN, rightPriority);
    }

    public static int getSoftKeyWidth() { return softKeyWidth; }
    
    public static int getBarHeight() { return barHeight; }

// Main routines

    public static void update(int delta) {
        // Call this once per frame before reading input. Presses gathered since the last call
        // become visible to isPressed(), and repeatTimer counts down by delta.
        lastPressedKeys = pressedKeys;
        pressedKeys = 0;
        leftPressed = rightPressed = false;

        if (repeatTimer > 0)
            repeatTimer = Math.max(0, repeatTimer - delta);
    }

    public static void onKey(int keyCode, boolean pressed) {
        // Ignore keys while the screen orientation doesn't match screenMode
        if (MenuController.state > 5 && ("landscape".equals(GameApp.screenMode) && GameApp.isPortrait() ||
                "portrait".equals(GameApp.screenMode) && !GameApp.isPortrait())) return;

        // Optional code to map keyMap's keyCodeFrom to keyCodeTo

        if (useKeyMap && null != keyMap) {
            int i;
            // Pairs apply in order to the already remapped code, so {a, b, b, c} maps a to c.
            for (i = 0; i < keyMap.length; i += 2)
                if (keyMap[i] == keyCode) {
                    keyCode = keyMap[i + 1];
                }
        }

        lastKey = keyCode;

        int type = mapKeyCode(keyCode);

        if (pressed) {
trace("keyPressed", keyCode);
            // Soft keys are consumed first. keyCancel raises the right soft flag only while a
            // right label is shown; otherwise it counts as a normal key.
            if (handleSoftKey(keyCode));
                else if (rightLabel != blankLabel && keyCode == keyCancel) {
                    pressedKeys |= 10485760;
                }
                else {
                markHeld(type);
                    pressedKeys |= type;
                }
        } else {
trace("keyReleased", keyCode);
            // Only the held bits are cleared. Recorded presses still reach isPressed() unless
            // clearOnRelease is set.
            heldKeys &= ~type;
            if (clearOnRelease) {
                lastPressedKeys = 0;
                pressedKeys = 0;
            }
        }
    }

    private static void trace(String str, int keyCode){
    }

    /** Returns the key type bit field for keyCode. */
    public static int mapKeyCode(int keyCode) {

        // Numeric keypad mapping
        if ('0' == keyCode)        return 1048576;
        // Digits are tested before game actions. Keys 2, 4, 6 and 8 also carry the UP, LEFT, RIGHT
        // and DOWN bits (262400 = 262144 | 256), and 5 carries FIRE's bits plus 32768. A check for
        // a direction therefore also sees the matching digit.
        if ('1' == keyCode)        return 524288;
        if ('2' == keyCode)        return 262400;
        if ('3' == keyCode)        return 131072;
        if ('4' == keyCode)        return 65600;
        if ('5' == keyCode)        return 16810000;
        if ('6' == keyCode)        return 16416;
        if ('7' == keyCode)        return 8192;
        if ('8' == keyCode)        return 4224;
        if ('9' == keyCode)        return 2048;
        if ('#' == keyCode)        return 1024;
        if ('*' == keyCode)        return 512;
        // Game action mapping
        int type = 0;

        // getGameAction() may throw for codes with no action. The type then stays 0 and the key
        // maps to 33554432.
        try { type = GameApp.canvas.getGameAction(keyCode); } catch (Exception e) {}
        switch (type) {
            case Canvas.UP:                return 256;
            case Canvas.LEFT:                 return 64;
            case Canvas.RIGHT:                 return 32;
            case Canvas.DOWN:                return 128;
            case Canvas.FIRE:                return 16777232;
            case Canvas.GAME_A:                return 8;
            case Canvas.GAME_B:                return 4;
            case Canvas.GAME_C:                return 2;
            case Canvas.GAME_D:                return 1;
            default:                return 33554432;
        }
    }

    /** Returns true if key-code was a key that requires soft key handling. */
    static protected boolean handleSoftKey(int keyCode) {
        int i;
        // -1 is the left soft key and 1 the right; leftHanded swaps which key code fires which
        // side.
        int lsoft = -1, rsoft = 1;

        // Swap the sides if the game is playing with left-handed keys

        if (leftHanded) {
            lsoft = 1;
            rsoft = -1;
        }

        if (keyCode == keyPrev)
            i = lsoft;
        else if (keyCode == keyNext)
            i = rsoft;
        else {
            // Volume keys
            if (GameApp.soundVolume > 0 && keyCode == Integer.MIN_VALUE) {
                SoundPlayer.adjustVolume(true);
                return true;
            }
            if (GameApp.soundVolume > 0 && keyCode == Integer.MIN_VALUE) {
                SoundPlayer.adjustVolume(false);
                return true;
            }
            return false;
        }

        // Fire corresponding soft key unless its label is blank

        Command softKey = (i == -1)? (leftCommand) : (rightCommand);
        char[] softKeyLabel = (i == -1)? (leftLabel) : (rightLabel);

        // A soft key with a blank label is still consumed, so it never reaches the game as a
        // normal key.
        if (softKeyLabel != blankLabel) {
            commandAction(softKey, GameApp.canvas);
        }
        return true;
    }

    public static boolean isHeld(int keyTypeFlags) {
        return (0 != (heldKeys & keyTypeFlags));
    }

    public static boolean tryRepeat(int keyTypeFlags) {
        // Fires on the first frame a key is held. If that is the press frame, the next repeat
        // waits 400 ms; after that it repeats every 80 ms while held.
        if (repeatTimer == 0 && isHeld(keyTypeFlags)) {

            if (isPressed(keyTypeFlags)) repeatTimer = 400;
            else repeatTimer = 80;

            return true;
        }

        return false;
    }

    public static boolean isPressed(int keyTypeFlags) {
        // Reads lastPressedKeys, so a press shows from the update() after it until the next
        // update().
        return (0 != (lastPressedKeys & keyTypeFlags));
    }

    public static void markPressed(int keyTypeFlag) {
        pressedKeys |= keyTypeFlag;
    }

    public static void markHeld(int keyTypeFlag) {
        // The bits 4194304 and 2097152 inside the soft-key values are never marked held.
        if (keyTypeFlag != 4194304 && keyTypeFlag != 2097152)
            heldKeys |= keyTypeFlag;
    }

    public static void markReleased(int keyTypeFlag) {
        heldKeys &= ~keyTypeFlag;
    }

    public static void commandAction(Command command, Displayable display) {

        if (null != command) {

            // Map Command priorities to soft-key flags

            int pri = command.getPriority();

            // Any command with leftPriority counts as the left soft key, whatever its label.
            if (pri == leftPriority) pressedKeys |= 20971520;
            else if (pri == rightPriority) pressedKeys |= 10485760;
        }
    }

// Further Soft-Key Handling

    /** Resets soft key labels and image indexes according to the given state bits. */
    public static void layoutSoftKeys(int state) {

        // Left uses bits 1, 4 and 16; right uses bits 2 and 8. More than one bit on a side (state
        // 5, for example) leaves that side blank with index -1.
        switch (state & 0x15) {
            case 1:        leftLabel = okLabel; leftIndex = 0; break;
            case 4:    leftLabel = leftLabelOne; leftIndex = 0; break;
            case 16:    leftLabel = leftLabelTwo; leftIndex = 3; break;

            default:                    leftLabel = blankLabel; leftIndex = -1; break;
        }

        switch (state & 0xa) {
            case 2:    rightLabel = rightLabelOne; rightIndex = 1; break;
            case 8:    rightLabel = rightLabelTwo; rightIndex = 2; break;

            default:                    rightLabel = blankLabel; rightIndex = -1; break;
        }
        // A non-zero labelHeight is what lets paint() draw; it stays 0 until this runs.
        labelHeight = softKeyImage.getHeight();
    }

    /***** Draw the soft keys on the screen. */

    public static void paint(Graphics g){
        int softKeyIndex;

        if (labelHeight > 0)
        {
            ClipStack.resetClip(g);
            int width = softKeyImage.getWidth() / 4;

            // When leftHanded, the right key's image is drawn on the left side, matching
            // handleSoftKey(). Keys are drawn only in menu states 100 to 105.
            softKeyIndex = leftHanded ? rightIndex : leftIndex;
            if (-1 != softKeyIndex && MenuController.state >= 100 && MenuController.state <= 105) {
                softKeyImage.drawRegion(    g, width * softKeyIndex, 0,        // source region
                        width, labelHeight,
                        0,
                        GameApp.leftKeyOffset,
                        GameApp.bufferHeight - labelHeight,
                        Graphics.TOP | Graphics.LEFT);
            }

            softKeyIndex = leftHanded ? leftIndex : rightIndex;
            if (-1 != softKeyIndex && MenuController.state >= 100 && MenuController.state <= 105) {
                softKeyImage.drawRegion(    g, width * softKeyIndex, 0,        // source region
                        width, labelHeight,
                        0,
                        GameApp.bufferWidth - width - GameApp.rightKeyOffset,
                        GameApp.bufferHeight - labelHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

    }
}
