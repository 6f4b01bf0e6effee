// Auto-repeat of a held key: it counts as pressed again every rate frames; count counts the frames.
public final class KeyRepeat {
    public static int rate = 7;
    public static int count;
}
