/*
 * Loads animation bank 50, entry 0, from the pack. A sequence played without looping must finish
 * after exactly 1200 of advance, and a looping one must still be running after 5000.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An animation bank from the pack plays as its durations say. */
public class AnimationTest {

    @Test
    public void aSequenceLoopsOrFinishesByItsDurations() throws Exception {
        Game.start();
        DatContainer.ensureLoaded(50, 0);
        AnimationPlayer once = new AnimationPlayer(50, 0);
        once.playSequenceLoop(0, false);
        // 1199 is one short of the total, so the sequence is unfinished here, and the single step
        // that follows must finish it.
        once.advance(1199);
        assertFalse(once.isFinished());
        once.advance(1);
        assertTrue(once.isFinished());
        AnimationPlayer loop = new AnimationPlayer(50, 0);
        loop.playSequenceLoop(0, true);
        loop.advance(5000);
        assertFalse(loop.isFinished());
    }
}
