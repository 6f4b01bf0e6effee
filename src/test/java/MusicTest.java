/*
 * Switches music from the main menu and from the pause menu and checks the player object behind
 * it. With music off, a level has no player. With it on, a player reaches STARTED and is replaced
 * by a new started one when the track ends. It is gone again as soon as the game is paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MusicTest extends Phone {
    /**
     * Compared with the player's getState result; state() returns -1 when there is no player, so a
     * missing player never matches.
     */
    static final int STARTED = 400;

    @Test
    public void musicIsSwitchedInBothMenusLoopsAndStopsOnPause() throws Exception {
        start();
        final Object music = stat("midiPlayer");
        // the main menu: music off, on, off
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("Off", call(music, "getText").toString());
        press(RIGHT);
        assertEquals("On", call(music, "getText").toString());
        press(FIRE);
        assertEquals(0, ((Number) stat("TextFont", "musicMode")).intValue());
        // off, a level plays nothing
        press(UP);
        press(UP);
        assertEquals(0, num(screen(), "selected"));
        press(FIRE);
        waitFor("the story", 10000, new Condition() {
            public boolean holds() throws Exception {
                return on("GameScreen");
            }
        });
        throughStory(2);
        waitFrames(10);
        assertNull(get(music, "player"));
        // on, from the pause menu: the track plays once the game goes on
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals("On", call(music, "getText").toString());
        press(UP);
        press(FIRE);
        waitFor("the track", 5000, new Condition() {
            public boolean holds() throws Exception {
                return state(music) == STARTED;
            }
        });
        // the placeholder track lasts four seconds: it starts again when it ends
        final Object first = get(music, "player");
        waitFor("the track again", 15000, new Condition() {
            public boolean holds() throws Exception {
                return get(music, "player") != first && state(music) == STARTED;
            }
        });
        assertNotSame(first, get(music, "player"));
        // a pause stops it
        press(RIGHT_SOFT);
        assertNull(get(music, "player"));
    }

    static int state(Object music) throws Exception {
        Object player = get(music, "player");
        return player == null ? -1 : ((Integer) call(player, "getState")).intValue();
    }
}
