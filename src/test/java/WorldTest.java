/*
 * Each test starts a skirmish through the menus and checks the loaded world: players and resources
 * placed from the map file, drawing and naming of unexplored buildings, A* paths, the age raised
 * by a wonder, damage and removal, and an AI left alone. Changes made inside Game.run happen
 * between frames, so the game loop never sees them half done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels load, and the world's rules, searches and AI. */
public class WorldTest {

    @Test
    public void aSkirmishLoadsPlayersUnitsAndTheMapsResources() throws Exception {
        GameState world = Game.skirmish(570360503, "2.", "Chinese and Koreans allied");
        assertEquals(3, GameState2.playerCount);
        for (int p = 0; p < 3; p++) {
            assertEquals(1, world.countUnits(2, 0, p));
            assertEquals(3, world.countUnits(1, 0, p));
            assertEquals(p != 0, GameState.aiPlayers[p] != null);
        }
        // Row y + 1 of the map file holds map row y, so its first line is skipped. Each 'B', 'T'
        // or 'G' must be a resource whose type is its index in "BTG", that is 0, 1 or 2.
        String[] rows = new String(ResourceLoader.loadBytes(GameData.mazeSets[1][0])).split("\n");
        for (int y = 0; y < world.mapHeight; y++)
            for (int x = 0; x < world.mapWidth; x++)
                if ("BTG".indexOf(rows[y + 1].charAt(x)) != -1)
                    assertEquals("BTG".indexOf(rows[y + 1].charAt(x)), world.getSpriteAt(x, y).resourceType);
    }

    /** Whether painting the thing changes any pixel of a blank image. */
    private static boolean drawn(GameUnit u) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(GameApp.bufferWidth, GameApp.bufferHeight);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        // Translating puts the thing's screen position at the image centre. Any pixel that differs
        // from the first one counts as drawn.
        g.translate(GameApp.halfWidth - u.screenPos[0], GameApp.halfHeight - u.screenPos[1]);
        Game.run(() -> u.paint(g));
        int[] pixels = new int[GameApp.bufferWidth * GameApp.bufferHeight];
        image.getRGB(pixels, 0, GameApp.bufferWidth, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
        for (int i = 1; i < pixels.length; i++)
            if (pixels[i] != pixels[0])
                return true;
        return false;
    }

    @Test
    public void anEnemyBuildingOnUnexploredGroundIsNeitherDrawnNorNamedUntilExplored() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Building rival = (Building) world.findUnit(2, 0, 1);
        // The cursor is placed on the rival building while it is unexplored. After 300 ms,
        // focusedUnit must still be null and painting must leave the image blank.
        Game.run(() -> GameState.cursor.setTilePosition(rival.tileX, rival.tileY));
        Thread.sleep(300);
        assertNull(GameState.focusedUnit);
        assertFalse(drawn(rival));
        Game.explore(world, rival.tileX, rival.tileY);
        Game.waitUntil(() -> GameState.focusedUnit == rival, "the explored town centre named");
        assertTrue(drawn(rival));
    }

    @Test
    public void aStarGoesRoundAnObstacleAndFailsForAWalledGoal() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Game.run(() -> {
            int y = 12;
            // Flag 2 is set on row 12 for x from 2 to 24 and cleared at 25, so the path from
            // (10,10) to (10,14) must go round. The path is x,y pairs ending at the goal, and
            // every pair must be walkable.
            for (int x = 2; x < 26; x++)
                world.setFlag(2, x, y, x != 25);
            int[] path = world.findPathAStar(10, 10, 10, 14, -1);
            assertNotNull(path);
            assertEquals(10, path[path.length - 2]);
            assertEquals(14, path[path.length - 1]);
            for (int i = 0; i < path.length; i += 2)
                assertTrue(world.isWalkableTile(path[i], path[i + 1]));
            // Flag 2 is set on the 3x3 block around (10,14) except the goal itself, so the goal is
            // walled in and findPathAStar must return null.
            for (int x = 9; x <= 11; x++)
                for (int yy = 13; yy <= 15; yy++)
                    world.setFlag(2, x, yy, x != 10 || yy != 14);
            assertNull(world.findPathAStar(10, 10, 10, 14, -1));
        });
    }

    @Test
    public void aFinishedWonderRaisesTheAgeAndUnlocksItems() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Game.run(() -> {
            int[] place = world.findPath(8, 8, 3, -1, 20, new int[] { 0, 8 });
            // With 500 of each resource, a level-8 building is spawned and finished. The upgrade
            // level must go from 0 to 1, after which "Stable" can be picked into placement.
            world.playerResources[0] = new int[] { 500, 500, 500 };
            Building wonder = world.spawnBuilding(8, 0, place[0], place[1], true);
            assertEquals(0, world.getUpgradeLevel(0));
            wonder.finish(true);
            assertEquals(1, world.getUpgradeLevel(0));
        });
        Game.key('3');
        Game.pick("Stable");
        assertEquals(1, GameState.cursor.state);
    }

    @Test
    public void damageKillsAUnitAndItLeavesTheWorld() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Unit[] pair = new Unit[2];
        Game.run(() -> {
            pair[0] = world.spawnUnit(3, 0, 10, 10, true);
            pair[1] = world.spawnUnit(0, 1, 11, 10, true);
            pair[1].takeDamage(pair[0], pair[0].damageAgainst(pair[1]));
            // Worked check: the first hit must take exactly 14 * 150 / 100 = 21 health from these
            // two units.
            assertEquals(pair[1].getMaxHp() - 14 * 150 / 100, pair[1].health);
            pair[1].takeDamage(pair[0], 1000);
            assertTrue(!pair[1].isAlive());
        });
        // The dead unit may stay listed for a while, so the slots are polled until pair[1] is
        // gone.
        Game.waitUntil(() -> {
            for (int i = 0; i < GameState.units.length; i++)
                if (GameState.units[i] == pair[1])
                    return false;
            return true;
        }, "the dead villager removed");
        assertTrue(GameState.enemiesKilled > 0);
    }

    @Test
    public void anAiPlayerLeftToRunBuildsOrTrains() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        // Player 1's counts are taken first. Either a new unit or a new building passes the test.
        int units = GameState.unitCount[1];
        int buildings = GameState.buildingCounts[1];
        Game.waitUntil(() -> GameState.unitCount[1] > units || GameState.buildingCounts[1] > buildings, "the AI to build or train");
    }
}
