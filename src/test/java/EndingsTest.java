/*
 * Drives games to their ends and checks the result. destroyAll kills one side between frames. Each
 * test then waits for the menu state its ending leads to, 55 after a win or 30 after a loss, and
 * checks the statistics text, the prompt message or the campaign level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning, losing, statistics and campaign progress. */
public class EndingsTest {

    /**
     * Under the MIDlet's lock, gives 10000 damage with a null attacker to every living unit and
     * building. When enemies is true this means those whose owner is not 0; when false, those
     * whose owner is 0.
     */
    private static void destroyAll(boolean enemies) {
        Game.run(() -> {
            for (int i = 0; i < GameState.units.length; i++)
                if (GameState.units[i] != null && GameState.units[i].isAlive() && (GameState.units[i].ownerId != 0) == enemies)
                    GameState.units[i].takeDamage(null, 10000);
            for (int i = 0; i < GameState.buildings.length; i++)
                if (GameState.buildings[i] != null && GameState.buildings[i].isAlive() && (GameState.buildings[i].ownerId != 0) == enemies)
                    GameState.buildings[i].takeDamage(null, 10000);
        });
    }

    @Test
    public void destroyingTheEnemyWinsAndShowsTheStatistics() throws Exception {
        Game.skirmish(570360503, "1.", "vs Chinese");
        destroyAll(true);
        Game.waitState(55);
        // The statistics text must contain string 570360630 followed by " 1". The whole text is
        // passed as the failure message.
        assertTrue(ScrollPanel.text, ScrollPanel.text.contains(Game.s(570360630) + " 1"));
        Game.key('5');
        Game.waitState(18);
    }

    @Test
    public void aLossOffersARetryThatRestartsTheLevel() throws Exception {
        Game.skirmish(570360503, "1.", "vs Chinese");
        destroyAll(false);
        Game.waitState(30);
        assertEquals(Game.s(570360557), MenuController.messages[1]);
        Game.pick(Game.s(570360330));
        GameState world = Game.play();
        // The restarted level must again hold 3 of count type 1 and 1 of count type 2 for player
        // 0, the same counts a fresh skirmish has in WorldTest.
        assertEquals(3, world.countUnits(1, 0, 0));
        assertEquals(1, world.countUnits(2, 0, 0));
    }

    @Test
    public void winningACampaignLevelOpensTheNext() throws Exception {
        GameState world = Game.campaign();
        Game.run(() -> {
            // Two level-1 buildings and five level-0 units are spawned for player 0 at fixed tiles
            // before the enemies are destroyed.
            world.spawnBuilding(1, 0, 10, 3, false);
            world.spawnBuilding(1, 0, 12, 3, false);
            for (int i = 0; i < 5; i++)
                world.spawnUnit(0, 0, 3, 8 + i, true);
        });
        destroyAll(true);
        Game.waitState(55);
        Game.key('5');
        Game.play();
        assertEquals(1, GameState2.getStage());
        assertEquals(1, MenuController.currentLevel);
    }

    @Test
    public void aRivalThatHoldsTheCastleUntilTheTimeRunsOutWins() throws Exception {
        GameState world = Game.skirmish(570360215, "1.", "vs Chinese");
        Building castle = world.targetUnit;
        Game.run(() -> world.spawnUnit(1, 1, castle.tileX + castle.size, castle.tileY, true));
        Game.waitUntil(() -> castle.ownerId == 1, "the rival holds the castle");
        // The timer is set to 500 only after the rival owns the castle, and the game must then end
        // in state 30.
        Game.run(() -> world.timer.set(500));
        Game.waitState(30);
        assertEquals(Game.s(570360557), MenuController.messages[1]);
    }

    @Test
    public void theKingsDeathLosesARegicideGame() throws Exception {
        GameState world = Game.skirmish(570360504, "1.", "vs Chinese");
        Game.run(() -> world.findUnit(1, 8, 0).takeDamage(null, 10000));
        Game.waitState(30);
        assertEquals(Game.s(570360557), MenuController.messages[1]);
    }
}
