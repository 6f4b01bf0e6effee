import java.io.IOException;

// A set of single frames, drawn by number: the HUD's icons, the items and the shots.
public final class SpritePack extends SpriteSet {
    public SpritePack(String path, boolean loadNow) throws IOException {
        super(path, loadNow);
    }
}
