/*
 * Each test starts a fresh skirmish and plays it only through Game's key presses and cursor moves,
 * then polls the live world's fields. Units are found by scanning GameState.units for owner 0 and
 * a level. A building is placed on a tile returned by findPath and waited on until it is complete,
 * and only then is its cost, added room or training checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The player's controls in a skirmish, by keys. */
public class ControlsTest {

    private GameState world;

    @Before
    public void newGame() throws Exception {
        world = Game.skirmish(570360503, "1.", "vs Chinese");
    }

    /**
     * Returns the first listed unit with owner 0 and the given level, or null when none is listed,
     * which the barracks test polls for.
     */
    private Unit ownUnit(int level) {
        for (int i = 0; i < GameState.units.length; i++)
            if (GameState.units[i] != null && GameState.units[i].ownerId == 0 && GameState.units[i].level == level)
                return GameState.units[i];
        return null;
    }

    @Test
    public void aSelectedUnitMovesToTheCursor() throws Exception {
        Unit villager = ownUnit(0);
        Game.cursorTo(villager.tileX, villager.tileY);
        Game.key('5');
        assertTrue(villager.selected);
        // The goal is the tile that findPath returns rather than a raw offset, so the walk ends on
        // a tile the search accepted. Its first two entries are the x and y.
        int[] goal = world.findPath(villager.tileX + 2, villager.tileY + 4, 1, -1, 5, null);
        Game.cursorTo(goal[0], goal[1]);
        Game.key('5');
        Game.waitUntil(() -> villager.tileX == goal[0] && villager.tileY == goal[1], "the villager at the cursor");
    }

    @Test
    public void aVillagerGathersWood() throws Exception {
        Unit villager = ownUnit(0);
        // The same search with the array {1} gives the tile to click as the tree. Wood is read
        // before the order so that any gain shows.
        int[] tree = world.findPath(villager.tileX, villager.tileY, 2, -1, 20, new int[] { 1 });
        int wood = world.playerResources[0][1];
        Game.cursorTo(villager.tileX, villager.tileY);
        Game.key('5');
        Game.cursorTo(tree[0], tree[1]);
        Game.key('5');
        // waitUntil polls at most 600 times with 50 ms between checks, so the gathered wood must
        // arrive within about 30 seconds.
        Game.waitUntil(() -> world.playerResources[0][1] > wood, "wood");
    }

    @Test
    public void keyZeroThenFiveOpensTheTownCentre() throws Exception {
        // Key '0' followed by '5' must open a list menu with GameState.statModifiers as the
        // selected object.
        Game.key('0');
        Game.key('5');
        assertTrue(ListMenu.active);
        assertEquals(GameState.statModifiers, GameState.selectedObject);
    }

    @Test
    public void hidingTheGamePausesItUnlessNotifyIsIgnored() throws Exception {
        // hideNotify is called twice. With ignoreNotify set, the state must be unchanged 300 ms
        // later. Without it, state 29 must be reached.
        int playing = MenuController.state;
        GameApp.ignoreNotify = true;
        GameApp.canvas.hideNotify();
        Thread.sleep(300);
        GameApp.ignoreNotify = false;
        assertEquals(playing, MenuController.state);
        GameApp.canvas.hideNotify();
        Game.waitState(29);
    }

    /**
     * '3' opens the build list and the named item must put the cursor into state 1 before '5'
     * places it. The level passed to findPath goes with the name: 1 for House and 2 for Barracks.
     * The building is then looked up at the placed tile and waited on until its state is 1.
     */
    private Building build(int level, String name) throws Exception {
        int[] place = world.findPath(GameState.cursor.tileX, GameState.cursor.tileY, 3, -1, 20, new int[] { 0, level });
        Game.key('3');
        Game.pick(name);
        assertEquals(1, GameState.cursor.state);
        Game.cursorTo(place[0], place[1]);
        Game.key('5');
        Building b = (Building) world.getUnitAt(place[0], place[1]);
        assertNotNull(b);
        Game.waitUntil(() -> b.state == 1, "the building finished");
        return b;
    }

    @Test
    public void aHouseIsPlacedBuiltAndAddsRoom() throws Exception {
        int wood = world.playerResources[0][1];
        int room = world.populationCap[0];
        build(1, "House");
        // Worked check: after the House, wood must be exactly 30 lower and the population cap
        // exactly 5 higher.
        assertEquals(wood - 30, world.playerResources[0][1]);
        assertEquals(room + 5, world.populationCap[0]);
    }

    @Test
    public void aBarracksTrainsASoldierThatWalksOut() throws Exception {
        Building barracks = build(2, "Barracks");
        Game.cursorTo(barracks.tileX, barracks.tileY);
        Game.key('5');
        Game.pick("Spearman");
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil(() -> ownUnit(1) != null, "a spearman");
        Unit soldier = ownUnit(1);
        // The soldier must stand outside the block from (tileX, tileY) to (tileX + 1, tileY + 1),
        // meaning x or y lies outside that range.
        assertTrue(soldier.tileX >= barracks.tileX + 2 || soldier.tileY >= barracks.tileY + 2 || soldier.tileX < barracks.tileX || soldier.tileY < barracks.tileY);
    }
}
