/**
 * A map object: position, sprite number, frame and state bits in flags, the actor made for it,
 * and its links in a BSP leaf and in the depth-sorted draw list.
 */
public final class Thing {
    public int x;
    public int y;
    /**
     * The low nine bits hold the sprite number (flags & 511).
     */
    public int flags;
    public int depth;
    public Actor actor;
    public BspNode node;
    public Thing nextInNode;
    public Thing nextSorted;
}
