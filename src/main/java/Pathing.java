/**
 * A combat stats block packed into three ints, the only ones the saves keep: x holds attack,
 * defense, agility and luck (a byte each, from the low byte up), y the maximum health and shield
 * and z the current health and shield (16 bits each, health low).
 */
public final class Pathing {
    /**
     * The primary and alternate attack of each of the 14 monster types, as indices into
     * ItemDefinition.definitions.
     */
    public static final byte[] weaponTable = {
        12, 12, 13, 12, 14, 13, 15, 14, 16, 15, 12, 17, 13, 16,
        14, 15, 15, 16, 16, 17, 13, 14, 17, 15, 16, 17, 17, 16};
    /**
     * The defender for non-creature targets; callers set its defense or agility first.
     */
    public static final Pathing dummyStats = new Pathing();
    /**
     * The defender for barriers.
     */
    public static final Pathing barrierStats = new Pathing();
    public int x;
    public int y;
    public int z;

    static {
        // This is set once at class load; dummyStats starts with every stat at 0.
        barrierStats.setDefense(2);
    }

    public final int getAttack() {
        return this.x & 255;
    }

    public final void setAttack(int v) {
        this.x = this.x & ~255 | v & 255;
    }

    public final int getDefense() {
        return this.x >> 8 & 255;
    }

    public final void setDefense(int v) {
        this.x = this.x & ~0xff00 | (v & 255) << 8;
    }

    public final int getAgility() {
        return this.x >> 16 & 255;
    }

    public final void setAgility(int v) {
        this.x = this.x & ~0xff0000 | (v & 255) << 16;
    }

    public final int getLuck() {
        // The unsigned shift leaves only the top byte, so no mask is needed. setLuck and the
        // shield accessors rely on the same shift.
        return this.x >>> 24;
    }

    public final void setLuck(int v) {
        this.x = this.x & 0xffffff | v << 24;
    }

    public final int getMaxHealth() {
        return this.y & 0xffff;
    }

    public final int getMaxShield() {
        return this.y >>> 16;
    }

    public final int getHealth() {
        return this.z & 0xffff;
    }

    public final void setHealth(int v) {
        this.z = this.z & ~0xffff | v & 0xffff;
    }

    public final int getShield() {
        return this.z >>> 16;
    }

    public final void setShield(int v) {
        this.z = this.z & 0xffff | v << 16;
    }

    /**
     * Sets every stat; health and shield start full.
     */
    public final void init(int maxHealth, int maxShield, int attack, int defense, int agility, int luck) {
        // Each value must fit its field, a byte here or 16 bits for health and shield, or it
        // spills into the next field.
        this.x = attack | defense << 8 | agility << 16 | luck << 24;
        this.y = maxHealth | maxShield << 16;
        // Current health and shield have the same layout as the maxima, so copying y fills both.
        this.z = this.y;
    }

    /**
     * The shield soaks up the first part; the second part and whatever the shield could not hold
     * come off health, which stops at 0.
     */
    public final void damage(int first, int second) {
        int shield = this.getShield();
        // Shield 5, first 8, second 3, health 20: rest is 3, the shield empties and health drops
        // to 14. With first 2, the shield keeps 3 and health drops to 17.
        int rest = first - shield;
        this.setShield(rest > 0 ? 0 : -rest);
        int health = this.getHealth() - second - (rest > 0 ? rest : 0);
        // The clamp matters because a negative value would wrap inside the 16-bit field.
        this.setHealth(health > 0 ? health : 0);
    }

    /**
     * Rolls 0..99 against the weapon's accuracy less the defender's agility and the falloff over
     * the squared distance: at or above it misses (0), below a quarter of the attacker's luck is a
     * critical (2), anything else hits (1).
     */
    public static final int rollHit(Pathing attacker, ItemDefinition weapon, Pathing defender, int distance) {
        // The sign bit is masked off so the remainder is 0..99 and never negative.
        int roll = (DoomRPG.random.nextInt() & 0x7fffffff) % 100;
        // The falloff is 16.16: a falloff of 0x8000 over distance 4 takes 2 off the chance.
        if (roll >= weapon.accuracy - defender.getAgility() - (distance * weapon.falloff >> 16)) {
            return 0;
        }
        // Luck 40 makes a critical of any hit rolled 0 to 9.
        if (roll < attacker.getLuck() >> 2) {
            return 2;
        }
        return 1;
    }

    /**
     * The first part rolls between the weapon's limits, adds a quarter of the attack and loses
     * the defense; the second is the weapon's fixed extra. Both are scaled by the 8.8 multiplier;
     * damage to the player also scales with the difficulty (1 half, 2 full, 3 one and a half).
     */
    public static final int[] rollDamage(Pathing attacker, ItemDefinition weapon, Pathing defender, int multiplier, int distance) {
        // damageMax must be at least damageMin, or the remainder divides by zero or a negative.
        int first = weapon.damageMin + (DoomRPG.random.nextInt() & 0x7fffffff) % (weapon.damageMax - weapon.damageMin + 1);
        // A multiplier of 256 is one. Roll 10 plus attack 12 / 4 gives 13, at 384 gives 19, and
        // less defense 4 gives 15.
        first = ((first + (attacker.getAttack() >> 2)) * multiplier >> 8) - defender.getDefense();
        int second = weapon.extra * multiplier >> 8;
        if (defender == PlayerStats.stats) {
            // Difficulty 3 turns 15 into 15 * 3 >> 1 = 22.
            first = first * ScreenView.difficulty >> 1;
            second = second * ScreenView.difficulty >> 1;
        }
        return new int[] {first > 0 ? first : 0, second};
    }
}
