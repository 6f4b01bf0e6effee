/*
 * Pauses a level and checks that timeLeft stands still for ten frames and that FIRE resumes it. It
 * then pauses again and opens help from the third entry, where holding DOWN for five frames
 * scrolls its text and RIGHT_SOFT closes it back to the pause menu. The next entry, quit, leads to
 * menu page 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends Phone {
    @Test
    public void theRightSoftKeyPausesWithResumeHelpAndQuit() throws Exception {
        start();
        Object game = playFromTitle();
        press(RIGHT_SOFT);
        assertTrue(flag(game, "paused"));
        long time = num(game, "timeLeft");
        waitFrames(10);
        assertEquals(time, num(game, "timeLeft"));
        press(FIRE);
        assertFalse(flag(game, "paused"));

        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(flag(game, "helpOpen"));
        hold(DOWN);
        waitFrames(5);
        release(DOWN);
        assertTrue(num(game, "textScroll") > 0);
        press(RIGHT_SOFT);
        assertFalse(flag(game, "helpOpen"));
        assertTrue(flag(game, "paused"));

        press(DOWN);
        press(FIRE);
        assertEquals(30, menuPage());
    }
}
