/*
 * Starts the MIDlet, opens the main menu and checks key handling. Two DOWN presses, each held for
 * only two frames, must both move the selection, to entry 2. Two more presses reach entry 4, where
 * holding FIRE ends the MIDlet. The final wait needs the game's running flag off and MIDletBridge
 * no longer reporting the same MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Phone {
    @Test
    public void theMidletOpensTheMenuAndExitEndsIt() throws Exception {
        start();
        final Object midlet = stat("app");
        press(FIRE);
        assertEquals(30, menuPage());
        // a key let go and pressed again between two frames counts again
        hold(DOWN);
        waitFrames(2);
        release(DOWN);
        hold(DOWN);
        waitFrames(2);
        release(DOWN);
        waitFrames(2);
        assertEquals(2, num(screen(), "selected"));
        press(DOWN);
        press(DOWN);
        assertEquals(30, menuPage());
        hold(FIRE);
        waitFor("the MIDlet to end", 5000, new Condition() {
            public boolean holds() throws Exception {
                return !flag(stat("instance"), "running") && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
