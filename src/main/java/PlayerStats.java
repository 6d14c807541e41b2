/**
 * The player: combat stats, weapons and their ammunition, keys, money, the journal and the hit
 * feedback the status bar shows. The fields the saves keep are written by GameWorld.savePlayer.
 */
public final class PlayerStats {
    public static final Pathing stats = new Pathing();
    public static int weaponIndex;
    /**
     * The current weapon as a bit, 1 << weaponIndex; indexOfWeapon turns it back.
     */
    public static int weapon;
    public static int weaponSlot;
    public static int ammo;
    /**
     * Ammunition by ItemDefinition.slot, which the items cheat and script command 23 also use.
     */
    public static final byte[] weaponCounts = new byte[6];
    public static final byte[] weaponLimits = new byte[5];
    /**
     * Turns left of triple damage.
     */
    public static int boostLevel;
    public static int weaponShown = 1;
    public static int hasAmmo = 1;
    public static int keys;
    public static int collected;
    public static final int[] keyRequirements = new int[8];
    public static StringBuffer statusText = new StringBuffer();
    public static Object heldItem;
    public static Actor selectedEntity;
    public static Thing current;
    public static int pickupCount;
    public static int money;
    public static int musicTrack;
    public static int tintEnabled;
    public static int tintPrimary;
    public static int tintSecondary;
    public static long savedPlayTime;
    public static long startTime;
    public static int energy;
    public static int kills;
    public static int posX;
    public static int posY;
    public static int secrets;
    public static int items;
    public static int lives;
    public static boolean noClip;
    public static int shadingLevel;

    /**
     * A new player: full health, the pistol with 40 bullets and 4 rockets.
     */
    public static final void initStats() {
        stats.init(100, 50, 10, 4, 10, 12);
        // init fills the shield to its maximum of 50, so it is emptied here: a new player has room
        // for 50 but holds none.
        stats.setShield(0);
        for (int i = 0; i < weaponCounts.length; ++i) {
            weaponCounts[i] = 0;
        }
        weaponCounts[0] = 40;
        weaponCounts[2] = 4;
        selectWeapon(2);
        keys = 0;
        collected = 0;
        boostLevel = 0;
        money = 0;
        musicTrack = 0;
        statusText.setLength(0);
        startTime = System.currentTimeMillis();
        savedPlayTime = 0L;
    }

    private static void selectWeapon(int index) {
        weaponIndex = index;
        weapon = 1 << index;
    }

    /**
     * The next weapon after the current one that has ammunition; the fist always has.
     */
    public static final void nextWeapon() {
        int index = weaponIndex;
        do {
            // Index 0 ends the loop whatever its ammunition, so the search always stops. It needs
            // at least 12 definitions.
            index = (index + 1) % 12;
        } while (index != 0 && weaponCounts[ItemDefinition.definitions[index].slot] <= 0);
        selectWeapon(index);
    }

    /**
     * This is the position of the highest set bit: 8 gives 3, while 0, 1 or a negative value give
     * 0.
     */
    public static final int indexOfWeapon(int bit) {
        int index = 0;
        while (bit > 1) {
            bit >>>= 1;
            ++index;
        }
        return index;
    }

    /**
     * The player is hit: the damage flash, the hit face and the attacker's side (1 right, 3 left,
     * 2 any other) for the status bar. A null attacker gives no side.
     */
    public static final void takeHit(Actor attacker) {
        ScreenManager.lastHitTime = ScreenView.now;
        ScreenManager.flashEndTime = ScreenView.now + 1000;
        ScreenManager.damageFlashActive = 1;
        ScreenManager.pickupSlot = 0;
        if (attacker != null) {
            // The low 16 bits of thingRef count from 1, so 0 would index -1.
            Thing thing = OffscreenBuffer.things[(attacker.thingRef & 0xffff) - 1];
            int dx = thing.x - ScreenView.viewX;
            int dy = thing.y - ScreenView.viewY;
            // Sideways component against the facing: positive is to the right.
            int side = dx * OffscreenBuffer.sinTable[ScreenView.viewAngle & 255] + dy * OffscreenBuffer.sinTable[ScreenView.viewAngle + 64 & 255];
            // An attacker straight ahead or straight behind has side 0 and gives 2.
            ScreenManager.pickupSlot = side > 0 ? 1 : side < 0 ? 3 : 2;
            BattleRound.showIdleBar();
        }
    }

    public static final void applyDamage(int damage, int extra) {
        stats.damage(damage, extra);
    }

    /**
     * Script commands 21 and 22: 0 health (up to its maximum), 1 shield, 2 keys (bits added or
     * taken), 3 money, 4 to 9 ammunition slots 0 to 5, 10 turns of boost.
     */
    public static final void adjustStat(int stat, int delta) {
        if (stat == 0) {
            // The clamp to 0..max also keeps the value inside its 16-bit field.
            stats.setHealth(Math.min(stats.getMaxHealth(), Math.max(0, stats.getHealth() + delta)));
        } else if (stat == 1) {
            stats.setShield(Math.min(stats.getMaxShield(), Math.max(0, stats.getShield() + delta)));
        } else if (stat == 2) {
            // A positive delta adds key bits and a negative one clears them: -4 clears the bit of
            // value 4.
            keys = delta > 0 ? keys | delta : keys & ~-delta;
        } else if (stat == 3) {
            money = Math.max(0, money + delta);
        } else if (stat >= 4 && stat < 10) {
            // Stats 4 to 9 are slots 0 to 5. The clamp to 0..99 keeps the byte cast from wrapping.
            weaponCounts[stat - 4] = (byte) Math.min(99, Math.max(0, weaponCounts[stat - 4] + delta));
        } else if (stat == 10) {
            boostLevel = Math.max(0, boostLevel + delta);
        }
    }

    public static final boolean tryUse(int item, int count) {
        if (weaponCounts[item] < count) {
            return false;
        }
        weaponCounts[item] -= count;
        return true;
    }

    public static final void setItemCount(int item, int count) {
        weaponCounts[item] = (byte) count;
    }

    public static final void unlockAll() {
        // 15 sets the four lowest key bits.
        keys = 15;
    }

    public static final void lockAll() {
        keys = 0;
    }

    public static final void resetTurn() {
        if (boostLevel > 0) {
            --boostLevel;
        }
    }

    /**
     * Play time stops while the player is between levels.
     */
    public static final void setSuspended(boolean suspended) {
        if (suspended) {
            // Only a suspend adds the elapsed span. Resetting startTime on resume leaves the time
            // between levels uncounted, so while running the total is savedPlayTime plus now -
            // startTime.
            savedPlayTime += System.currentTimeMillis() - startTime;
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * The level's track; 0 is silence.
     */
    public static final void playMusic(int track) {
        // Track 5 is "/5.mid".
        MusicPlayer.playMusic(track == 0 ? null : "/" + track + ".mid", true);
    }
}
