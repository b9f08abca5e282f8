/*
 * Before each test a skirmish is started, 400 score is added so that exactly one use is left, and
 * '9' opens the shipment screen. Each test then presses keys and checks units, food or the uses
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Home City shipments: earned by score, chosen on the shipment screen, arriving in play. */
public class ShipmentsTest {

    private GameState world;

    @Before
    public void earnAShipment() throws Exception {
        world = Game.skirmish(570360503, "1.", "vs Chinese");
        Game.run(() -> world.addScore(400, false, null));
        assertEquals(1, GameState.itemUsesLeft);
        Game.key('9');
    }

    @Test
    public void aUnitCardBringsItsUnitsBesideTheTownCentre() throws Exception {
        Game.key('5');
        // Choosing the first card must take count type 1 for player 0 from 3 to 6, with every own
        // unit within distance 1 of statModifiers.
        Game.waitUntil(() -> world.countUnits(1, 0, 0) == 6, "three more villagers");
        for (int i = 0; i < GameState.units.length; i++)
            if (GameState.units[i] != null && GameState.units[i].ownerId == 0)
                assertTrue(GameState.statModifiers.distanceTo(GameState.units[i]) <= 1);
        assertEquals(0, GameState.itemUsesLeft);
    }

    @Test
    public void aResourceCardRaisesTheStock() throws Exception {
        int food = world.playerResources[0][0];
        Game.keys("65");
        Game.waitUntil(() -> world.playerResources[0][0] == food + 200, "food");
    }

    @Test
    public void aLockedRowRefuses() throws Exception {
        int food = world.playerResources[0][0];
        // '8' moves down a row first. Picking there must change neither the uses left nor the
        // food.
        Game.keys("865");
        assertEquals(1, GameState.itemUsesLeft);
        assertEquals(food, world.playerResources[0][0]);
    }
}
