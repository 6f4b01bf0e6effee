import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Phone {
    @Test
    public void theMidletOpensTheMenuAndExitEndsIt() throws Exception {
        start();
        Object midlet = stat("app");
        press(FIRE);
        assertEquals(30, menuPage());
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals(30, menuPage());
        hold(FIRE);
        waitFor("the MIDlet to end", 5000, new Condition() {
            public boolean holds() throws Exception {
                return !flag(stat("instance"), "running");
            }
        });
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
