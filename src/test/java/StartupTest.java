/*
 * Reaches the main menu and checks the first column of its list rows against six labels in order.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartupTest {

    @Test
    public void launchReachesTheMainMenuWithItsItems() throws Exception {
        Game.mainMenu();
        String[] shown = new String[ListMenu.items.length];
        for (int i = 0; i < shown.length; i++)
            shown[i] = ListMenu.items[i][0];
        assertArrayEquals(new String[] { "Campaign", "Skirmish", "Options", "Help", "About", "Exit" }, shown);
    }
}
