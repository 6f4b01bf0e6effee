import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelZeroTest extends Phone {
    @Test
    public void levelZeroIsPlayedToItsExitAndOnToLevelOne() throws Exception {
        start();
        final Object game = playFromTitle();
        assertEquals(0, num(game, "score"));
        hold(RIGHT);
        waitFor("the exit", 30000, new Condition() {
            public boolean holds() throws Exception {
                return flag(game, "levelComplete");
            }
        });
        release(RIGHT);
        assertEquals(2, num(game, "gemsCollected"));
        assertEquals(1, num(game, "coinsCollected"));
        // the gems (50, 100), the coin (1000) and the enemy stomped on the way (50)
        assertEquals(1200, num(game, "score"));
        assertEquals(1, statNum("levelIndex"));
        waitFor("the tally", 20000, new Condition() {
            public boolean holds() throws Exception {
                return num(game, "playState") == 2;
            }
        });
        // the time left, counted into the score, and the bonus for every gem and coin
        assertTrue(num(game, "score") > 1200 + 5000);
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
