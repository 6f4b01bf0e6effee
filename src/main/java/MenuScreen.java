/*
 * Runs the menu as one screen whose page field decides what update reads keys for and what paint
 * draws: 0 the title, 30 the main items, 31 the unlocked levels with the selected one's records,
 * and 32 the scrolling help. open switches the page and rebuilds the unlocked-level list from
 * levelsCompleted. Choosing a level or Play hands control to the loop through instance.startLevel.
 * The music item flips TextFont.musicMode and saves it with the progress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menu: the title page (page 0), the main menu (30), the unlocked levels with their records (31)
// and the help (32).
public final class MenuScreen extends Screen {
    // the page shown
    public int page;
    /**
     * selected is the highlighted row, an index into items or into levels; scroll is the first
     * help line shown.
     */
    private int selected;
    private int scroll;
    /**
     * These are the level numbers listed on page 31; only the first levelCount entries are in use.
     */
    private int[] levels = new int[21];
    private int levelCount;
    private StringBuffer[] items;
    private StringBuffer[] labels;
    private TextFont font;
    private StringBuffer text = new StringBuffer();

    public void load() {
        try {
            // the title's image: a level lets it go
            splashImage = Image.createImage("/cs.png");
        } catch (Exception exception) {}
        // The items come from /m2.txt, the labels from /m4.txt and the help from /h1.txt.
        items = loadStrings("m", 2);
        labels = loadStrings("m", 4);
        helpText = loadString("h", 1);
        MidiPlayer.setTexts(loadStrings("m", 7));
        font = new TextFont("9", 0xFFFFFF);
    }

    public void show() {
        // a key still held from the screen before counts only once it is pressed again
        canvas.keyState = 0;
    }

    public void update() {
        boolean select = wasPressed(256) || wasPressed(65536);
        int count = page == 31 ? levelCount : items.length;
        if (page == 0) {
            // -1 has every bit set, so any key, the soft keys included, leaves the title.
            if (wasPressed(-1)) {
                open(30);
            }
        } else if (page != 30 && wasPressed(131072) || page == 32 && select) {
            open(30);
        } else if (page == 32) {
            if (wasPressed(2) && scroll > 0) {
                scroll--;
            } else if (wasPressed(64) && scroll < font.lineCount - helpLines()) {
                scroll++;
            }
        } else if (wasPressed(2)) {
            // Adding count - 1 instead of subtracting 1 keeps the index non-negative, so with 5
            // items, up from 0 goes to 4.
            selected = (selected + count - 1) % count;
        } else if (wasPressed(64)) {
            selected = (selected + 1) % count;
        } else if (page == 31) {
            if (select) {
                instance.startLevel(levels[selected]);
            }
        } else if (selected == 2) {
            if (select || wasPressed(4) || wasPressed(32)) {
                if (TextFont.musicMode == 0) {
                    TextFont.musicMode = 3;
                } else {
                    TextFont.musicMode = 0;
                    TextFont.stopMusic(true);
                }
                saveProgress();
            }
        } else if (select) {
            if (selected == 0) {
                play();
            } else if (selected == 1) {
                open(31);
            } else if (selected == 3) {
                open(32);
            } else {
                app.exit();
            }
        }
    }

    private void open(int page) {
        this.page = page;
        selected = 0;
        scroll = 0;
        levelCount = 0;
        for (int i = 0; i < levels.length; i++) {
            // Level 0 is always listed, so page 31 never has zero rows and the modulo in update
            // never divides by zero.
            if (i == 0 || levelsCompleted[i]) {
                levels[levelCount++] = i;
            }
        }
    }

    // on from the checkpoint; after the ending, or from the checkpoint saved before it (21), a new game
    private void play() {
        if (levelExit || checkpointLevel == 21) {
            levelExit = false;
            checkpointLevel = 0;
            checkpointScore = 0;
            lives = 3;
        }
        // resetGame copies checkpointLevel into levelIndex, so startLevel receives the level just
        // restored.
        resetGame();
        instance.startLevel(levelIndex);
    }

    public void paint(Graphics graphics) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(page == 0 ? bannerColor : backgroundColor);
        graphics.fillRect(0, 0, width, height);
        int bottom = height - 3 - font.lineHeight;
        if (page == 0) {
            graphics.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The prompt shows for 15 frames and hides for 15.
            if (frameTime / 15 % 2 == 0) {
                font.draw(graphics, labels[0], width / 2, bottom, 1);
            }
            return;
        }
        if (page == 32) {
            text.setLength(0);
            text.append(helpText);
            // The text starts at 5 - scroll * lineHeight while drawWrapped also skips the lines
            // before scroll, so the first line drawn lands at y 5.
            font.drawWrapped(graphics, text, 5, 5 - scroll * font.lineHeight, width - 10, scroll, helpLines());
        } else if (page == 31) {
            // The seven visible rows follow the selection, keeping it fourth where possible: with
            // 15 levels and selected 10, rows 7 to 13 show. Near either end the window stops at 0
            // or at levelCount - 7.
            int first = Math.max(0, Math.min(selected - 3, levelCount - 7));
            for (int i = first; i < levelCount && i < first + 7; i++) {
                text.setLength(0);
                appendLevelName(levels[i]);
                drawItem(graphics, i, 8 + (i - first) * (font.lineHeight + 4), width);
            }
            int level = levels[selected];
            // The records sit below all seven row slots, whether or not those slots are filled.
            int y = 8 + 7 * (font.lineHeight + 4) + 4;
            graphics.setColor(highlightColor);
            graphics.drawLine(10, y - 3, width - 10, y - 3);
            text.setLength(0);
            text.append(labels[1]).append(bestScores[level]).append("  ").append(labels[5]).append(completion[level]).append('%');
            font.draw(graphics, text, 5, y, 0);
            text.setLength(0);
            text.append(labels[2]).append(bestGems[level]).append('/').append(gemTotals[level]).append("  ").append(labels[3])
                    .append(bestCoins[level]).append('/').append(coinTotals[level]);
            font.draw(graphics, text, 5, y + font.lineHeight, 0);
            text.setLength(0);
            text.append(labels[4]).append(gemTotals[level] == 0 ? 0 : bestTimes[level]).append("  ").append(labels[6])
                    .append(overallCompletion).append('%');
            font.draw(graphics, text, 5, y + font.lineHeight * 2, 0);
        } else {
            // Centres the item list vertically, each row lineHeight + 4 tall.
            int top = (height - items.length * (font.lineHeight + 4)) / 2;
            for (int i = 0; i < items.length; i++) {
                text.setLength(0);
                text.append(items[i]);
                if (i == 2) {
                    text.append(": ").append(TextFont.musicStatusText());
                }
                drawItem(graphics, i, top + i * (font.lineHeight + 4), width);
            }
        }
        font.draw(graphics, softkeyLabels[0], 5, bottom, 0);
        // The main menu has nothing to go back to, so only the other pages show the right soft
        // key's label.
        if (page != 30) {
            text.setLength(0);
            text.append(softkeyLabels[2]);
            font.draw(graphics, text, width - 5 - font.stringWidth(text), bottom, 0);
        }
    }

    /**
     * Draws the shared text buffer, so callers must fill text before calling.
     */
    private void drawItem(Graphics graphics, int item, int y, int width) {
        if (item == selected) {
            graphics.setColor(highlightColor);
            graphics.fillRect(10, y - 2, width - 20, font.lineHeight + 4);
        }
        font.draw(graphics, text, width / 2, y, 1);
    }

    // the help lines the page has room for
    private int helpLines() {
        // For example, on a 320-high screen with 16-pixel lines this gives (320 - 11 - 16) / 16 =
        // 18 lines.
        return (canvas.getHeight() - 11 - font.lineHeight) / font.lineHeight;
    }

    private void appendLevelName(int level) {
        // A boss level takes levelNames[3 + its place in bossLevels], so level 6 gets
        // levelNames[4]; any other level gets its tile set's name followed by its bossNumbers
        // entry, so level 8 is levelNames[1] then 2.
        for (int i = 0; i < bossLevels.length; i++) {
            if (bossLevels[i] == level) {
                text.append(levelNames[i + 3]);
                return;
            }
        }
        text.append(levelNames[levelTileSets[level]]).append(bossNumbers[level]);
    }

    public void pause() {}

    public void unload() {}
}
