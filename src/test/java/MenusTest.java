import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The front end, by keys from the main menu. */
public class MenusTest {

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
        assertTrue(listed(Game.s(570360146) + " " + Game.s(sound ? 570360385 : 570360444)));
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
        Game.run(() -> {
            GameState2.setScreen(screen);
            GameApp.loadSettings2();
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
        assertTrue(ScrollPanel.title.contains("1.0.0"));
    }

    @Test
    public void exitAsksFirst() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360426));
        Game.waitState(30);
        assertEquals(38, MenuController.okState);
        Game.pick(Game.s(570360139));
        Game.waitState(18);
    }
}
