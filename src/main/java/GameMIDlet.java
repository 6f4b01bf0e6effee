import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it makes the display canvas, the music player and the game loop,
// loads the saved progress and starts the loop, which opens the menu after the splash images.
public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        // startApp runs again after pauseApp; an existing loop means a resume, so the game is only
        // unpaused.
        if (GameCanvas.instance != null) {
            GameCanvas.instance.setPaused(false);
            return;
        }
        GameCanvas.app = this;
        GameCanvas.canvas = new DisplayCanvas();
        GameCanvas.midiPlayer = new MidiPlayer();
        new GameLoop();
        GameCanvas.softkeyLabels = GameCanvas.loadStrings("m", 0);
        GameCanvas.levelNames = GameCanvas.loadStrings("m", 1);
        // Loaded before the loop starts, so it begins from the saved checkpoint.
        GameCanvas.loadProgress();
        Display.getDisplay(this).setCurrent(GameCanvas.canvas);
        try {
            GameCanvas.instance.start();
        } catch (Exception exception) {}
    }

    protected void pauseApp() {
        GameCanvas.instance.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.instance.stop();
        GameCanvas.midiPlayer.stopAll(true);
    }

    public void exit() {
        // notifyDestroyed does not call destroyApp, so the loop and the music are stopped here
        // first.
        destroyApp(true);
        notifyDestroyed();
    }

    // the menu, on its page
    public void showScreen(int page) {
        GameCanvas.instance.showMenu(page);
    }

    // the coin bonus
    public void startGame() {
        GameCanvas.instance.startGame();
    }
}
