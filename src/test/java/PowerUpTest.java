import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpTest extends Phone {
    @Test
    public void thePowerUpTransformsFiresAndIsLostToAHit() throws Exception {
        start();
        // level 4: the power-up beside the start, then an enemy that only fire can beat
        final Object game = startLevel(4);
        // Touching the power-up starts a transition, and the end of that transition is the
        // transformation done.
        holdUntil(RIGHT, "the power-up", isTrue(game, "inTransition"));
        waitFor("the transformation", 5000, isFalse(game, "inTransition"));
        assertTrue(statFlag("poweredUp"));
        // Jump velocity is 14 while powered up and back to 12 once the power-up is lost.
        assertEquals(14, num(game, "jumpVelocity"));

        final short[] enemy = ((short[][]) get(game, "enemies"))[0];
        assertEquals(8, enemy[0]);
        // Fire is held down until the enemy's value at index 5 drops to -100 or below.
        holdUntil(FIRE, "the enemy shot down", new Condition() {
            public boolean holds() throws Exception {
                return enemy[5] <= -100;
            }
        });

        // the flyer ahead cannot be stomped: it takes the power-up away, not a life
        int lives = statNum("lives");
        holdUntil(RIGHT, "the hit", isTrue(game, "inTransition"));
        waitFor("the transformation back", 5000, isFalse(game, "inTransition"));
        assertFalse(statFlag("poweredUp"));
        assertFalse(flag(game, "dying"));
        // The hit must cost the power-up only: no death and no life lost.
        assertEquals(lives, statNum("lives"));
        assertEquals(12, num(game, "jumpVelocity"));
    }
}
