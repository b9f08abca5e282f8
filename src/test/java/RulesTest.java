/*
 * Checks rules between frames of a skirmish. One armour research scales lookupMaxHp(0, 1) by 120%
 * while lookupMaxHp(0, 0) stays 100. Two age upgrades make canRecruit(1) false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Rules read from the game's tables. */
public class RulesTest {

    @Test
    public void armourResearchRaisesHitPoints() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Game.run(() -> {
            int hp = Unit.lookupMaxHp(0, 1);
            GameState.researchCounts[0][0] = 1;
            world.setLevel(0, 0, 1);
            // Integer arithmetic: a base of 100 gives 100 * 120 / 100 = 120, and any remainder is
            // dropped.
            assertEquals(hp * 120 / 100, Unit.lookupMaxHp(0, 1));
            assertEquals(100, Unit.lookupMaxHp(0, 0));
        });
    }

    @Test
    public void noMoreWondersOnceTheLastAgeIsReached() throws Exception {
        GameState world = Game.skirmish(570360503, "1.", "vs Chinese");
        Game.run(() -> {
            world.incrementUpgrade(1);
            world.incrementUpgrade(1);
            assertFalse(world.canRecruit(1));
        });
    }
}
