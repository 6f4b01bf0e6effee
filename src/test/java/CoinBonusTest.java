import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoinBonusTest extends Phone {
    @Test
    public void aCoinSpentAfterALevelBuysALife() throws Exception {
        start();
        final Object game = playFromTitle();
        hold(RIGHT);
        waitFor("the tally", 30000, new Condition() {
            public boolean holds() throws Exception {
                return num(game, "playState") == 2;
            }
        });
        release(RIGHT);
        press(FIRE);
        // the first coin: what coins are for
        assertEquals(4, num(game, "playState"));
        press(FIRE);
        assertEquals(5, num(game, "playState"));
        assertFalse(flag(game, "continueSelected"));
        press(LEFT);
        press(RIGHT);
        assertEquals(5, num(game, "playState"));
        assertFalse(flag(game, "continueSelected"));
        press(UP);
        assertTrue(flag(game, "continueSelected"));
        press(FIRE);
        assertTrue(on("StartScreen"));
        assertEquals(4, statNum("lives"));
        assertEquals(0, statNum("totalCoins"));
        press(FIRE);
        final Object next = screen();
        waitFor("level 1", 20000, new Condition() {
            public boolean holds() throws Exception {
                return on("GameScreen") && statNum("loadStep") == 0 && flag(next, "levelReady");
            }
        });
        assertEquals(1, statNum("levelIndex"));
        assertEquals(4, statNum("lives"));
    }
}
