/**
 * An entity of the 400-slot pool: its thing or segment (thingRef), its cell chain, its definition
 * and, for monsters, the node with its ring links and stats. Monsters wake when first drawn, then
 * act once a world turn: attack the player from a neighbouring cell, raise a corpse (type 1), or
 * take one cell toward the player, which think and step animate.
 */
public final class Actor {
    /**
     * Health, shield, attack, defense, agility and luck of the 14 monster types.
     */
    private static final byte[] monsterStats = {
        30, 0, 8, 2, 10, 8,
        40, 10, 10, 3, 15, 10,
        45, 0, 14, 4, 10, 10,
        60, 20, 14, 6, 5, 10,
        70, 0, 18, 5, 15, 12,
        80, 30, 18, 8, 10, 12,
        90, 0, 20, 8, 20, 14,
        100, 40, 22, 10, 10, 14,
        110, 0, 24, 10, 25, 16,
        120, 50, 26, 12, 15, 16,
        127, 0, 28, 12, 30, 18,
        127, 60, 30, 14, 20, 18,
        127, 80, 32, 16, 25, 20,
        127, 127, 36, 20, 30, 24};
    /**
     * The low 16 bits index things (or segs when 0x200000 is set) counting from 1, so 0 names
     * none; the higher bits are state flags.
     */
    public int thingRef;
    /**
     * A cell of the 32×32 grid as row × 32 + column, so column 5 of row 2 is 69.
     */
    public int cellIndex;
    public Actor nextInCell;
    public Actor prevInCell;
    public SpriteSheet def;
    /**
     * Null for actors that are not monsters; destroy uses that to choose between a corpse and a
     * release.
     */
    public ActorNode node;
    /**
     * The message bar shows text for the thing in PlayerStats.current unless state is 9.
     */
    public int state;
    public StringBuffer text;

    /**
     * Blanks a pool slot for the next rebuild; the pooled node and stats stay with the pools.
     */
    public static final void clearState(Actor actor) {
        // A thingRef of 0 also clears every flag, including the linked bit 0x4000000 that
        // relinkAll checks.
        actor.thingRef = 0;
        actor.cellIndex = 0;
        actor.nextInCell = null;
        actor.prevInCell = null;
        actor.def = null;
        actor.node = null;
    }

    /**
     * Links every actor marked as linked into the cell it records again.
     */
    public static final void relinkAll() {
        for (int i = 0; i < GameWorld.entityCount; ++i) {
            Actor actor = GameWorld.entities[i];
            if ((actor.thingRef & 0x4000000) != 0) {
                GameWorld.unlinkEntity(actor);
                // The recorded cellIndex splits back into column cellIndex % 32 and row cellIndex
                // / 32.
                GameWorld.linkEntity(actor, actor.cellIndex % 32, actor.cellIndex / 32);
            }
        }
    }

    /**
     * A monster gets the stats of its type, its animated position and may be harmed.
     */
    public final void reload() {
        if (this.def.kind == 1) {
            // Six stats per type, so variant must be 0 to 13; variant 2 reads entries 12 to 17,
            // giving health 45 and attack 14.
            int row = this.def.variant * 6;
            this.node.path.init(monsterStats[row], monsterStats[row + 1], monsterStats[row + 2],
                monsterStats[row + 3], monsterStats[row + 4], monsterStats[row + 5]);
            Thing thing = this.thing();
            this.node.x = thing.x;
            this.node.y = thing.y;
            // Bit 0x40000 goes with the loaded stats; destroy clears it again.
            this.thingRef |= 0x40000;
        }
    }

    private Thing thing() {
        // The stored index is 1-based, so low bits of 0 would read index -1 and throw.
        return OffscreenBuffer.things[(this.thingRef & 0xffff) - 1];
    }

    /**
     * A monster becomes a corpse that a revive can raise in the cell it leaves, unless the counter
     * effect has hidden its body; anything else is released as GameWorld.releaseEntity does.
     */
    public final void destroy() {
        if (this.node == null) {
            GameWorld.releaseEntity(this);
            return;
        }
        GameWorld.unlinkEntity(this);
        Thing thing = this.thing();
        // Clears the frame offset bits 9–12 and sets offset 2 (0x400); flag 0x1000000 makes
        // traverseBsp sort the body behind things at its spot and keeps drawThing from queueing
        // it.
        thing.flags = thing.flags & ~0x1e00 | 0x1000400;
        this.node.path.setHealth(0);
        this.thingRef = this.thingRef & ~0x40000 | ((thing.flags & 0x10000) == 0 ? 0x2000000 : 0);
        GameWorld.enqueueHead(this);
        ScreenView.refreshView();
    }

    public final void takeDamage(int first, int second) {
        this.node.path.damage(first, second);
    }

    public final int distanceSquaredTo(int x, int y) {
        int px;
        int py;
        // A segment actor is measured from its segment's midpoint, so start (0, 0) and end (64,
        // 32) give (32, 16).
        if ((this.thingRef & 0x200000) != 0) {
            MapObject seg = OffscreenBuffer.segs[(this.thingRef & 0xffff) - 1];
            px = seg.start.x + (seg.end.x - seg.start.x) / 2;
            py = seg.start.y + (seg.end.y - seg.start.y) / 2;
        } else {
            Thing thing = this.thing();
            px = thing.x;
            py = thing.y;
        }
        // Squared, so callers compare against squared limits.
        return (px - x) * (px - x) + (py - y) * (py - y);
    }

    /**
     * Decides this monster's action for the world turn. Only one monster a turn can claim the
     * round in GameWorld.pendingTarget; the others move or wait.
     */
    public final void act() {
        // Clears the round flags 0x800000 and 0x1000000 left from the last turn.
        this.thingRef &= ~0x1800000;
        // Cells are 64 units wide, so x 200 lies in column 3.
        int col = this.node.x >> 6;
        int row = this.node.y >> 6;
        // The view position stands for the player's cell.
        int dc = (ScreenView.viewX >> 6) - col;
        int dr = (ScreenView.viewY >> 6) - row;
        if (GameWorld.pendingTarget == null) {
            if (this.def.variant == 1) {
                for (int i = 0; i < GameWorld.entityCount; ++i) {
                    Actor corpse = GameWorld.entities[i];
                    // 8192 is 2 × 64², so a corpse up to one diagonal cell away from this node can
                    // be raised.
                    if (corpse.node != null && (corpse.thingRef & 0x2000000) != 0 && corpse.distanceSquaredTo(this.node.x, this.node.y) <= 8192) {
                        GameWorld.pendingTarget = this;
                        this.node.pendingAction = corpse;
                        this.thingRef |= 0x1010000;
                        return;
                    }
                }
            }
            // A sum of 1 means an orthogonal neighbour; a diagonal gives 2 and does not attack.
            if (dc * dc + dr * dr == 1) {
                GameWorld.pendingTarget = this;
                this.node.pendingAction = null;
                // Masking keeps 0 to 3 even for a negative nextInt, so one round in four also gets
                // 0x800000.
                this.thingRef |= (DoomRPG.random.nextInt() & 3) == 0 ? 0x810000 : 0x10000;
                return;
            }
        }
        // Next to the player or in its cell: the monster waits instead of stepping.
        if (dc * dc + dr * dr <= 1) {
            return;
        }
        // The longer axis is tried first, then the other one.
        int sc = dc > 0 ? 1 : dc < 0 ? -1 : 0;
        int sr = dr > 0 ? 1 : dr < 0 ? -1 : 0;
        // When dc² ≤ dr² the row step goes first; when the column axis is longer, a blocked column
        // step falls back to the row.
        if ((dc * dc > dr * dr || !this.moveTo(col, row + sr)) && (sc == 0 || !this.moveTo(col + sc, row))) {
            this.moveTo(col, row + sr);
        }
    }

    /**
     * Takes the cell when nothing blocks it (the player's cell does), and leaves the walk to think
     * or step.
     */
    private boolean moveTo(int col, int row) {
        // Cell coordinates become map units by << 6, the cell's corner.
        if (col < 0 || col > 31 || row < 0 || row > 31 || GameWorld.findEntityAt(col << 6, row << 6, 0xFF87) != null) {
            return false;
        }
        GameWorld.unlinkEntity(this);
        GameWorld.linkEntity(this, col, row);
        GameWorld.actionsPending = true;
        return true;
    }

    /**
     * One animation frame of the walk, moving the thing with the node. True while busy.
     */
    public final boolean think() {
        if (!this.step()) {
            return false;
        }
        Thing thing = this.thing();
        thing.x = this.node.x;
        thing.y = this.node.y;
        // Relinks the thing so it sits in the BSP leaf that holds its new position.
        OffscreenBuffer.linkThing(thing);
        ScreenView.refreshView();
        return true;
    }

    /**
     * Moves the node 16 units toward the centre of its cell; false, without moving, once there.
     */
    public final boolean step() {
        // The cell centre: cellIndex 69 gives (5 × 64 + 32, 2 × 64 + 32) = (352, 160).
        int dx = (this.cellIndex % 32) * 64 + 32 - this.node.x;
        int dy = (this.cellIndex / 32) * 64 + 32 - this.node.y;
        if (dx == 0 && dy == 0) {
            return false;
        }
        // Each axis moves at most 16, so crossing one 64-unit cell takes four frames.
        this.node.x += dx > 16 ? 16 : dx < -16 ? -16 : dx;
        this.node.y += dy > 16 ? 16 : dy < -16 ? -16 : dy;
        return true;
    }
}
