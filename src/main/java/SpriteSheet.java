/**
 * Entity definitions. Things find theirs by sprite number (plus 305 for wall-textured things),
 * segments by 305 plus their texture number; saves and code find them by kind and variant.
 */
public final class SpriteSheet {
    private static final SpriteSheet[] defs;
    /**
     * The index each definition is found under, or -1 when only byKey finds it.
     */
    private static final short[] indices;
    public byte kind;
    public byte variant;
    public String label;
    public int spriteId;

    static {
        // index, kind, variant, sprite number; the labels follow in the same order
        final short[] table = {
            -1, 9, 0, 0,
            -1, 8, 0, 0,
            -1, 14, 0, 0,
            -1, 15, 0, 216,
            314, 0, 1, 9,
            315, 0, 2, 10,
            30, 1, 0, 30,
            40, 1, 1, 40,
            60, 11, 0, 60,
            70, 12, 4, 70,
            101, 4, 25, 101,
            102, 4, 26, 102,
            110, 4, 27, 110};
        // One label per table row, in the same order; null leaves a row unnamed.
        final String[] labels = {
            null, ScreenIds.playerText, null, null, ScreenIds.doorName, ScreenIds.doorName, ScreenIds.gruntName,
            ScreenIds.shamanName, ScreenIds.keyName, ScreenIds.barrierName, ScreenIds.lampName, ScreenIds.pillarName, ScreenIds.plantName};
        // Four shorts a row, so 13 definitions.
        int count = table.length / 4;
        defs = new SpriteSheet[count];
        indices = new short[count];
        for (int i = 0; i < count; ++i) {
            SpriteSheet def = defs[i] = new SpriteSheet();
            indices[i] = table[i * 4];
            // Stored as bytes, and every kind and variant in the table fits.
            def.kind = (byte) table[i * 4 + 1];
            def.variant = (byte) table[i * 4 + 2];
            def.spriteId = table[i * 4 + 3];
            def.label = labels[i];
        }
    }

    /**
     * The first row with this index, or null when there is none.
     */
    public static final SpriteSheet byIndex(int index) {
        for (int i = 0; i < defs.length; ++i) {
            if (indices[i] == index) {
                return defs[i];
            }
        }
        return null;
    }

    /**
     * The first row matching both, or null when none does.
     */
    public static final SpriteSheet byKey(byte kind, byte variant) {
        for (int i = 0; i < defs.length; ++i) {
            if (defs[i].kind == kind && defs[i].variant == variant) {
                return defs[i];
            }
        }
        return null;
    }
}
