/*
 * Saves a running skirmish and loads it back through the main menu. A text snapshot of units,
 * buildings, queues and stocks taken before saving must match the one taken after loading. The
 * world is reset between save and load, so a match shows the load restored it. The explored corner
 * and a walk left mid-way must also come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Save in play, then Continue from the main menu. */
public class SaveTest {

    /**
     * One string of each unit's owner, level, tile and health, each building's owner, level, tile,
     * queue and training progress, and both players' resources and population. Two snapshots are
     * equal only if all of these match.
     */
    private static String snapshot(GameState world) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < GameState.units.length; i++)
            if (GameState.units[i] != null)
                s.append("u" + GameState.units[i].ownerId + "/" + GameState.units[i].level + "@" + GameState.units[i].tileX + "," + GameState.units[i].tileY + ":" + GameState.units[i].health + " ");
        for (int i = 0; i < GameState.buildings.length; i++)
            if (GameState.buildings[i] != null)
                s.append("b" + GameState.buildings[i].ownerId + "/" + GameState.buildings[i].level + "@" + GameState.buildings[i].tileX + "," + GameState.buildings[i].tileY
                        + " q" + java.util.Arrays.toString(GameState.buildings[i].productionQueue) + " " + GameState.buildings[i].trainProgress + " ");
        for (int p = 0; p < 2; p++)
            s.append(java.util.Arrays.toString(world.playerResources[p]) + world.population[p] + "/" + world.populationCap[p] + " ");
        return s.toString();
    }

    @Test
    public void aSavedGameContinuesWhereItWas() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Game.cursorTo(GameState.statModifiers.tileX, GameState.statModifiers.tileY);
        Game.key('5');
        // Starts something in the queue at statModifiers before saving, so the queue and progress
        // are part of the snapshot.
        Game.pick(Game.s(570360576));
        Game.key(Game.RIGHT_SOFT);
        Unit walker = GameState.units[0];
        int[] goal = world.findPath(walker.tileX, walker.tileY + 6, 1, -1, 5, null);
        Game.run(() -> walker.commandTo(goal[0], goal[1], true));
        Game.explore(world, 0, world.mapHeight - 1);
        Thread.sleep(500);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(29);
        String before = snapshot(world);
        Game.pick(Game.s(570360474));
        // Saving may first stop at state 30, where picking 570360330 goes on to state 57.
        if (MenuController.state == 30)
            Game.pick(Game.s(570360330));
        Game.waitState(57);
        Game.run(() -> world.reset());
        Game.mainMenu();
        Game.pick(Game.s(570360237));
        Game.waitUntil(() -> GameController.state == 101 && GameController.loadStep > 43, "the saved game loaded");
        assertEquals(before, snapshot(world));
        assertTrue(world.isExplored(0, world.mapHeight - 1));
        Game.play();
        // After loading, slot 0 holds a different object from walker, yet it must still reach the
        // same goal.
        Game.waitUntil(() -> GameState.units[0] != walker && GameState.units[0].tileX == goal[0] && GameState.units[0].tileY == goal[1], "the walk goes on");
    }

    @Test
    public void noSavingWhileUnderAttack() throws Exception {
        Game.skirmish(570360503, "1.", "vs Chinese");
        Game.run(() -> GameState.units[0].takeDamage(GameState.units[5], 1));
        Game.key(Game.RIGHT_SOFT);
        Game.pick(Game.s(570360474));
        Game.waitState(40);
    }
}
