/*
 * Sets a checkpoint at level 0 with 500 points, then runs off level 1's platform once per life,
 * three times. Each time it waits until the level restarts or the game is over. The same game
 * screen then gives way to the title page, and the run must be back at the checkpoint: three
 * lives, level 0, a score of 500 and no power-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest extends Phone {
    @Test
    public void losingEveryLifeEndsTheGameBackAtTheCheckpoint() throws Exception {
        start();
        setStat("checkpointLevel", (byte) 0);
        setStat("checkpointScore", 500);
        // level 1 starts on a platform over a pit: off its end, a life lost each time
        final Object game = startLevel(1);
        for (int lives = 3; lives > 0; lives--) {
            assertEquals(lives, statNum("lives"));
            holdUntil(RIGHT, "the fall", isTrue(game, "dying"));
            // Either outcome ends the wait, so the last fall can end in game over without timing
            // out.
            waitFor("the level again, or game over", 10000, new Condition() {
                public boolean holds() throws Exception {
                    return !flag(game, "dying") || flag(game, "gameOver");
                }
            });
        }
        assertEquals(game, screen());
        waitFor("the title page", 10000, new Condition() {
            public boolean holds() throws Exception {
                return menuPage() == 0;
            }
        });
        assertEquals(3, statNum("lives"));
        assertEquals(0, statNum("levelIndex"));
        assertEquals(500, statNum("totalScore"));
        assertFalse(statFlag("poweredUp"));
    }
}
