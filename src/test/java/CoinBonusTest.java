/*
 * Plays level 0 to its tally, where two FIREs step playState to 4 and then 5. There only UP
 * selects continue, and taking it spends the one coin collected: the start screen returns with
 * four lives and no coins. The next level opened is level 1, with the extra life kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoinBonusTest extends Phone {
    @Test
    public void aCoinSpentAfterALevelBuysALife() throws Exception {
        start();
        Object game = levelZeroToTally();
        press(FIRE);
        // the first coin: what coins are for
        assertEquals(4, num(game, "playState"));
        press(FIRE);
        assertEquals(5, num(game, "playState"));
        assertFalse(flag(game, "continueSelected"));
        // LEFT and then RIGHT must leave both the state and the choice as they were.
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
        levelLoaded();
        assertEquals(1, statNum("levelIndex"));
        assertEquals(4, statNum("lives"));
    }
}
