/*
 * Drives the front end from the main menu by picking list items through Game.pick, then checks the
 * global state each item changes: the sound flag, saved records, the screen setting, help
 * scrolling, prompts, the upsell text and the demo's play counter. Tests that set GameApp.flags
 * clear them in finally blocks, because every test shares one running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The front end, by keys from the main menu. */
public class MenusTest {

    /**
     * Matches a prefix because an item's label can carry more text after it, as the sound item
     * does.
     */
    private static boolean listed(String label) {
        for (int i = 0; i < ListMenu.items.length; i++)
            if (ListMenu.items[i][0].startsWith(label))
                return true;
        return false;
    }

    @Test
    public void optionsToggleSoundAndDeleteSavedDataAfterConfirming() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360320));
        boolean sound = SoundPlayer.soundEnabled;
        Game.pick(Game.s(570360146));
        assertEquals(!sound, SoundPlayer.soundEnabled);
        // The sound item must now read its label followed by string 570360385 if sound was on
        // before the pick, or 570360444 if it was off.
        assertTrue(listed(Game.s(570360146) + " " + Game.s(sound ? 570360385 : 570360444)));
        // A record is written first so that its removal is visible. The deletion must be confirmed
        // in state 30 by picking 570360330.
        RecordStoreHelper.writeRecord(1, 1, new byte[] { 1 });
        Game.pick(Game.s(570360433));
        Game.waitState(30);
        Game.pick(Game.s(570360330));
        assertFalse(RecordStoreHelper.hasSavedData(1));
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360320));
        int screen = GameState2.getScreen();
        Game.pick(Game.s(570360161));
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(18);
        // Putting the old value back in memory and then calling loadSettings shows the change was
        // stored. The reloaded value must be 1 - screen, so a screen of 0 comes back as 1.
        Game.run(() -> {
            GameState2.setScreen(screen);
            GameApp.loadSettings();
        });
        assertEquals(1 - screen, GameState2.getScreen());
    }

    @Test
    public void helpPagesOpenAndScroll() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360490));
        Game.pick(Game.s(570360249));
        Game.waitState(53);
        assertTrue(ScrollPanel.active);
        Game.key('8');
        assertEquals(1, ScrollPanel.scrollOffset);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360556));
        Game.waitState(26);
        assertTrue(ScrollPanel.text.contains("1.0.0"));
    }

    @Test
    public void exitAsksFirst() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360426));
        Game.waitState(30);
        // Exit must first reach state 30 with okState 38. Picking 570360139 there returns to state
        // 18.
        assertEquals(38, MenuController.okState);
        Game.pick(Game.s(570360139));
        Game.waitState(18);
    }

    @Test
    public void aPromptKeepsItsTextAndChoiceWhenTheScreenIsRedrawn() throws Exception {
        Game.mainMenu();
        Game.run(() -> {
            MenuController.messages[0] = "Exit|Leave the game now?";
            MenuController.changeState(30);
        });
        Game.waitState(30);
        // '8' moves the prompt's selection to index 1, and setScreenSize redoes the layout. Both
        // the wrapped lines and that selection must survive it.
        Game.key('8');
        Game.run(() -> GameApp.setScreenSize(GameApp.canvas.getWidth(), GameApp.canvas.getHeight()));
        assertTrue(ListMenu.wrappedLines != null);
        assertEquals(1, ListMenu.selectedIndex);
    }

    @Test(timeout = 10000)
    public void textIsReplacedOnceAndAWrappedLineMeasuresWhatItHolds() throws Exception {
        // "a|b" must give "a||b", so the inserted bars are not replaced again.
        assertEquals("a||b", StringUtil.replaceAll("a|b", "|", "||"));
        Game.start();
        BitmapFont font = MenuController.screenPanel;
        // The test reads lines[3][0] as the width stored for the first wrapped line, which must
        // equal stringWidth("aaaa"). The 10-second timeout fails the test if wrapping never
        // returns.
        char[][] lines = font.wrapText("aaaa bbbb", font.stringWidth("aaaa bb"));
        assertEquals(font.stringWidth("aaaa"), lines[3][0]);
    }

    @Test
    public void upsellShowsTheShopAddress() throws Exception {
        Game.mainMenu();
        try {
            Game.run(() -> {
                // flags[0] together with upsellUrl makes item 570360472 lead to state 35, whose
                // text must include that URL.
                GameApp.flags[0] = true;
                GameApp.upsellUrl = "http://localhost/aoeasian";
                MenuController.changeState(18);
            });
            Game.pick(Game.s(570360472));
            Game.waitState(35);
            assertTrue(ScrollPanel.text.contains(GameApp.upsellUrl));
        } finally {
            Game.run(() -> GameApp.flags[0] = false);
        }
    }

    @Test
    public void demoLocksItemsAndItsPlaysCountDownAndExpire() throws Exception {
        Game.mainMenu();
        try {
            // With flags[2] set, a limit of 1 and no plays left, item 570360220 must show
            // unavailableText in state 32, and a full demo setup must show playExpiredText. With
            // one play left, the setup reaches state 31, spends the play and stores 0 in record
            // (2, 1).
            Game.run(() -> {
                GameApp.flags[2] = true;
                DemoController.loadConfig();
                DemoController.playLimit = 1;
                DemoController.playsLeft = 0;
                MenuController.changeState(18);
            });
            Game.pick(Game.s(570360220));
            Game.waitState(32);
            assertEquals(DemoController.unavailableText, ScrollPanel.text);
            Game.key(Game.RIGHT_SOFT);
            Game.waitState(18);
            playDemo();
            Game.waitState(32);
            assertEquals(DemoController.playExpiredText, ScrollPanel.text);
            Game.run(() -> DemoController.playsLeft = 1);
            Game.mainMenu();
            playDemo();
            Game.waitState(31);
            assertEquals(0, DemoController.playsLeft);
            assertEquals(0, RecordStoreHelper.readRecord(2, 1)[0]);
        } finally {
            Game.run(() -> GameApp.flags[2] = false);
        }
    }

    /**
     * Uses the same menu path as Game.skirmish, with game type 570360503, map "1." and opponents
     * 570360236.
     */
    private static void playDemo() throws Exception {
        Game.pick(Game.s(570360484));
        Game.pick(Game.s(570360503));
        Game.pick("1.");
        Game.pick(Game.s(570360297));
        Game.pick(Game.s(570360236));
        Game.pick(Game.s(570360352));
    }
}
