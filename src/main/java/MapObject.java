/**
 * A wall segment. The renderer rewrites the endpoints of its scratch copy while drawing, so both
 * points are allocated here and never shared.
 */
public final class MapObject {
    public VectorPoint start;
    public VectorPoint end;
    /**
     * In the level's segs an index into wallTextureNumbers; the render copy holds the resolved
     * texture id.
     */
    public short texture;
    /**
     * renderSegment adds 0x80 to a drawn level seg unless it already has 0x20 or 0x80.
     */
    public int flags;

    public MapObject() {
        this.start = new VectorPoint();
        this.end = new VectorPoint();
    }
}
