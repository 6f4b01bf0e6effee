/*
 * Plays the last level. Level 20 is opened, its four story pages are passed, and its first boss is
 * stomped with BossTest's helper until the tally, where the level index has moved to 21. FIRE then
 * opens the ending intro, and three more FIREs lead back to the title. After the run state is
 * reset and loadProgress is run, two FIREs start a new game at level 0's story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends Phone {
    @Test
    public void theDarkLordBeatenTheEndingLeadsToTheTitleAndANewGame() throws Exception {
        start();
        startLevel(20);
        final Object game = throughStory(4);
        assertTrue(flag(game, "companionVisible"));
        int[] boss = ((int[][]) get(game, "bosses"))[0];
        assertEquals(1, boss[0]);
        BossTest.stompUntilBeaten(game, boss);
        waitFor("the tally", 20000, new Condition() {
            public boolean holds() throws Exception {
                return num(game, "playState") == 2;
            }
        });
        assertEquals(21, statNum("levelIndex"));
        press(FIRE);
        assertTrue(flag(game, "inIntro"));
        assertEquals(2, num(game, "stageKind"));
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        waitFor("the title page", 5000, new Condition() {
            public boolean holds() throws Exception {
                return menuPage() == 0;
            }
        });
        assertTrue(statFlag("levelExit"));
        // a new start: the run as a fresh phone has it, then what was saved
        setStat("levelExit", false);
        setStat("checkpointLevel", (byte) 0);
        setStat("checkpointScore", 0);
        // Invoked through the MIDlet's class loader, so it reloads the same statics the game
        // itself reads.
        callStatic("GameCanvas", "loadProgress");
        // play: a new game, from the story of level 0
        press(FIRE);
        press(FIRE);
        assertEquals(0, statNum("levelIndex"));
        assertTrue(flag(screen(), "inIntro"));
    }
}
