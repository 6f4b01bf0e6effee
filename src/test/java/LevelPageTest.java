/*
 * Unlocks level 5 besides level 0 and opens the level page from the main menu. It checks that the
 * page lists just those two, that the selection wraps, and that level 5 loads straight into play
 * with 88 columns and a score of 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelPageTest extends Phone {
    @Test
    public void theLevelPageListsTheUnlockedLevelsAndStartsOne() throws Exception {
        start();
        ((boolean[]) stat("levelsCompleted"))[5] = true;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(31, menuPage());
        // level 0 and level 5, no other
        assertEquals(2, num(screen(), "levelCount"));
        // With two entries, DOWN from 0 goes to 1 and the second DOWN wraps back to 0; UP from 0
        // then wraps to 1, which is level 5.
        press(DOWN);
        press(DOWN);
        assertEquals(0, num(screen(), "selected"));
        press(UP);
        press(FIRE);
        Object game = levelLoaded();
        assertEquals(5, statNum("levelIndex"));
        assertFalse(flag(game, "inIntro"));
        assertEquals(88, num(game, "levelColumns"));
        // the run's score, nothing from the loading
        assertEquals(0, num(game, "score"));
    }
}
