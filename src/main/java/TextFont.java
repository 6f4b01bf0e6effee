import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text in one of the phone's fonts ("9" the larger, "8" the smaller) and one colour, on a line or
// wrapped into a box. Its statics are the music switch, acted on through the game's MidiPlayer.
public final class TextFont extends GameCanvas {
    // 0 off, 3 on
    public static int musicMode = 3;
    public int lineHeight;
    // the lines of the text last wrapped
    public int lineCount;
    private Font font;
    private int colour;

    public TextFont(String name, int colour) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, "9".equals(name) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        this.colour = colour;
        lineHeight = font.getHeight();
    }

    public static void playMusic(int track, int loopMode) {
        midiPlayer.mode = (byte) musicMode;
        midiPlayer.playTrack(track, loopMode);
    }

    public static void stopMusic(boolean stopCurrent) {
        midiPlayer.stopAll(stopCurrent);
    }

    public static StringBuffer musicStatusText() {
        midiPlayer.mode = (byte) musicMode;
        return midiPlayer.getText();
    }

    public void resetLayout() {
        lineCount = 0;
    }

    public int stringWidth(StringBuffer text) {
        return font.stringWidth(text.toString());
    }

    // anchor 0: x is the left end, 1: x is the centre
    public void draw(Graphics graphics, StringBuffer text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.setColor(colour);
        graphics.drawString(text.toString(), x, y, Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
    }

    // the lines firstLine .. firstLine + maxLines - 1 of the text wrapped to width, line i at y + i * lineHeight
    public void drawWrapped(Graphics graphics, StringBuffer text, int x, int y, int width, int firstLine, int maxLines) {
        drawWrapped(graphics, text, x, y, width, 0, true, true, firstLine, maxLines, false, null, 0, '\n');
    }

    // the same, each line anchored as in draw; maxLines 0 draws them all; with icons, iconMarker in the
    // text stands for the frame iconFrame of the pack
    public void drawWrapped(Graphics graphics, StringBuffer text, int x, int y, int width, int anchor, boolean wrap,
            boolean visible, int firstLine, int maxLines, boolean icons, SpritePack pack, int iconFrame, char iconMarker) {
        String string = text.toString();
        int line = 0;
        int start = 0;
        while (start < string.length()) {
            // the longest run of whole words that fits, up to a line break
            int end = start;
            int fitted = start;
            while (end < string.length() && string.charAt(end) != '\n') {
                end++;
                if (end == string.length() || string.charAt(end) == ' ' || string.charAt(end) == '\n') {
                    if (wrap && fitted > start && width(string, start, end, icons, pack, iconFrame, iconMarker) > width) {
                        break;
                    }
                    fitted = end;
                }
            }
            if (fitted == start) {
                fitted = end;
            }
            if (visible && line >= firstLine && (maxLines == 0 || line < firstLine + maxLines)) {
                int lineX = x;
                if (anchor == 1) {
                    lineX -= width(string, start, fitted, icons, pack, iconFrame, iconMarker) / 2;
                }
                drawLine(graphics, string, start, fitted, lineX, y + line * lineHeight, icons, pack, iconFrame, iconMarker);
            }
            line++;
            start = fitted + 1;
        }
        lineCount = line;
    }

    private int width(String string, int start, int end, boolean icons, SpritePack pack, int iconFrame, char iconMarker) {
        int width = 0;
        for (int i = start; i < end; i++) {
            if (icons && string.charAt(i) == iconMarker) {
                width += pack.frameWidth(iconFrame);
            } else {
                width += font.charWidth(string.charAt(i));
            }
        }
        return width;
    }

    private void drawLine(Graphics graphics, String string, int start, int end, int x, int y, boolean icons, SpritePack pack,
            int iconFrame, char iconMarker) {
        graphics.setFont(font);
        graphics.setColor(colour);
        int runStart = start;
        for (int i = start; i <= end; i++) {
            if (i == end || icons && string.charAt(i) == iconMarker) {
                String run = string.substring(runStart, i);
                graphics.drawString(run, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(run);
                if (i < end) {
                    pack.drawFrame(graphics, iconFrame, x, y + (lineHeight - pack.frameHeight(iconFrame)) / 2);
                    x += pack.frameWidth(iconFrame);
                    graphics.setColor(colour);
                }
                runStart = i + 1;
            }
        }
    }
}
