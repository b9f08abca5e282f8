/*
 * Turns on cheats by typing a key sequence on the help page reached in state 50. Then the list
 * under items 570360320 and 570360298 is used to win a campaign level or to open every level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats typed on the first help page open the tools menu. */
public class ToolsTest {

    private static void enableCheats() throws Exception {
        Game.mainMenu();
        Game.pick(Game.s(570360490));
        Game.pick(Game.s(570360499));
        Game.waitState(50);
        Game.keys("96726437");
        assertTrue(GameController.cheatEnabled);
    }

    @Test
    public void winLevelFromTheToolsWinsACampaignLevel() throws Exception {
        enableCheats();
        Game.campaign();
        Game.key(Game.RIGHT_SOFT);
        Game.pick(Game.s(570360320));
        Game.pick(Game.s(570360298));
        Game.pick(Game.s(570360461));
        Game.waitState(55);
        assertEquals(1, MenuController.currentLevel);
    }

    @Test
    public void unlockOpensEveryCampaignLevel() throws Exception {
        enableCheats();
        // Two right soft-key presses return from the help page to state 18.
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(18);
        Game.pick(Game.s(570360320));
        Game.pick(Game.s(570360298));
        Game.pick(Game.s(570360169));
        // Unlocking must set currentLevel to the last index of campaignLevels.
        assertEquals(GameData.campaignLevels.length - 1, MenuController.currentLevel);
    }
}
