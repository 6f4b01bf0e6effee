import javax.microedition.lcdui.Graphics;

// The coin bonus: the coin spent after a level buys one extra life, up to ten as with the 1-up item;
// select goes on to the next level.
public final class StartScreen extends Screen {
    private StringBuffer[] labels;
    private TextFont font;
    private StringBuffer text = new StringBuffer();

    public void load() {
        labels = loadStrings("m", 4);
        font = new TextFont("9", 0xFFFFFF);
        // Cleared here so the bought life is added only once, even if the screen loads again.
        if (levelDone) {
            levelDone = false;
            lives++;
            if (lives > 10) {
                lives = 10;
            }
        }
    }

    public void show() {
        // a key still held from the level counts only once it is pressed again
        canvas.keyState = 0;
    }

    public void update() {
        if (wasPressed(256) || wasPressed(65536)) {
            instance.startLevel(lastLevelIndex);
        }
    }

    public void paint(Graphics graphics) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(panelColor);
        graphics.fillRect(0, 0, width, height);
        text.setLength(0);
        text.append(labels[7]);
        font.drawWrapped(graphics, text, width / 2, height / 3, width - 20, 1, true, true, 0, 0, false, null, 0, ' ');
        text.setLength(0);
        // Shows one less than lives: 4 lives read 3.
        text.append(labels[8]).append(lives - 1);
        // Placed by font.lineCount, so it stays after the wrapped text above.
        font.draw(graphics, text, width / 2, height / 3 + font.lineHeight * (font.lineCount + 1), 1);
        text.setLength(0);
        text.append(softkeyLabels[4]);
        font.draw(graphics, text, 5, height - 3 - font.lineHeight, 0);
    }

    public void pause() {}

    public void unload() {}
}
