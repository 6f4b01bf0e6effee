import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelZeroTest extends Phone {
    @Test
    public void levelZeroIsPlayedToItsExitAndOnToLevelOne() throws Exception {
        start();
        Object game = levelZeroToTally();
        assertEquals(2, num(game, "gemsCollected"));
        assertEquals(1, num(game, "coinsCollected"));
        // The tally already counts the next level.
        assertEquals(1, statNum("levelIndex"));
        // the gems (50, 100), the coin (1000) and the enemy stomped on the way (50), the bonus for every
        // gem and coin, and 50 a second left on the clock
        assertTrue(flag(game, "bonusAwarded"));
        assertEquals(1200 + 5000 + 50 * num(game, "timeBonus"), num(game, "score"));
        // Fire through states 4 and 5; the third fire ends the level on the same screen, now at
        // level 1.
        press(FIRE);
        assertEquals(4, num(game, "playState"));
        press(FIRE);
        assertEquals(5, num(game, "playState"));
        press(FIRE);
        assertFalse(flag(game, "levelComplete"));
        assertEquals(1, statNum("levelIndex"));
        assertEquals(game, screen());
    }
}
