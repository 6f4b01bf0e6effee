/*
 * Holds the game's state in statics, along with the helpers the screens share: a per-frame
 * snapshot of the DisplayCanvas key bits, text resources split into lines and words, the loading
 * bar, and the checkpoint and record saves. processInput must run once a frame before any screen
 * calls wasPressed or isHeld, because those only read the snapshot it takes. saveProgress writes
 * the checkpoint, the music setting and the per-level records in one fixed order to record 1 of
 * the "progress" store. loadProgress reads them back in that same order and then resets the run to
 * the checkpoint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's shared state and the helpers every part of it uses: the screens, the loop and the music player
// extend it to reach them unqualified.
public class GameCanvas {
    public static GameLoop instance;
    /**
     * app, canvas and midiPlayer are set by GameMIDlet.startApp before it starts the loop, so
     * helpers that touch them only work after that point.
     */
    public static GameMIDlet app;
    public static DisplayCanvas canvas;
    public static Screen screen;
    public static MidiPlayer midiPlayer;
    public static Image splashImage;
    // frames played so far, advanced by GameLoop
    public static long frameTime;

    public static int screenX;
    public static int screenY;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Colours are 0xRRGGBB values, as Graphics.setColor takes them.
     */
    public static int bannerColor = 0x1A3A6B;
    public static int backgroundColor = 0x000000;
    public static int panelColor = 0x23408E;
    public static int highlightColor = 0x5B86E5;
    public static TextFont bigFont;
    public static TextFont smallFont;
    public static SpritePack hudSprite;
    public static StringBuffer[] softkeyLabels;
    public static StringBuffer[] levelNames;
    public static StringBuffer helpText;
    /**
     * loadStep counts the steps LoadingScreen.step has drawn, out of loadSteps, and beginLevel
     * sets it back to 0; for example, step 3 of 7 fills 3 * 100 / 7 = 42 percent of the bar.
     */
    public static int loadStep;
    public static int loadSteps = 7;

    // the levels: tile set, stage number (the boss's sprite set on a boss level), and the boss levels, the final one first
    public static byte[] levelTileSets = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2};
    /**
     * These tables are indexed by level number 0 to 20, one entry per level.
     */
    public static byte[] bossNumbers = {1, 2, 3, 4, 5, 6, 1, 1, 2, 3, 4, 5, 6, 2, 1, 2, 3, 4, 5, 6, 0};
    public static byte[] bossLevels = {20, 6, 13};

    // the run
    public static byte levelIndex;
    /**
     * StartScreen starts this level when select is pressed.
     */
    public static byte lastLevelIndex;
    /**
     * StartScreen.load turns a set levelDone into one extra life, capped at 10, and clears the
     * flag so the life is given only once.
     */
    public static boolean levelDone;
    /**
     * This flag is saved with the progress; MenuScreen.play treats it as the run having ended and
     * starts a new game from level 0.
     */
    public static boolean levelExit;
    public static boolean poweredUp;
    public static int lives = 3;
    public static int totalScore;
    public static short totalCoins;
    public static byte checkpointLevel;
    public static int checkpointScore;

    // the records, by level
    public static boolean[] levelsCompleted = new boolean[22];
    public static int[] bestScores = new int[21];
    public static byte[] bestCoins = new byte[21];
    public static short[] bestGems = new short[21];
    /**
     * Each entry stays at 999 until a record is stored; the levels page shows 0 in its place while
     * gemTotals for that level is 0.
     */
    public static short[] bestTimes = {999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999,
            999, 999, 999};
    public static short[] gemTotals = new short[21];
    public static byte[] coinTotals = new byte[21];
    public static byte[] completion = new byte[21];
    public static byte overallCompletion;
    public static int totalPlayTime;

    private static Random random = new Random();
    /**
     * These are snapshots taken by processInput, so every screen sees the same keys for the whole
     * frame even while the event thread changes the canvas's fields.
     */
    private static int heldKeys;
    private static int pressedKeys;

    public static void setScreen(Screen newScreen) {
        screen = newScreen;
    }

    // reads the display's keys once a frame: a key counts as pressed when it goes down, and again every
    // KeyRepeat.rate frames while it is held
    public static void processInput() {
        // keyPressed is synchronized on the canvas, so the read of keysPressed and its clearing
        // cannot lose a press that arrives between the two lines.
        synchronized (canvas) {
            int keys = canvas.keyState;
            pressedKeys = canvas.keysPressed;
            canvas.keysPressed = 0;
            // A fresh press (dirty) or no key held restarts the repeat count; otherwise the held
            // keys count as pressed again each time the count reaches rate, so with rate 7 a held
            // key repeats on the 7th frame after its press and every 7 frames after that.
            if (canvas.dirty || !canvas.keyHeld) {
                KeyRepeat.count = 0;
            } else if (++KeyRepeat.count >= KeyRepeat.rate) {
                KeyRepeat.count = 0;
                pressedKeys = keys;
            }
            heldKeys = keys;
            // Clearing dirty lets the following frames without a new press count toward the
            // repeat.
            canvas.dirty = false;
        }
    }

    /**
     * This is true if any bit of key is in the frame's pressed snapshot, so a mask such as -1
     * matches any key.
     */
    public static boolean wasPressed(int key) {
        return (pressedKeys & key) != 0;
    }

    public static boolean isHeld(int key) {
        return (heldKeys & key) != 0;
    }

    /**
     * The result runs from 0 to bound - 1; Random.nextInt throws when bound is not positive.
     */
    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY,
            int transform) {
        // The anchor is top-left, so (dstX, dstY) is where the region's top-left corner lands; the
        // helper takes the transform last and the destination before it.
        graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the screen and draws a bar two thirds of the screen wide, centred at half height; on
     * a 240-wide screen the bar is 160 wide from x 40, and percent 50 fills 80 pixels of it inside
     * a white outline.
     */
    public static void drawLoadingBar(Graphics graphics, int percent) {
        int width = screenWidth * 2 / 3;
        int x = (screenWidth - width) / 2;
        int y = screenHeight / 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x - 2, y - 2, width + 3, 9);
        graphics.setColor(highlightColor);
        graphics.fillRect(x, y, width * percent / 100, 6);
    }

    // the loading bar is done: the level is drawn from now on
    public static void beginLevel() {
        loadStep = 0;
    }

    // the text resource /<group><index>.txt, whole
    public static StringBuffer loadString(String group, int index) {
        // For example, loadString("m", 2) reads /m2.txt.
        return readText("/" + group + index + ".txt");
    }

    // the text resource /<group><index>.txt, a string a line
    public static StringBuffer[] loadStrings(String group, int index) {
        return splitLines(loadString(group, index));
    }

    /**
     * Any failure, a missing resource included, ends in the catch and returns an empty buffer,
     * because the text is appended only after the whole stream has been read.
     */
    public static StringBuffer readText(String path) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream stream = GameCanvas.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) != -1) {
                bytes.write(b);
            }
            stream.close();
            text.append(new String(bytes.toByteArray(), "UTF-8"));
        } catch (Exception exception) {}
        return text;
    }

    // the lines of a text that hold anything, and the words of a line
    public static StringBuffer[] splitLines(StringBuffer text) {
        return split(text.toString(), '\n');
    }

    public static StringBuffer[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // i runs one past the end so the last part, which has no separator after it, is still
        // added; empty parts between adjacent separators are skipped, so "a  b" split on ' ' gives
        // "a" and "b".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                if (i > start) {
                    parts.addElement(new StringBuffer(text.substring(start, i)));
                }
                start = i + 1;
            }
        }
        StringBuffer[] strings = new StringBuffer[parts.size()];
        parts.copyInto(strings);
        return strings;
    }

    // the point a run goes on from: the level reached and its score
    public static void saveCheckpoint() {
        checkpointLevel = levelIndex;
        checkpointScore = totalScore;
    }

    // puts the run back to the last checkpoint
    public static void resetGame() {
        // Only the level, the score and the power-up go back; lives and totalCoins keep their
        // current values.
        levelIndex = checkpointLevel;
        totalScore = checkpointScore;
        poweredUp = false;
    }

    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This field order is the record format: loadProgress must read the same types in the
            // same order, and adding or moving a field changes every stored record. A full record
            // is 14 + 22 + 21 * 13 = 309 bytes.
            out.writeByte(checkpointLevel);
            out.writeInt(checkpointScore);
            out.writeBoolean(levelExit);
            out.writeShort(totalCoins);
            out.writeByte(TextFont.musicMode);
            out.writeInt(totalPlayTime);
            out.writeByte(overallCompletion);
            for (int i = 0; i < levelsCompleted.length; i++) {
                out.writeBoolean(levelsCompleted[i]);
            }
            for (int i = 0; i < bestScores.length; i++) {
                out.writeInt(bestScores[i]);
                out.writeByte(bestCoins[i]);
                out.writeShort(bestGems[i]);
                out.writeShort(bestTimes[i]);
                out.writeShort(gemTotals[i]);
                out.writeByte(coinTotals[i]);
                out.writeByte(completion[i]);
            }
            byte[] record = bytes.toByteArray();
            // The store is created on first use. Record IDs in a new store start at 1, so the
            // first add makes the record that setRecord(1, ...) overwrites on later saves.
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {}
    }

    // what saveProgress kept, if anything; the run goes on from the checkpoint
    public static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // With an empty store every field keeps its current value, and resetGame still runs.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                checkpointLevel = in.readByte();
                checkpointScore = in.readInt();
                levelExit = in.readBoolean();
                totalCoins = in.readShort();
                TextFont.musicMode = in.readByte();
                totalPlayTime = in.readInt();
                overallCompletion = in.readByte();
                for (int i = 0; i < levelsCompleted.length; i++) {
                    levelsCompleted[i] = in.readBoolean();
                }
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = in.readInt();
                    bestCoins[i] = in.readByte();
                    bestGems[i] = in.readShort();
                    bestTimes[i] = in.readShort();
                    gemTotals[i] = in.readShort();
                    coinTotals[i] = in.readByte();
                    completion[i] = in.readByte();
                }
            }
            store.closeRecordStore();
        } catch (Exception exception) {}
        // This runs whether or not a record was read, so with nothing saved the run starts at
        // level 0 with a score of 0.
        resetGame();
    }
}
