import javax.microedition.lcdui.Graphics;

// A screen of the game. GameLoop loads and shows it, updates and paints it every frame, pauses it
// when the phone pauses the MIDlet, and unloads it for the next one.
public abstract class Screen extends GameCanvas {
    public abstract void load();

    public abstract void show();

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void pause();

    public abstract void unload();
}
