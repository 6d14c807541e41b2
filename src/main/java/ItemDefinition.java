/**
 * Weapons and attacks: 0 to 11 are the player's weapons, 12 to 17 the monster attacks and 18 the
 * revive. slot is the ammunition counter in PlayerStats.weaponCounts (and the status bar icon row),
 * threshold the band width of the low ammunition warnings (0 none).
 */
public final class ItemDefinition {
    /**
     * Indexed by weapon or attack number, as the class comment lists them.
     */
    public static final ItemDefinition[] definitions = new ItemDefinition[19];
    public int slot;
    public int threshold;
    public int accuracy;
    public int falloff;
    public int damageMin;
    public int damageMax;
    public int extra;

    static {
        // slot, threshold, accuracy, falloff, damage min, max, extra
        final byte[] table = {
            0, 0, 90, 90, 4, 8, 0,
            4, 0, 95, 20, 2, 4, 0,
            0, 5, 85, 30, 6, 10, 0,
            1, 2, 80, 50, 10, 18, 0,
            0, 5, 70, 30, 5, 9, 0,
            3, 5, 85, 20, 12, 20, 2,
            3, 5, 75, 20, 6, 10, 1,
            2, 1, 90, 10, 20, 30, 5,
            3, 10, 95, 0, 40, 60, 20,
            5, 1, 70, 40, 8, 12, 0,
            5, 1, 70, 40, 8, 12, 0,
            5, 1, 70, 40, 8, 12, 0,
            0, 0, 70, 0, 3, 6, 0,
            0, 0, 65, 0, 5, 9, 0,
            0, 0, 60, 0, 6, 12, 2,
            0, 0, 75, 0, 8, 14, 0,
            0, 0, 55, 0, 12, 20, 4,
            0, 0, 50, 0, 16, 26, 6,
            0, 0, 100, 0, 0, 0, 0};
        // Row i starts at i × 7, so definition 8 reads bytes 56 to 62: slot 3, threshold 10,
        // accuracy 95, falloff 0, damage 40 to 60, extra 20. Table values are bytes and must stay
        // within -128 to 127.
        for (int i = 0; i < definitions.length; ++i) {
            ItemDefinition def = definitions[i] = new ItemDefinition();
            def.slot = table[i * 7];
            def.threshold = table[i * 7 + 1];
            def.accuracy = table[i * 7 + 2];
            def.falloff = table[i * 7 + 3];
            def.damageMin = table[i * 7 + 4];
            def.damageMax = table[i * 7 + 5];
            def.extra = table[i * 7 + 6];
        }
    }
}
