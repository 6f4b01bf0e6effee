/*
 * Plays a boss fight. Level 13 is opened, and its first boss must have moved by the time a
 * projectile whose first value is 5 appears. stompUntilBeaten then lands the player on the boss
 * until its health is gone, after which the level must complete and the level index move to 14.
 * The boss row is the game's own array, so each later read of it sees the game's updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest extends Phone {
    @Test
    public void theCaveGuardianFiresAndFallsAndTheLevelIsComplete() throws Exception {
        start();
        final Object game = startLevel(13);
        final int[] boss = ((int[][]) get(game, "bosses"))[0];
        assertEquals(2, boss[0]);
        int x = boss[3];
        waitFor("a shot", 20000, new Condition() {
            public boolean holds() throws Exception {
                for (short[] shot : (short[][]) get(game, "projectiles")) {
                    if (shot[0] == 5) {
                        return true;
                    }
                }
                return false;
            }
        });
        // x was read before the wait, so this checks that boss[3] changed while the shot was
        // awaited.
        assertTrue(boss[3] != x);
        stompUntilBeaten(game, boss);
        waitFor("the level complete", 10000, isTrue(game, "levelComplete"));
        assertEquals(14, statNum("levelIndex"));
    }

    // drops the player onto the boss, each time it can be hurt again; shots and touches leave the player
    // unhurt meanwhile, so that the level is not started again
    public static void stompUntilBeaten(final Object game, final int[] boss) throws Exception {
        set(game, "preloading", true);
        while (boss[5] > 0) {
            // Once the boss is open, the player is put 2 left of boss[3] and 87 (40 plus 47) above
            // boss[4]. A boss at 300, 200 puts the player at 298, 113, and boss[4] of at least 100
            // keeps that y at 13 or more.
            waitFor("the boss open to a hit, with room above it", 10000, new Condition() {
                public boolean holds() throws Exception {
                    return boss[12] <= 0 && boss[4] >= 100;
                }
            });
            set(game, "playerX", (short) (boss[3] - 2));
            set(game, "playerY", (short) (boss[4] - 40 - 47));
            // The health before the drop is kept so that each pass waits for one hit to land; the
            // loop ends once boss[5] is 0 or less.
            final int health = boss[5];
            waitFor("the stomp", 5000, new Condition() {
                public boolean holds() throws Exception {
                    return boss[5] < health;
                }
            });
        }
        set(game, "preloading", false);
    }
}
