/**
 * A BSP node: its bounding box, the split in nodeInfo, the two children (or a leaf's first seg and
 * seg count) in children, and a leaf's linked things.
 */
public final class BspNode {
    public int left;
    public int top;
    public int right;
    public int bottom;
    /**
     * Bit 16 splits on x, bit 17 on y, neither marks a leaf; the low 16 bits hold the split
     * coordinate.
     */
    public int nodeInfo;
    /**
     * Low half: the child for coordinates above the split, or a leaf's first seg; high half: the
     * other child, or the seg count.
     */
    public int children;
    /**
     * Head of the leaf's list, chained through Thing.nextInNode.
     */
    public Thing things;
}
