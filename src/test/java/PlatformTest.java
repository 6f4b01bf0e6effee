import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest extends Phone {
    @Test
    public void platformsCarryDropAndRiseOnTheirSwitch() throws Exception {
        start();
        // level 1 starts on a platform moving right over a pit, up to the marker that turns it
        final Object game = startLevel(1);
        // This is the live row, so the later reads, and the condition below, see the platform
        // move.
        final short[] platform = ((short[][]) get(game, "movingPlatforms"))[0];
        int x = num(game, "playerX");
        waitFrames(30);
        // on top of it, not falling
        assertEquals(platform[4], num(game, "playerY") + 47, 1);
        // The player must be at least 25 further right after 30 frames: carried along.
        assertTrue(num(game, "playerX") >= x + 25);
        waitFor("the turn", 15000, new Condition() {
            public boolean holds() throws Exception {
                // The live row is polled until its value at index 5 reads 3.
                return platform[5] == 3;
            }
        });
        x = num(game, "playerX");
        waitFrames(20);
        // Once the platform has turned, the player must be at least 15 back to the left in 20
        // frames.
        assertTrue(num(game, "playerX") <= x - 15);

        // level 2: a step right, onto a falling platform
        final Object second = startLevel(2);
        holdUntil(RIGHT, "the fall", new Condition() {
            public boolean holds() throws Exception {
                return ((short[][]) get(second, "fallingPlatforms"))[0][5] == 1;
            }
        });
        waitFrames(20);
        // 14 * 16 = 224; the platform's y must have passed that.
        assertTrue(((short[][]) get(second, "fallingPlatforms"))[0][4] > 14 * 16);

        // level 3: the switch beside the start lifts its platform, and the player on it
        final Object third = startLevel(3);
        holdUntil(RIGHT, "the switch", new Condition() {
            public boolean holds() throws Exception {
                return ((boolean[]) get(third, "switchesOn"))[0];
            }
        });
        short[] lift = ((short[][]) get(third, "switchPlatforms"))[0];
        // The value is copied before waiting, since lift is live and would change along with it.
        int y = lift[4];
        int playerY = num(third, "playerY");
        waitFrames(30);
        assertTrue(lift[4] <= y - 20);
        assertTrue(num(third, "playerY") <= playerY - 20);
    }
}
