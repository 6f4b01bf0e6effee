import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The full-screen canvas the MIDlet shows. The game draws on graphics, an off-screen buffer that
// flushGraphics puts on the display; its keys are kept as bits: 2 up, 4 left, 32 right, 64 down,
// 256 fire, 65536 the left soft key, 131072 the right soft key.
public final class DisplayCanvas extends Canvas {
    public Graphics graphics;
    // the keys down
    public int keyState;
    // a key is down
    public boolean keyHeld;
    // a key went down since the last frame read the keys
    public boolean dirty;
    // the keys that went down since the last frame read the keys
    int keysPressed;
    private Image buffer;

    public DisplayCanvas() {
        setFullScreenMode(true);
        // Full-screen mode is set first so that getWidth and getHeight give the whole display for
        // the buffer.
        buffer = Image.createImage(getWidth(), getHeight());
        prepareGraphics();
    }

    public void prepareGraphics() {
        graphics = buffer.getGraphics();
    }

    public void flushGraphics() {
        repaint();
        // serviceRepaints waits for paint to copy the buffer before the next frame draws into it.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Locked like processInput, which reads and clears keysPressed, so a press landing between the
     * two is kept.
     */
    protected synchronized void keyPressed(int keyCode) {
        // Example: the fire action is 8, so fire sets bit 256.
        int key = keyBit(keyCode);
        keyState |= key;
        keysPressed |= key;
        keyHeld = true;
        dirty = true;
    }

    protected void keyReleased(int keyCode) {
        keyState &= ~keyBit(keyCode);
        keyHeld = keyState != 0;
    }

    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 65536;
        }
        if (keyCode == -7) {
            return 131072;
        }
        // MIDP's UP_PRESSED, LEFT_PRESSED, ... are 1 << the game action
        return 1 << getGameAction(keyCode);
    }
}
