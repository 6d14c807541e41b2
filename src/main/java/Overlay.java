/**
 * One of the eight timed effect slots: a HUD thing showing an animated sprite. state bit 1 is in
 * use, 2 finished, 4 no explosion at the end.
 */
public final class Overlay {
    /**
     * Frames of each kind, kinds 1 to 5. The renderer loads three frames of each animated sprite.
     */
    public static final byte[] frameCounts = {3, 3, 1, 3, 3};
    /**
     * Milliseconds per frame of each kind.
     */
    public static final short[] frameDurations = {150, 120, 100, 120, 100};
    public byte frame;
    /**
     * Kinds run from 1 to 5, so the two tables above are read at kind - 1.
     */
    public int kind;
    public int state;
    public Thing thing;
    public long startTime;
}
