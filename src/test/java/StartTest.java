import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void theMidletOpensTheMenu() throws Exception {
        start();
        press(FIRE);
        assertEquals(30, menuPage());
    }
}
