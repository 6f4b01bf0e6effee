import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames cut from one image, and animations made of them, found by index or by name. The file is text:
// the image's path on the first line, then a line a frame, "f x y width height", and a line an animation,
// "a name frames-per-picture frame frame ...", numbered in their order.
public class SpriteSet extends GameCanvas {
    private Image image;
    private int[][] frames;
    private Vector names = new Vector();
    private Vector animations = new Vector();

    // the image is loaded at once, as every caller wants it
    public SpriteSet(String path, boolean loadNow) throws IOException {
        StringBuffer[] lines = splitLines(readText(path));
        image = Image.createImage(lines[0].toString().trim());
        Vector frameList = new Vector();
        for (int i = 1; i < lines.length; i++) {
            StringBuffer[] words = split(lines[i].toString().trim(), ' ');
            if (words[0].toString().equals("f")) {
                frameList.addElement(numbers(words, 1));
            } else if (words[0].toString().equals("a")) {
                names.addElement(words[1].toString());
                animations.addElement(numbers(words, 2));
            }
        }
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
    }

    private static int[] numbers(StringBuffer[] words, int from) {
        int[] numbers = new int[words.length - from];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt(words[from + i].toString());
        }
        return numbers;
    }

    // frames-per-picture, then the frames
    int[] animation(int index) {
        return (int[]) animations.elementAt(index);
    }

    int[] animation(String name) {
        return (int[]) animations.elementAt(names.indexOf(name));
    }

    public int frameWidth(int frame) {
        return frames[frame][2];
    }

    public int frameHeight(int frame) {
        return frames[frame][3];
    }

    // (x, y) is the frame's top-left corner
    public void drawFrame(Graphics graphics, int frame, int x, int y) {
        int[] rectangle = frames[frame];
        drawRegion(graphics, image, rectangle[0], rectangle[1], rectangle[2], rectangle[3], x, y, 0);
    }

    public void dispose() {
        image = null;
    }
}
