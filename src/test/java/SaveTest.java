import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends Phone {
    @Test
    public void progressIsSavedOnQuittingAndLoadedAtTheNextStart() throws Exception {
        start();
        levelZeroToTally();
        // Three fires from the tally lead into level 1.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // in level 1: music off, and a checkpoint as if level 2 had been completed
        press(RIGHT_SOFT);
        // One step down in the pause menu, then fire, turns music off; the musicMode of 0 read
        // back later checks it.
        press(DOWN);
        press(FIRE);
        // These are written into the game's statics while paused, before quitting saves them.
        setStat("checkpointLevel", (byte) 3);
        setStat("checkpointScore", 4321);
        // Two steps further down is quit, and quitting saves.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(30, menuPage());
        int best = ((int[]) stat("bestScores"))[0];
        assertTrue(best > 0);

        // a new start: the run and the records as a fresh phone has them, then what was saved
        setStat("levelsCompleted", new boolean[22]);
        setStat("bestScores", new int[21]);
        setStat("bestGems", new short[21]);
        setStat("totalCoins", (short) 0);
        setStat("checkpointLevel", (byte) 0);
        setStat("checkpointScore", 0);
        // The value 3 is set so that a 0 afterwards shows the mode was loaded.
        setStat("TextFont", "musicMode", 3);
        callStatic("GameCanvas", "loadProgress");

        assertTrue(((boolean[]) stat("levelsCompleted"))[1]);
        assertEquals(best, ((int[]) stat("bestScores"))[0]);
        assertEquals(2, ((short[]) stat("bestGems"))[0]);
        assertEquals(1, statNum("totalCoins"));
        assertEquals(0, ((Number) stat("TextFont", "musicMode")).intValue());
        // play goes on from the checkpoint
        assertEquals(3, statNum("levelIndex"));
        assertEquals(4321, statNum("totalScore"));
        // Fire starts play from the checkpoint, and the level loaded is still level 3.
        press(FIRE);
        levelLoaded();
        assertEquals(3, statNum("levelIndex"));
    }
}
