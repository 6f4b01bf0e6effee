import javax.microedition.lcdui.Graphics;

// One animation of a SpriteSet played at a time: set, it loops; played, it stops on its last picture
// and is finished.
public final class AnimatedSprite {
    private SpriteSet spriteSet;
    // frames-per-picture, then the frames
    private int[] animation;
    private int position;
    private int ticks;
    private boolean once;

    public void setSpriteSet(SpriteSet spriteSet) {
        this.spriteSet = spriteSet;
    }

    public void setAnimation(int index) {
        start(spriteSet.animation(index), false);
    }

    public void playAnimation(int index) {
        start(spriteSet.animation(index), true);
    }

    public void setSequence(String name) {
        start(spriteSet.animation(name), false);
    }

    public void playSequence(String name) {
        start(spriteSet.animation(name), true);
    }

    private void start(int[] next, boolean playOnce) {
        animation = next;
        once = playOnce;
        position = 1;
        ticks = 0;
    }

    public boolean isFinished() {
        return once && position == animation.length - 1 && ticks >= animation[0];
    }

    public void update() {
        if (++ticks >= animation[0]) {
            if (position < animation.length - 1) {
                position++;
                ticks = 0;
            } else if (!once) {
                position = 1;
                ticks = 0;
            }
        }
    }

    // (x, y) is the bottom-left corner: the feet
    public void draw(Graphics graphics, int x, int y) {
        int frame = animation[position];
        spriteSet.drawFrame(graphics, frame, x, y - spriteSet.frameHeight(frame));
    }
}
