/**
 * A map point (x, y and the texture coordinate z). The renderer transforms it in place into view
 * and screen space.
 */
public final class VectorPoint {
    /**
     * After rendering, these hold view or screen values, not map ones.
     */
    public int x;
    public int y;
    public int z;
}
