/**
 * A monster's share of the pools: its links in one of the two actor rings, its animated map
 * position, its combat stats and the actor its next round acts on (null for the player).
 */
public final class ActorNode {
    public Actor next;
    public Actor prev;
    /**
     * Null here means the round acts on the player; act sets it.
     */
    public Actor pendingAction;
    public int x;
    public int y;
    /**
     * reload fills it from Actor.monsterStats by monster type.
     */
    public Pathing path;

    /**
     * Takes the node out of every ring; enqueueHead treats a non-null next as ring membership.
     */
    public final void reset() {
        this.next = null;
        this.prev = null;
        this.pendingAction = null;
    }
}
