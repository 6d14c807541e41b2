/*
 * Holds one level's world state in static arrays and fields: a pool of 400 actors, a 32×32 grid of
 * per-cell actor chains, two circular actor rings and eight overlay slots, plus the record-store
 * format that saves and restores them. rebuildLevel fills the pool and grid from the loaded map's
 * things and segs, and traceLine, entityAt and findEntityAt query that grid. activateTile and
 * applyTileEffects scan a tile's packed key and hand each entry to runCommand, which changes the
 * camera, doors, things, textures and player stats. Turns run through runTurns, updateActions,
 * updateTurn and advanceFrame over the ring headed by activeTail. saveWorld and loadWorld, like
 * savePlayer and loadPlayer, write and read fields in the same order, so each pair must change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameWorld
{
    /**
     * Fixed pool created by initPools and reused across levels. rebuildLevel reserves entities[0]
     * as the blocker placed on solid tiles and entities[1] as the actor reported for the viewer's
     * own cell; only the first entityCount slots are saved or searched.
     */
    public static final Actor[] entities = new Actor[400];
    /**
     * Set before the pool is filled: 10 reserved slots (the two fixed actors plus eight overlay
     * actors) plus one per thing and seg that will get an actor. The counting rules must match the
     * filling pass in rebuildLevel, or saves would cover the wrong range.
     */
    public static int entityCount;
    /**
     * Head of a doubly linked chain for each map cell, indexed row*32+col, with 64 map units per
     * cell. linkEntity pushes at the head and unlinkEntity removes; a solid cell may instead have
     * entities[0] as its head.
     */
    public static final Actor[] cellGrid = new Actor[1024];
    /**
     * Filled by traceLine, at most 8 entries, with hitCount giving how many are valid for the last
     * trace.
     */
    public static final Actor[] hitBuffer = new Actor[8];
    public static int hitCount;
    /**
     * nodePool and vecPool are paired by index: the nth kind-1 actor built by rebuildLevel gets
     * nodePool[n] with vecPool[n] as its path, so a level holds at most 100 such actors; nodeCount
     * is the next unused pair.
     */
    public static final ActorNode[] nodePool = new ActorNode[100];
    public static final Pathing[] vecPool = new Pathing[100];
    public static int nodeCount;
    /**
     * Packed spawn: bits 0-4 column, 5-9 row, 10-17 facing; 0 means the level default.
     */
    public static int pendingSpawn;
    /**
     * While set, runTurns and updateTurn return at once.
     */
    public static boolean paused;
    /**
     * activeHead and activeTail head two separate circular rings threaded through ActorNode next
     * and prev. Bit 0x80000 of thingRef marks an actor on the activeTail ring: enqueueTail sets it
     * and enqueueHead clears it.
     */
    public static Actor activeHead;
    public static Actor activeTail;
    /**
     * Cleared at the start of runTurns; if an actor sets it, updateTurn or advanceFrame starts a
     * BattleRound with it and its node's pendingAction.
     */
    public static Actor pendingTarget;
    /**
     * Set by command 37 to the current frame time plus the command's argument.
     */
    public static long nextEventTime;
    /**
     * Inclusive index range of the seg actors in entities; toggleDoor and setDoorLocked scan only
     * this range.
     */
    public static int firstEntityIndex;
    public static int lastEntityIndex;
    /**
     * First of the eight overlay-slot actors that follow the thing actors; saveWorld and loadWorld
     * handle this index range separately.
     */
    public static int slotStart;
    public static int floorIndex;
    /**
     * While set, activateTile does nothing and returns false.
     */
    public static boolean inputLocked;
    /**
     * Cleared on every activateTile call and set again by the dialog commands 8, 26, 10 and 39.
     */
    public static boolean interactPending;
    public static StringBuffer pendingScript;
    /**
     * Packed key of the tile entry that opened the current dialog or wait; command 23 resets it to
     * 0 when an item check fails.
     */
    public static int interactSource;
    /**
     * A command sets stopScan to end applyTileEffects after the current entry. The loop then
     * stores the entry index in scanIndex and the mask in scanFlags, which correspond to that
     * method's startIndex and scanMask parameters.
     */
    public static boolean stopScan;
    public static int scanIndex;
    public static int scanFlags;
    /**
     * beginTurn sets worldReady and clears initDone. advanceFrame runs runTurns once while
     * initDone is false, updateTurn returns false while worldReady is false, and showEndMenu
     * clears worldReady.
     */
    public static boolean worldReady;
    public static boolean initDone;
    /**
     * updateActions runs only while this is set and afterwards stores whether any actor's think()
     * returned true.
     */
    public static boolean actionsPending;
    public static boolean loadPending;
    /**
     * Set by loadGame; startGame then skips initStats and the tile activation at the spawn point.
     */
    public static boolean restored;
    /**
     * The two direction masks last chosen by setDirection.
     */
    public static final int[] moveDelta = new int[2];
    /**
     * After rebuildLevel this holds free memory before the build minus free memory after it, so a
     * positive value is the memory the build used.
     */
    public static long freeMemoryBefore;
    /**
     * Eight overlay slots. State bit 1 marks a busy slot, bit 2 a finished effect and bit 4
     * suppresses the kind-1 explosion; slot i always uses hudSprites[i] as its thing.
     */
    public static final Overlay[] sounds = new Overlay[8];
    /**
     * Earliest time at which an overlay frame next changes, 0 when none is pending.
     */
    public static long nextSoundTime;
    /**
     * Written by command 2 and consumed by loadPendingMap: low byte is a text index naming the
     * map, bits 8-30 become pendingSpawn, and the top bit routes through a transition screen.
     */
    public static int pendingMap;
    /**
     * The actor last placed by pickNextTurn; saved by index and restored through entityByIndex.
     */
    public static Actor turnCursor;
    public static boolean aiActive = false;
    public static int turnDelay;
    /**
     * Both are reset to 300 by rebuildLevel and are written and read back by saveWorld and
     * loadWorld.
     */
    public static final int[] counters = new int[2];
    public static int turnCount;
    /**
     * Saved with the world; a restored value of 2 makes loadWorld call Actor.relinkAll.
     */
    public static int phase;
    public static boolean soundActive;
    public static boolean musicPending;
    public static boolean playMusic;
    /**
     * Set by command 27 as tile-centre coordinates plus a raw z; saveGame writes them with
     * spawnScript into the "Player" record.
     */
    public static int spawnX;
    public static int spawnY;
    public static int spawnZ;
    public static StringBuffer spawnScript;
    /**
     * Map path read by loadPlayer; loadGame passes it to loadMap and then clears it.
     */
    public static String savedName;
    public static int loadSlot;

    /**
     * Matches the name against the platform's list of record stores; a null list, meaning no
     * stores exist, gives false.
     */
    private static boolean hasRecordStore(String s)
    {
        String names[];
        if((names = RecordStore.listRecordStores()) != null)
        {
            for(int i = 0; i < names.length; i++)
                if(s.equals(names[i]))
                    return true;

        }
        return false;
    }

    /**
     * Each store holds a single record. The first save adds it, and later saves overwrite the first
     * enumerated record. The store is closed even when the write fails.
     */
    private static void writeRecord(String name, byte[] bs)
        throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            if(store.getNumRecords() == 0)
                store.addRecord(bs, 0, bs.length);
            else
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bs, 0, bs.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * Must run once before rebuildLevel, resetWorld or any sound call, since those dereference
     * every slot of these arrays without null checks.
     */
    public static final void initPools()
    {
        for(int i = 0; i < 400; i++)
            entities[i] = new Actor();

        for(int j = 0; j < 100; j++)
            nodePool[j] = new ActorNode();

        for(int k = 0; k < 100; k++)
            vecPool[k] = new Pathing();

        for(int l = 0; l < 8; l++)
            sounds[l] = new Overlay();

    }

    /**
     * If the actor heads its cell, the head moves to the next actor; otherwise the previous actor
     * is patched to skip it. Clearing bit 0x4000000 records that it is not on the grid, which
     * saveWorld stores and loadWorld reads to decide whether to relink.
     */
    public static final void unlinkEntity(Actor entity)
    {
        if(entity == cellGrid[entity.cellIndex])
            cellGrid[entity.cellIndex] = entity.nextInCell;
        else if(entity.prevInCell != null)
            entity.prevInCell.nextInCell = entity.nextInCell;
        if(entity.nextInCell != null)
            entity.nextInCell.prevInCell = entity.prevInCell;
        entity.nextInCell = null;
        entity.prevInCell = null;
        entity.thingRef &= 0xfbffffff;
    }

    /**
     * There is no bounds check, so col and row must be 0 to 31; for example col 5, row 2 gives
     * cell 69. The actor becomes the new head and bit 0x4000000 marks it as linked.
     */
    public static final void linkEntity(Actor entity, int col, int row)
    {
        short cell = (short)(row * 32 + col);
        Actor head = cellGrid[cell];
        entity.nextInCell = head;
        if(head != null)
            head.prevInCell = entity;
        entity.prevInCell = null;
        entity.cellIndex = cell;
        cellGrid[cell] = entity;
        entity.thingRef |= 0x4000000;
    }

    /**
     * The low 16 bits of thingRef are the map object index plus one, so 0 means there is no object
     * and the actor is only unlinked. A seg actor activates the tile at the seg's midpoint with
     * mask 256; a thing actor sets its thing's hide bit 0x10000.
     */
    public static final void releaseEntity(Actor entity)
    {
        if((entity.thingRef & 0xffff) != 0)
        {
            if((entity.thingRef & 0x200000) != 0)
            {
                MapObject seg;
                activateTile((seg = OffscreenBuffer.segs[(entity.thingRef & 0xffff) - 1]).start.x + (seg.end.x - seg.start.x) / 2, seg.start.y + (seg.end.y - seg.start.y) / 2, 256);
            } else
            {
                Thing thing = OffscreenBuffer.things[(entity.thingRef & 0xffff) - 1];
                thing.flags |= 0x10000;
            }
        }
        unlinkEntity(entity);
    }

    /**
     * Walks grid cells from the cell of (x1,y1) towards the cell of (x2,y2), with both ends
     * clamped to 0 to 31, and collects actors whose kind bit is set in flags into hitBuffer. For
     * example (100,100) to (300,100) gives columns 1 to 4 on row 1, so cells 33 to 36 are visited.
     */
    public static final void traceLine(int x1, int y1, int x2, int y2, Actor ignore, int flags)
    {
        int stepX = 0;
        int stepY = 0;
        int steps = 0;
        int sx = x1 >> 6;
        int sy = y1 >> 6;
        int ex = x2 >> 6;
        int ey = y2 >> 6;
        if(sx < 0)
            sx = 0;
        else
        if(sx >= 32)
            sx = 31;
        if(sy < 0)
            sy = 0;
        else
        if(sy >= 32)
            sy = 31;
        if(ex < 0)
            ex = 0;
        else
        if(ex >= 32)
            ex = 31;
        if(ey < 0)
            ey = 0;
        else
        if(ey >= 32)
            ey = 31;
        // steps is set from the x span and then overwritten by the y span when y changes too,
        // while cellStep combines both signs, so a trace that changes both axes moves diagonally.
        if(sx > ex)
        {
            stepX = -1;
            steps = (sx - ex) + 1;
        } else
        if(sx < ex)
        {
            stepX = 1;
            steps = (ex - sx) + 1;
        }
        if(sy > ey)
        {
            stepY = -1;
            steps = (sy - ey) + 1;
        } else
        if(sy < ey)
        {
            stepY = 1;
            steps = (ey - sy) + 1;
        }
        hitCount = 0;
        int cellStep = stepY * 32 + stepX;
        int viewCell = (ScreenView.viewY >> 6) * 32 + (ScreenView.viewX >> 6);
        int cell = sy * 32 + sx;
        // Stops when the span is used up or the buffer holds 8 hits.
        while(--steps >= 0 && hitCount < 8) 
        {
            Actor head;
            // A cell headed by the blocker entities[0] is recorded alone and ends the trace.
            if((head = cellGrid[cell]) == entities[0])
            {
                hitBuffer[hitCount++] = head;
                return;
            }
            // Bit 0x100 in flags makes the viewer's cell a hit, reported as entities[1], which
            // also ends the trace.
            if((flags & 0x100) != 0 && cell == viewCell)
            {
                hitBuffer[hitCount++] = entities[1];
                return;
            }
            for(; head != null && steps >= 0 && hitCount < hitBuffer.length; head = head.nextInCell)
            {
                byte kind = head.def.kind;
                if((flags & 1 << kind) == 0 || head == ignore)
                    continue;
                // A kind 14 or 15 actor counts only when its thing has bit 0x20000 and the segment
                // crosses the thing's y line (flags 0x180000) or x line (flags 0x600000). The
                // crossing sets steps to -1, which records this actor and then ends both the chain
                // loop and the cell loop.
                if(kind == 14 || kind == 15)
                {
                    Thing thing;
                    int thingFlags;
                    if(((thingFlags = (thing = OffscreenBuffer.things[(head.thingRef & 0xffff) - 1]).flags) & 0x20000) != 0)
                    {
                        int thingX = thing.x;
                        int thingY = thing.y;
                        if((thingFlags & 0x180000) != 0)
                        {
                            // True when y1 and y2 lie on opposite sides of thingY, for example
                            // y1=100, y2=300 and thingY=192.
                            if(y1 <= thingY && y2 > thingY || y1 >= thingY && y2 < thingY)
                                steps = -1;
                        } else
                        if((thingFlags & 0x600000) != 0 && (x1 <= thingX && x2 > thingX || x1 >= thingX && x2 < thingX))
                            steps = -1;
                    }
                    if(steps != -1)
                        continue;
                }
                hitBuffer[hitCount++] = head;
            }

            cell += cellStep;
        }
    }

    /**
     * Builds actors for the loaded map in a fixed order: a counting pass sets entityCount, then
     * the fill places entities[0] and [1], the thing actors, the eight overlay actors at
     * slotStart, the seg actors from firstEntityIndex to lastEntityIndex, and finally the
     * solid-tile blockers. saveWorld and loadWorld rely on this order to match actors to slots.
     */
    public static final void rebuildLevel()
    {
        aiActive = false;
        phase = 0;
        turnCount = 0;
        GameWorld.counters[1] = 300;
        counters[0] = 300;
        turnCursor = null;
        // Collecting garbage first makes the free-memory reading a baseline for the build's cost,
        // which is subtracted when the build ends.
        System.gc();
        freeMemoryBefore = DoomRPG.runtime.freeMemory();
        // 10 = the two fixed actors plus the eight overlay actors.
        entityCount = 10;
        nodeCount = 0;
        for(int i = 0; i < OffscreenBuffer.things.length; i++)
        {
            Thing thing;
            // Things with 0x1000000 are skipped here and skipped again in the fill pass, where the
            // bit is cleared, so both passes agree on the count.
            if(((thing = OffscreenBuffer.things[i]).flags & 0x1000000) == 0)
            {
                // Sprite id is the low 9 bits, offset by 305 when 0x40000 is set. Seg sprites use
                // the same 305 offset plus the seg texture.
                int spriteId = thing.flags & 0x1ff;
                if((thing.flags & 0x40000) != 0)
                    spriteId += 305;
                // A thing counts when it has a sprite or, without one, has 0x20000; in the fill
                // pass the latter receives the kind 14 or 15 def instead.
                if(SpriteSheet.byIndex(spriteId) != null || (thing.flags & 0x20000) != 0)
                    entityCount++;
            }
        }

        for(int j = 0; j < OffscreenBuffer.segs.length; j++)
        {
            MapObject seg = OffscreenBuffer.segs[j];
            if(SpriteSheet.byIndex(305 + seg.texture) != null)
                entityCount++;
            else
            if((seg.flags & 0x18) != 0)
                entityCount++;
        }

        int next = 0;
        // entities[0] takes def (9,0) and becomes the solid-tile blocker below; entities[1] takes
        // def (8,0).
        entities[0].def = SpriteSheet.byKey((byte)9, (byte)0);
        next++;
        entities[1].def = SpriteSheet.byKey((byte)8, (byte)0);
        next++;
        SpriteSheet sprite14 = SpriteSheet.byKey((byte)14, (byte)0);
        SpriteSheet sprite15 = SpriteSheet.byKey((byte)15, (byte)0);
        int batch = 0;
        for(int k = 0; k < OffscreenBuffer.things.length; k++)
        {
            Thing thing;
            if(((thing = OffscreenBuffer.things[k]).flags & 0x1000000) != 0)
            {
                thing.flags &= 0xfeffffff;
                continue;
            }
            // Every 40 things ScreenView.pollFrame runs so the rest of the program keeps being
            // serviced during a long build.
            if(++batch == 40)
            {
                ScreenView.pollFrame();
                batch = 0;
            }
            int spriteId = thing.flags & 0x1ff;
            if((thing.flags & 0x40000) != 0)
                spriteId += 305;
            SpriteSheet sprite;
            if((sprite = SpriteSheet.byIndex(spriteId)) == null && (thing.flags & 0x20000) == 0)
                continue;
            Actor actor;
            (actor = entities[next++]).thingRef = k + 1 & 0xffff;
            if(sprite != null)
            {
                actor.def = sprite;
                // Kind-1 actors take the next node and path pair. Bit 0x80000 is set first because
                // enqueueHead returns at once when it is clear; enqueueHead then clears it after
                // adding the actor to the activeHead ring.
                if(actor.def.kind == 1)
                {
                    actor.node = nodePool[nodeCount];
                    actor.node.path = vecPool[nodeCount];
                    actor.node.reset();
                    nodeCount++;
                    actor.thingRef |= 0x8_0000;
                    enqueueHead(actor);
                }
                actor.reload();
                thing.actor = actor;
            } else
            if(spriteId == 216)
                actor.def = sprite15;
            else
                actor.def = sprite14;
            int x = thing.x;
            int y = thing.y;
            // Only the first matching side flag applies: 0x200000 moves x back a full tile,
            // 0x100000 moves y back, 0x80000 moves y forward half a tile and 0x400000 moves x
            // forward. For example x=130 with 0x200000 gives 66, so column 1 instead of 2.
            if((thing.flags & 0x200000) != 0)
                x -= 64;
            else
            if((thing.flags & 0x100000) != 0)
                y -= 64;
            else
            if((thing.flags & 0x80000) != 0)
                y += 32;
            else
            if((thing.flags & 0x400000) != 0)
                x += 32;
            // Things with the hide bit 0x10000 still get an actor but stay off the grid.
            if((thing.flags & 0x10000) == 0)
                linkEntity(actor, x >> 6, y >> 6);
        }

        slotStart = next;
        // Each overlay actor points at an overlay sprite through overlaySpriteStart plus slot plus
        // one, and that sprite starts hidden. Its def is not set here, and saveWorld writes -1
        // when it is still null.
        for(int l = 0; l < 8; l++)
        {
            Actor actor;
            (actor = entities[next++]).thingRef = OffscreenBuffer.overlaySpriteStart + l + 1 & 0xffff;
            OffscreenBuffer.overlaySprites[l].flags |= 0x10000;
        }

        firstEntityIndex = next;
        for(int i1 = 0; i1 < OffscreenBuffer.segs.length; i1++)
        {
            MapObject seg = OffscreenBuffer.segs[i1];
            SpriteSheet sprite;
            // A seg with no sprite for 305 plus its texture still gets an actor when it has any of
            // flags 0x18, using the blocker's def.
            if((sprite = SpriteSheet.byIndex(305 + seg.texture)) == null && (seg.flags & 0x18) != 0)
                sprite = entities[0].def;
            if(sprite == null)
                continue;
            Actor actor;
            (actor = entities[next++]).def = sprite;
            // Bit 0x200000 marks a seg actor; the low 16 bits are the seg index plus one.
            actor.thingRef = i1 + 1 & 0xffff | 0x200000;
            actor.reload();
            int midX = seg.start.x + (seg.end.x - seg.start.x) / 2;
            int midY = seg.start.y + (seg.end.y - seg.start.y) / 2;
            // The midpoint moves one unit towards the side named by the flag so a seg on a cell
            // boundary links into the intended cell. For example a seg from (128,0) to (128,64)
            // has midX 128, column 2, but with 0x4000 it becomes 127, column 1.
            if((seg.flags & 0x800) != 0)
                midY--;
            else
            if((seg.flags & 0x2000) != 0)
                midX++;
            else
            if((seg.flags & 0x1000) != 0)
                midY++;
            else
            if((seg.flags & 0x4000) != 0)
                midX--;
            linkEntity(actor, midX >> 6, midY >> 6);
        }

        lastEntityIndex = next - 1;
        // Cells with tileFlags bit 1 get the blocker as their head unless a seg actor already
        // heads them; a thing chain at such a cell is replaced by the blocker.
        for(int j1 = 0; j1 < cellGrid.length; j1++)
            if((cellGrid[j1] == null || (cellGrid[j1].thingRef & 0x200000) == 0) && (OffscreenBuffer.tileFlags[j1] & 1) != 0)
                cellGrid[j1] = entities[0];

        freeMemoryBefore -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Drops references to the level's runtime objects and clears every pool actor's state through
     * Actor.clearState, keeping the pooled objects themselves.
     */
    public static final void resetWorld()
    {
        clearSounds();
        PlayerStats.heldItem = null;
        PlayerStats.selectedEntity = null;
        BattleRound.target = null;
        BattleRound.actor = null;
        for(int i = 0; i < ScreenView.overlays.length; i++)
            ScreenView.overlays[i] = null;

        ScreenView.overlayCount = 0;
        ScreenView.overlayHead = null;
        activeHead = null;
        activeTail = null;
        pendingTarget = null;
        turnCursor = null;
        interactSource = 0;
        pendingScript = null;
        for(int j = 0; j < 8; j++)
            hitBuffer[j] = null;

        for(int k = 0; k < 1024; k++)
            cellGrid[k] = null;

        int l = entities.length;
        for(int i1 = 0; i1 < l; i1++)
            Actor.clearState(entities[i1]);

    }

    /**
     * The key packs mode in bits 29-31, type in bits 25-28, entry count in bits 19-24 and first
     * entry in bits 10-18. Each entry is three ints in thingDefs: command, argument and a def word
     * holding flags and masks. Entries run from startIndex, each matching entry goes to
     * runCommand, and the result is true when any command returned true.
     */
    public static final boolean applyTileEffects(int key, int startIndex, int scanMask)
    {
        boolean changed = false;
        int type = (key & 0x1e000000) >> 25;
        int mode = (key & 0xe0000000) >> 29;
        int end = 3 * ((key & 0x1f80000) >> 19);
        int start = 3 * ((key & 0x7fc00) >> 10);
        // Mode bit 0 together with scan bit 0x400 disables this key entirely.
        if((mode & 1) != 0 && (scanMask & 0x400) != 0)
            return false;
        stopScan = false;
        int typeMask;
        // Type 0 selects entries with none of def bits 16-24; type n selects entries with def bit
        // 15+n, for example type 3 needs 0x40000.
        if(type == 0)
            typeMask = 0;
        else
        if(type == 1)
            typeMask = 65536;
        else
            typeMask = 65536 << type - 1;
        // Only the first key held, checked in the order 8, 4, 1, 2, adds its scan bit. For example
        // keys=5 gives 0x4000, because key 4 is tested before key 1.
        if((PlayerStats.keys & 8) != 0)
            scanMask |= 0x8000;
        else
        if((PlayerStats.keys & 4) != 0)
            scanMask |= 0x4000;
        else
        if((PlayerStats.keys & 1) != 0)
            scanMask |= 0x2000;
        else
        if((PlayerStats.keys & 2) != 0)
            scanMask |= 0x1000;
        int scanBits = scanMask & 0xf000;
        int defs[] = OffscreenBuffer.thingDefs;
        for(int i = startIndex * 3; i < end; i += 3)
        {
            int def = defs[start + i + 2];
            // An entry is skipped when it fails the type test, when its key bits 12-15 are nonzero
            // and differ from the single held-key bit, or when it shares no bit with scanMask.
            if((typeMask == 0 ? (def & 0x1ff0000) != 0 : (def & typeMask) == 0) || (def & 0xf000) != 0 && (def & 0xf000) != scanBits || (scanMask & def) == 0)
                continue;
            if(runCommand(key, defs[start + i], defs[start + i + 1], def, scanMask))
            {
                changed = true;
                // Def bit 0x200 makes a successful entry one-shot: a def of 0 can never pass the
                // mask test again, and saveWorld records which defs are 0.
                if((def & 0x200) != 0)
                    defs[start + i + 2] = 0;
            }
            // A command asked to pause, so the position is kept and the scan ends after this
            // entry.
            if(stopScan)
            {
                scanIndex = i / 3;
                scanFlags = scanMask;
                stopScan = false;
                return changed;
            }
        }

        return changed;
    }

    /**
     * Destroys kind 10 and 11 actors in the cell, or every actor when all is set. next is read
     * before destroy() so the walk does not depend on the destroyed actor's links.
     */
    public static final boolean clearEntitiesAt(int x, int y, boolean all)
    {
        boolean cleared = false;
        Actor next;
        for(Actor entity = entityAt(x, y); entity != null; entity = next)
        {
            next = entity.nextInCell;
            if(all || entity.def.kind == 11 || entity.def.kind == 10)
            {
                entity.destroy();
                cleared = true;
            }
        }

        return cleared;
    }

    /**
     * Returns true only when the tile is on the map, has tileFlags bit 8, has a texture key, and
     * at least one of its entries ran with a true result. interactPending is cleared before any
     * test.
     */
    public static final boolean activateTile(int x, int y, int scanMask)
    {
        if(inputLocked)
            return false;
        interactPending = false;
        int tileX = x >> 6;
        int tileY = y >> 6;
        if(tileX < 0 || tileX >= 32 || tileY < 0 || tileY >= 32)
            return false;
        int cell = tileY * 32 + tileX;
        int key;
        if((OffscreenBuffer.tileFlags[cell] & 8) != 0 && (key = OffscreenBuffer.findTextureKey(cell)) != -1 && applyTileEffects(OffscreenBuffer.textureKeys[key], 0, scanMask))
            return true;
        else
            return false;
    }

    /**
     * For example pendingMap 0x00012305 gives map text 5 and pendingSpawn 0x123, which is column
     * 3, row 9, facing 0. With the top bit set the player is suspended and a transition screen
     * opens, screen 12 for "/endgame.bsp" and 11 otherwise; without it the map loads immediately.
     */
    public static final void loadPendingMap()
    {
        if(pendingMap == 0)
            return;
        int mapIndex = pendingMap & 0xff;
        pendingSpawn = (pendingMap & 0x7fffffff) >> 8;
        if((pendingMap & 0x80000000) != 0)
        {
            PlayerStats.setSuspended(true);
            TransitionScreen.nextMapPath = OffscreenBuffer.textStrings[mapIndex];
            if(OffscreenBuffer.textStrings[mapIndex].toString().compareTo("/endgame.bsp") == 0)
                ItemListScreen.setScreen(12);
            else
                ItemListScreen.setScreen(11);
        } else
        {
            PlayerStats.setSuspended(false);
            ScreenView.loadMap(OffscreenBuffer.textStrings[mapIndex].toString());
        }
        pendingMap = 0;
    }

    /**
     * Runs one tile-entry command; each arg packs small fields in its bytes. The result is true
     * except when toggleDoor refuses or command 41 finds the key already held, and unknown
     * commands also return true. Commands that open dialogs or wait set stopScan, so
     * applyTileEffects halts after them.
     */
    public static final boolean runCommand(int source, int command, int arg, int extra, int mask)
    {
        boolean result = true;
        switch(command)
        {
        case 1:
            // Teleport target is the centre of the tile: column 3 gives 64*3+32 = 224. Bits 16-23
            // set both facing fields.
            ScreenView.viewX = 64 * (arg & 0xff) + 32;
            ScreenView.viewY = 64 * (arg >> 8 & 0xff) + 32;
            ScreenView.viewAngle = ScreenView.cameraAngle = arg >> 16 & 0xff;
            // The camera is placed behind the view point by the direction vector with its low 16
            // bits dropped, dirY entering with the opposite sign.
            ScreenView.cameraX = ScreenView.viewX - (ScreenView.dirX >> 16);
            ScreenView.cameraY = ScreenView.viewY - (-ScreenView.dirY >> 16);
            ScreenView.refreshView();
            // Passing -1 for the start point sets every direction bit in moveDelta.
            setDirection(-1, -1, -1, -1);
            break;

        case 2:
            pendingMap = arg;
            break;

        case 3:
        {
            // Unlike the teleport, this uses the tile's corner, which still falls in the same
            // tile, and activates it with mask 256.
            int tileX = 64 * (arg & 0xff);
            int tileY = 64 * (arg >> 8 & 0xff);
            activateTile(tileX, tileY, 256);
            break;
        }

        case 4:
            ScreenManager.addDefaultMessage(OffscreenBuffer.textStrings[arg].toString());
            break;

        case 5:
            ScreenManager.addDefaultMessage(ScreenIds.msgHurt);
            PlayerStats.takeHit(null);
            PlayerStats.applyDamage(arg, 0);
            break;

        case 6:
        case 15:
        case 16:
        case 17:
            if(!toggleDoor(command, arg, mask))
                result = false;
            break;

        case 7:
        {
            Thing thing;
            (thing = OffscreenBuffer.things[arg & 0xffff]).flags = thing.flags & ~0x1_1e00 | (arg >> 16 & 0xff) << 9;
            if(thing.actor != null)
            {
                Actor blocker;
                // Up to two actors of kind 1 or 12 on the thing's tile are destroyed before the
                // thing's actor is linked there.
                if((blocker = findEntityAt(thing.x, thing.y, 4098)) != null)
                    blocker.destroy();
                Actor nextBlocker;
                if((nextBlocker = findEntityAt(thing.x, thing.y, 4098)) != null)
                    nextBlocker.destroy();
                linkEntity(thing.actor, thing.x >> 6, thing.y >> 6);
            }
            break;
        }
        case 8:
        case 26:
        {
            // Command 8 passes true to openDialog and command 26 false; both record the source and
            // pause the scan.
            ScreenView.openDialog(OffscreenBuffer.textStrings[arg], command == 8);
            stopScan = true;
            interactSource = source;
            interactPending = true;
            break;
        }
        case 9:
            markKnown();
            break;

        case 10:
        {
            // The script text is kept in pendingScript while a separate text is shown in the
            // script dialog.
            int scriptIndex = arg & 0xff;
            int textIndex = arg >> 8 & 0xff;
            pendingScript = OffscreenBuffer.textStrings[scriptIndex];
            interactSource = source;
            ScreenView.openScriptDialog(OffscreenBuffer.textStrings[textIndex]);
            stopScan = true;
            interactPending = true;
            break;
        }
        case 11:
        case 19:
        case 20:
        {
            int textureIndex;
            int col = arg & 0xff;
            int row = arg >> 8 & 0xff;
            if((textureIndex = OffscreenBuffer.findTextureKey(col + row * 32)) != -1)
            {
                int key = OffscreenBuffer.textureKeys[textureIndex];
                int type = (key & 0x1e000000) >> 25;
                // Command 11 sets the type from bits 16-23, command 19 raises it to at most 9 and
                // command 20 lowers it to at least 0. The type decides which entries of that
                // tile's key applyTileEffects runs.
                if(command == 11)
                    type = (byte)(arg >> 16 & 0xff);
                else
                if(command == 19)
                {
                    if(type < 9)
                        type++;
                } else
                if(command == 20 && type > 0)
                    type--;
                OffscreenBuffer.textureKeys[textureIndex] = key & 0xe1ffffff | type << 25;
            }
            break;
        }
        case 12:
            setDoorLocked(arg, true, false);
            break;

        case 13:
            setDoorLocked(arg, false, false);
            break;

        case 14:
            // Toggles the lock: a locked seg (0x400) is unlocked and an unlocked one locked.
            if((OffscreenBuffer.segs[arg].flags & 0x400) != 0)
                setDoorLocked(arg, false, false);
            else
                setDoorLocked(arg, true, false);
            break;

        case 18:
        {
            int cellX = (arg & 0xff) << 6;
            int cellY = (arg >> 8 & 0xff) << 6;
            Actor next;
            // next is read before unlinkEntity clears the links, so every qualifying actor in the
            // cell is hidden and unlinked, unlike command 34.
            for(Actor entity = entityAt(cellX, cellY); entity != null; entity = next)
            {
                next = entity.nextInCell;
                if((entity.thingRef & 0x200000) == 0 && entity.def.kind != 1)
                {
                    Thing thing = OffscreenBuffer.things[(entity.thingRef & 0xffff) - 1];
                    thing.flags |= 0x10000;
                    unlinkEntity(entity);
                }
            }
            break;
        }
        case 21:
        case 22:
        {
            int stat = arg & 0xff;
            int amount = arg >> 8 & 0xff;
            // Command 21 adds the amount to the stat and command 22 subtracts it.
            PlayerStats.adjustStat(stat, command != 21 ? -amount : amount);
            break;
        }

        case 23:
        {
            int item = arg & 0xff;
            int count = arg >> 8 & 0xff;
            int textIndex = arg >> 16;
            // Only a failed use stops the scan and clears the source; the failure text is shown
            // only when it is not empty. A successful use lets later entries run.
            if(!PlayerStats.tryUse(item, count))
            {
                stopScan = true;
                interactSource = 0;
                if(OffscreenBuffer.textStrings[textIndex].length() > 0)
                    ScreenView.openDialog(OffscreenBuffer.textStrings[textIndex], false);
            }
            break;
        }
        case 24:
        {
            StringBuffer buffer;
            // An empty text clears the pending message instead of setting it.
            if((buffer = OffscreenBuffer.textStrings[arg]).length() != 0)
            {
                ScreenManager.pendingMessage = buffer;
                break;
            }
            ScreenManager.pendingMessage = null;
            break;
        }
        case 25:
        {
            int effect = arg >> 16 & 0xff;
            // Tile centres, for example column 2 gives 2*64+32 = 160.
            int x = (arg & 0xff) * 64 + 32;
            int y = (arg >> 8 & 0xff) * 64 + 32;
            playSoundEffect(effect, x, y);
            break;
        }
        case 27:
        {
            int scriptIndex = arg & 0xff;
            int packed = arg >> 8;
            // arg packs script index, column, row and z in successive bytes; column and row become
            // tile centres, so column 2 gives 160.
            spawnX = packed & 0xff;
            spawnX = 32 + (spawnX << 6);
            spawnY = packed >> 8 & 0xff;
            spawnY = 32 + (spawnY << 6);
            spawnZ = packed >> 16 & 0xff;
            spawnScript = OffscreenBuffer.textStrings[scriptIndex];
            break;
        }
        case 28:
            ScreenView.forceRefresh = true;
            break;

        case 29:
        {
            // Three 12-bit fields: first in the low bits, third in the middle and second in the
            // top bits, passed to playTone in that order.
            int first = arg & 0xfff;
            int upper = arg >> 12;
            int third = upper & 0xfff;
            int second = upper >> 12;
            ScreenView.playTone(first, second, third);
            break;
        }
        case 30:
            // With tint on, the raw colour is stored and the drawn colour is averaged with full
            // red. Masking with 0xfefefe drops each channel's low bit so the shift cannot carry
            // into the next channel: 0x804020 gives 0xFFBF2010.
            if(PlayerStats.tintEnabled != 0)
            {
                PlayerStats.tintPrimary = arg;
                arg = (arg & 0xfefefe) + 0xfe0000 >> 1 | 0xff00_0000;
            }
            for(int i = 0; i < OffscreenBuffer.screenWidth; i++)
                OffscreenBuffer.ceilingColors[i] = arg;

            break;

        case 31:
            // Same blend as the ceiling command, stored in the secondary tint and applied to every
            // floor column.
            if(PlayerStats.tintEnabled != 0)
            {
                PlayerStats.tintSecondary = arg;
                arg = (arg & 0xfefefe) + 0xfe0000 >> 1 | 0xff00_0000;
            }
            for(int i = 0; i < OffscreenBuffer.screenWidth; i++)
                OffscreenBuffer.floorColors[i] = arg;

            break;

        case 32:
            if(arg != 0)
                PlayerStats.unlockAll();
            else
                PlayerStats.lockAll();
            break;

        case 33:
            ItemListScreen.reserved = arg;
            ItemListScreen.setScreen(35);
            break;

        case 34:
        {
            // arg packs column in bits 0-4, row in bits 5-9, frame in bits 10-12 and sprite id
            // above them; the frame and sprite id replace the thing's low 13 flag bits.
            int col = arg & 0x1f;
            int rest = arg >> 5;
            int row = rest & 0x1f;
            int bits = rest >> 5;
            byte frame = (byte)(bits & 7);
            int spriteId = bits >> 3;
            // the unlink clears nextInCell, so the walk stops after the first changed entity
            for(Actor entity = entityAt(col << 6, row << 6); entity != null; entity = entity.nextInCell)
            {
                if((entity.thingRef & 0x200000) == 0 && entity.def.kind != 1)
                {
                    Thing thing;
                    (thing = OffscreenBuffer.things[(entity.thingRef & 0xffff) - 1]).flags = thing.flags & ~0x1fff | spriteId | frame << 9;
                    unlinkEntity(entity);
                }
            }
            break;
        }
        case 35:
        {
            // The low three bytes form an opaque RGB colour, bits 24-28 choose one of four
            // displays and the bits above them give the strength; the view then enters state 13.
            int red = arg & 0xff;
            int green = arg >> 8 & 0xff;
            int blue = arg >> 16 & 0xff;
            int effect = arg >> 24 & 0x1f;
            int strength = arg >> 29;
            int color = 0xff00_0000 | red << 16 | green << 8 | blue;
            if(effect == 0)
            {
                BattleRound.countered = false;
                BattleRound.showHit(strength, color, 30);
            } else
            if(effect == 1)
                BattleRound.showFlashBar(strength, color);
            else
            if(effect == 2)
                BattleRound.showEnemyBar(color);
            else
            if(effect == 3)
                BattleRound.showCursor(color);
            ScreenView.setState(13);
            break;
        }
        case 36:
            ScreenView.refreshView();
            // The view is refreshed, a repaint is requested and the view is reset.
            ScreenView.repaintPending = true;
            ScreenView.resetView();
            break;

        case 37:
            // Pauses the scan and records the source until the frame time reaches now plus arg.
            stopScan = true;
            interactSource = source;
            nextEventTime = ScreenView.now + arg;
            break;

        case 38:
        {
            // Turns AI on with an initial delay of 0 to 2 and marks at most two kind-12 variant-4
            // actors with 0x40000, the bit damageAt requires before an actor can be hurt.
            aiActive = true;
            turnCursor = null;
            turnDelay = (DoomRPG.random.nextInt() & 0xff) % 3;
            int count = entityCount;
            int found = 0;
            for(int i = 0; i < count; i++)
            {
                Actor actor;
                if((actor = entities[i]).def != null && actor.def.kind == 12 && actor.def.variant == 4)
                {
                    actor.thingRef |= 0x4_0000;
                    if(++found == 2)
                        break;
                }
            }

            break;
        }
        case 39:
        {
            // Scans collected bits from index first-1 upwards; the dialog shows only when none
            // from there to the end of keyRequirements is set. For example first=1 checks every
            // bit.
            int first = (arg & ~0xffff) >> 16;
            int k;
            for(k = first - 1; k < PlayerStats.keyRequirements.length && (PlayerStats.collected & 1 << k) == 0; k++);
            if(k == PlayerStats.keyRequirements.length)
            {
                ScreenView.openDialog(OffscreenBuffer.textStrings[arg & 0xffff], false);
                stopScan = true;
                interactSource = source;
                interactPending = true;
            }
            break;
        }
        case 40:
        {
            // The two inserts at index 0 leave the text, then "||", then the old status.
            PlayerStats.statusText.insert(0, "||");
            PlayerStats.statusText.insert(0, (Object)OffscreenBuffer.textStrings[arg]);
            break;
        }
        case 41:
            // The message for a missing key is shown and the scan stops; a held key or any other
            // arg returns false with no message.
            if(arg == 0 && (PlayerStats.keys & 1) == 0)
                ScreenManager.addDefaultMessage(ScreenIds.msgRedKey);
            else
            if(arg == 1 && (PlayerStats.keys & 2) == 0)
                ScreenManager.addDefaultMessage(ScreenIds.msgBlueKey);
            else
            if(arg == 2 && (PlayerStats.keys & 4) == 0)
                ScreenManager.addDefaultMessage(ScreenIds.msgYellowKey);
            else
            if(arg == 3 && (PlayerStats.keys & 8) == 0)
                ScreenManager.addDefaultMessage(ScreenIds.msgGreenKey);
            else
                return false;
            stopScan = true;
            break;
        }
        return result;
    }

    /**
     * Returns the head of the cell's chain, which can be the blocker entities[0], or null when the
     * point is off the 32×32 grid.
     */
    public static final Actor entityAt(int x, int y)
    {
        int col = x >> 6;
        int row = y >> 6;
        if(col >= 0 && col < 32 && row >= 0 && row < 32)
            return cellGrid[row * 32 + col];
        else
            return null;
    }

    /**
     * Returns the first actor in the cell whose kind bit (1 << kind) is set in flags, or
     * entities[1] when flags has 0x100 and the point is in the viewer's cell. For example flags
     * 4098 matches kinds 1 and 12.
     */
    public static final Actor findEntityAt(int x, int y, int flags)
    {
        if((flags & 0x100) != 0 && x >> 6 == ScreenView.viewX >> 6 && y >> 6 == ScreenView.viewY >> 6)
            return entities[1];
        for(Actor actor = entityAt(x, y); actor != null; actor = actor.nextInCell)
            if((flags & 1 << actor.def.kind) != 0)
                return actor;

        return null;
    }

    /**
     * Moves an actor from the activeHead ring to the activeTail ring, inserting it just before
     * activeTail so a walk from activeTail reaches it last. An actor already marked by 0x80000 is
     * left alone; one alone in the head ring empties that ring.
     */
    public static final void enqueueTail(Actor actor)
    {
        ActorNode node = actor.node;
        if((actor.thingRef & 0x8_0000) != 0)
            return;
        if(node.next != null)
            if(actor == activeHead && node.next == activeHead)
            {
                activeHead = null;
            } else
            {
                if(actor == activeHead)
                    activeHead = node.next;
                node.next.node.prev = node.prev;
                node.prev.node.next = node.next;
            }
        if(activeTail == null)
        {
            node.next = actor;
            node.prev = actor;
            activeTail = actor;
        } else
        {
            node.prev = activeTail.node.prev;
            node.next = activeTail;
            activeTail.node.prev.node.next = actor;
            activeTail.node.prev = actor;
        }
        actor.thingRef |= 0x8_0000;
    }

    /**
     * Mirror of enqueueTail: moves an actor marked by 0x80000 out of the activeTail ring into the
     * activeHead ring, inserting it before activeHead, and clears the mark.
     */
    public static final void enqueueHead(Actor actor)
    {
        ActorNode node = actor.node;
        if((actor.thingRef & 0x8_0000) == 0)
            return;
        if(node.next != null)
            if(actor == activeTail && node.next == activeTail)
            {
                activeTail = null;
            } else
            {
                if(actor == activeTail)
                    activeTail = node.next;
                node.next.node.prev = node.prev;
                node.prev.node.next = node.next;
            }
        if(activeHead == null)
        {
            node.next = actor;
            node.prev = actor;
            activeHead = actor;
        } else
        {
            node.prev = activeHead.node.prev;
            node.next = activeHead;
            activeHead.node.prev.node.next = actor;
            activeHead.node.prev = actor;
        }
        actor.thingRef &= ~0x8_0000;
    }

    /**
     * Picks a random actor from the activeHead ring that still has health left and is not hidden,
     * then places it on row 15 (y=992). AI turns off once no candidate remains.
     */
    public static final void pickNextTurn()
    {
        if(!aiActive)
            return;
        // No new pick while the last placed actor still has health left.
        if(turnCursor != null && turnCursor.node.path.getHealth() > 0)
            return;
        // The countdown is re-armed at the end of each pick to 1 to 4 calls.
        if(turnDelay-- > 0)
            return;
        int chosen = 0;
        turnCursor = activeHead;
        if(turnCursor != null)
        {
            int candidates = 0;
            do
            {
                Thing thing = OffscreenBuffer.things[(turnCursor.thingRef & 0xffff) - 1];
                if(turnCursor.node.path.getHealth() > 0 && (thing.flags & 0x10000) == 0)
                    candidates++;
                turnCursor = turnCursor.node.next;
            } while(turnCursor != activeHead);
            if(candidates == 0)
            {
                aiActive = false;
                return;
            }
            int pick = (DoomRPG.random.nextInt() & 0xfff) % candidates;
            turnCursor = activeHead;
            Thing thing;
            do
            {
                thing = OffscreenBuffer.things[(turnCursor.thingRef & 0xffff) - 1];
                if(turnCursor.node.path.getHealth() > 0 && (thing.flags & 0x10000) == 0 && pick-- == 0)
                {
                    chosen = 1;
                    break;
                }
                turnCursor = turnCursor.node.next;
            } while(turnCursor != activeHead);
            // Row 15 is tried at column 16 (x 1056), then 15 (x 992), then 17 (x 1120); when all
            // three are occupied by matching kinds nothing is placed, but the delay is still
            // reset.
            int tileX = 1056;
            if(findEntityAt(1056, 992, 65415) != null)
            {
                tileX -= 64;
                if(findEntityAt(992, 992, 65415) != null)
                {
                    tileX = 1120;
                    if(findEntityAt(1120, 992, 65415) != null)
                        chosen = 0;
                }
            }
            if(chosen != 0)
            {
                // The actor leaves its old cell, its node and thing take the new position, and the
                // thing is shown and linked before the actor joins the grid.
                unlinkEntity(turnCursor);
                turnCursor.node.x = tileX;
                turnCursor.node.y = 992;
                thing.x = turnCursor.node.x;
                thing.y = turnCursor.node.y;
                thing.flags &= ~0x1_0000;
                OffscreenBuffer.linkThing(thing);
                linkEntity(turnCursor, tileX >> 6, 15);
                playSoundEffect(2, tileX, 992);
                ScreenView.refreshView();
                Dialog.create(ScreenIds.msgAppears).arg(turnCursor.def.label.toString()).writeTo(ScreenManager.nextMessageBuffer());
                ScreenManager.commitDefaultMessage();
            }
            turnDelay = 1 + (DoomRPG.random.nextInt() & 0xff) % 4;
            return;
        }
    }

    /**
     * The chosen actor for this turn is placed first; then each actor on the activeTail ring acts,
     * starting at activeTail. next is taken before act() runs, and the walk ends once that saved
     * next is activeTail again.
     */
    public static final void runTurns()
    {
        if(paused)
            return;
        pickNextTurn();
        pendingTarget = null;
        if(activeTail != null)
        {
            Actor tail = activeTail;
            Actor next;
            do
            {
                next = tail.node.next;
                tail.act();
                tail = next;
            } while(next != activeTail);
        }
    }

    /**
     * Calls think() on every actor of the activeTail ring and clears actionsPending once none
     * returns true, which lets advanceFrame finish the turn.
     */
    public static final void updateActions()
    {
        boolean any = false;
        if(!actionsPending)
            return;
        if(activeTail != null)
        {
            Actor tail = activeTail;
            do
            {
                if(tail.think())
                    any = true;
            } while((tail = tail.node.next) != activeTail);
        }
        actionsPending = any;
    }

    /**
     * Places the viewer at the centre of the spawn tile, taken from pendingSpawn or the map's
     * defaults. For example pendingSpawn 0x123 gives column 3 and row 9, so viewX 224 and viewY
     * 608. Only a fresh start initialises stats and activates the spawn tile.
     */
    public static final void startGame()
    {
        int tileX;
        int tileY;
        int angle;
        if(pendingSpawn == 0)
        {
            // With no pending spawn, OffscreenBuffer.spawnCell is read as a cell index: 100 gives
            // column 4, row 3.
            int index = OffscreenBuffer.spawnCell;
            tileX = index % 32;
            tileY = index / 32;
            angle = OffscreenBuffer.spawnAngle;
        } else
        {
            tileX = pendingSpawn & 0x1f;
            tileY = pendingSpawn >> 5 & 0x1f;
            angle = pendingSpawn >> 10 & 0xff;
            pendingSpawn = 0;
        }
        ScreenView.viewX = tileX * 64 + 32;
        ScreenView.cameraX = ScreenView.viewX;
        ScreenView.viewY = tileY * 64 + 32;
        ScreenView.cameraY = ScreenView.viewY;
        ScreenView.viewAngle = angle;
        ScreenView.cameraAngle = angle;
        OffscreenBuffer.cameraHeight = 4;
        ScreenView.resetView();
        if(!restored)
        {
            PlayerStats.initStats();
            // The mask combines bits 0x40f with the bit for the current facing.
            activateTile(ScreenView.cameraX, ScreenView.cameraY, 0x40f | ScreenView.facingBit());
        }
    }

    /**
     * Chooses moveDelta from the first differing axis, x before y: increasing x gives 32 and 8,
     * decreasing x 128 and 2, decreasing y 16 and 4, increasing y 64 and 1. A start of (-1,-1)
     * gives all four bits, 240 and 15, and equal points give 0 and 0.
     */
    public static final void setDirection(int fromX, int fromY, int toX, int toY)
    {
        int dirA = 0;
        int dirB = 0;
        if(fromX == -1 && fromY == -1)
        {
            dirA = 240;
            dirB = 15;
        } else
        if(fromX < toX)
        {
            dirA = 32;
            dirB = 8;
        } else
        if(fromX > toX)
        {
            dirA = 128;
            dirB = 2;
        } else
        if(fromY > toY)
        {
            dirA = 16;
            dirB = 4;
        } else
        if(fromY < toY)
        {
            dirA = 64;
            dirB = 1;
        }
        moveDelta[0] = dirA;
        moveDelta[1] = dirB;
    }

    /**
     * Sets 0x80 on segs without 0x20, 0x10000000 on all things and bit 0x10 on tiles with bit 4.
     * These three bits are the ones saveWorld stores as boolean lists.
     */
    public static final void markKnown()
    {
        int segCount = OffscreenBuffer.segs.length;
        for(int i = 0; i < segCount; i++)
            if((OffscreenBuffer.segs[i].flags & 0x20) == 0)
                OffscreenBuffer.segs[i].flags |= 0x80;

        int thingCount = OffscreenBuffer.things.length;
        for(int j = 0; j < thingCount; j++)
            OffscreenBuffer.things[j].flags |= 0x1000_0000;

        for(int k = 0; k < 32; k++)
        {
            for(int l = 0; l < 32; l++)
            {
                byte tile;
                if(((tile = OffscreenBuffer.tileFlags[k * 32 + l]) & 4) != 0)
                    OffscreenBuffer.tileFlags[k * 32 + l] = (byte)(tile | 0x10);
            }

        }

    }

    /**
     * Flips the seg's open bit 0x40 unless it is locked (0x400). Command 15 acts only when the bit
     * is clear and 16 only when it is set; 6 and 17 toggle either way, except command 6 with mask
     * 1280 on a seg whose 0x58 bits are exactly 0x40. The first seg actor for the door leaves the
     * grid when open and returns to its stored cell when closed.
     */
    public static final boolean toggleDoor(int command, int doorIndex, int activationMask)
    {
        MapObject seg;
        if(((seg = OffscreenBuffer.segs[doorIndex]).flags & 0x400) != 0)
            return false;
        if(command == 15 && (seg.flags & 0x40) != 0)
            return false;
        if(command == 16 && (seg.flags & 0x40) == 0)
            return false;
        if((seg.flags & 0x58) == 64 && command == 6 && activationMask == 1280)
            return false;
        seg.flags ^= 0x40;
        ScreenView.markObjectChanged(seg);
        int index = firstEntityIndex;
        while(index <= lastEntityIndex) 
        {
            Actor actor;
            if(((actor = entities[index]).thingRef & 0xffff) - 1 != doorIndex)
                index++;
            else
            {
                if((seg.flags & 0x40) != 0)
                    unlinkEntity(actor);
                else
                    linkEntity(actor, actor.cellIndex % 32, actor.cellIndex / 32);
                break;
            }
        }
        // True even when no seg actor for the door was found.
        return true;
    }

    /**
     * Resets the player's turn and arms the world so advanceFrame runs runTurns once.
     */
    public static final void beginTurn()
    {
        PlayerStats.resetTurn();
        worldReady = true;
        initDone = false;
        ScreenView.repaintPending = true;
    }

    /**
     * On the camera's tile the player is hit unless the blast is wide; reduced scales by 192/256,
     * so 10 becomes 7, and a total of 0 calls takeHit without applyDamage. On another tile only
     * the first matching actor with bit 0x40000 is affected.
     */
    public static final void damageAt(int x, int y, int damage, int extra, boolean wide, boolean reduced)
    {
        if(ScreenView.cameraX >> 6 == x >> 6 && ScreenView.cameraY >> 6 == y >> 6)
        {
            if(!wide)
            {
                PlayerStats.takeHit(null);
                if(reduced)
                {
                    damage = damage * 192 >> 8;
                    extra = extra * 192 >> 8;
                }
                if(damage + extra > 0)
                {
                    PlayerStats.applyDamage(damage, extra);
                    return;
                }
            }
        } else
        {
            Actor actor;
            if((actor = findEntityAt(x, y, 22151)) != null && (actor.thingRef & 0x40000) != 0)
            {
                if(actor.node != null)
                {
                    actor.takeDamage(damage, extra);
                    // Health of 0 or less after the hit gives the kill message and destroy().
                    if(actor.node.path.getHealth() <= 0)
                    {
                        Dialog.create(ScreenIds.msgDamageKill).arg(actor.def.label.toString()).arg(Integer.toString(damage + extra)).writeTo(ScreenManager.nextMessageBuffer());
                        ScreenManager.commitDefaultMessage();
                        actor.destroy();
                        return;
                    }
                    Dialog.create(ScreenIds.msgDamage).arg(actor.def.label.toString()).arg(Integer.toString(damage + extra)).writeTo(ScreenManager.nextMessageBuffer());
                    ScreenManager.commitDefaultMessage();
                    return;
                }
                // Kind 10 and kind-12 variants 3 and 4 are left untouched; other node-less actors
                // are destroyed.
                if(actor.def.kind != 10)
                {
                    if(actor.def.kind == 12 && actor.def.variant == 3)
                        return;
                    if(actor.def.kind == 12 && actor.def.variant == 4)
                        return;
                    actor.destroy();
                }
            }
        }
    }

    /**
     * The centre tile is never hit. A narrow blast gives full damage to the four orthogonal
     * neighbours and half, if nonzero, to the four diagonals; a wide one gives full damage to all
     * eight neighbours and half to the sixteen tiles two away. For example damage 7 and extra 3
     * give halves 3 and 1.
     */
    public static final void explode(int x, int y, int damage, int extra, boolean wide, boolean reduced)
    {
        if(!wide)
        {
            damageAt(x - 64, y, damage, extra, wide, reduced);
            damageAt(x + 64, y, damage, extra, wide, reduced);
            damageAt(x, y - 64, damage, extra, wide, reduced);
            damageAt(x, y + 64, damage, extra, wide, reduced);
            int halfDamage = damage >> 1;
            int halfExtra = extra >> 1;
            if(halfDamage != 0 || halfExtra != 0)
            {
                damageAt(x - 64, y + 64, halfDamage, halfExtra, wide, reduced);
                damageAt(x + 64, y + 64, halfDamage, halfExtra, wide, reduced);
                damageAt(x + 64, y - 64, halfDamage, halfExtra, wide, reduced);
                damageAt(x - 64, y - 64, halfDamage, halfExtra, wide, reduced);
            }
        } else
        {
            damageAt(x - 64, y, damage, extra, wide, reduced);
            damageAt(x + 64, y, damage, extra, wide, reduced);
            damageAt(x, y - 64, damage, extra, wide, reduced);
            damageAt(x, y + 64, damage, extra, wide, reduced);
            damageAt(x - 64, y + 64, damage, extra, wide, reduced);
            damageAt(x + 64, y + 64, damage, extra, wide, reduced);
            damageAt(x + 64, y - 64, damage, extra, wide, reduced);
            damageAt(x - 64, y - 64, damage, extra, wide, reduced);
            int halfDamage = damage >> 1;
            int halfExtra = extra >> 1;
            damageAt(x - 128, y - 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x - 64, y - 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x, y - 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 64, y - 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 128, y - 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x - 128, y + 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x - 64, y + 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x, y + 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 64, y + 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 128, y + 128, halfDamage, halfExtra, wide, reduced);
            damageAt(x - 128, y - 64, halfDamage, halfExtra, wide, reduced);
            damageAt(x - 128, y, halfDamage, halfExtra, wide, reduced);
            damageAt(x - 128, y + 64, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 128, y - 64, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 128, y, halfDamage, halfExtra, wide, reduced);
            damageAt(x + 128, y + 64, halfDamage, halfExtra, wide, reduced);
        }
    }

    /**
     * Frees every overlay slot and clears the flags that drive updateSounds and the music restart.
     */
    public static final void clearSounds()
    {
        for(int i = 0; i < 8; i++)
            if(sounds[i] != null)
            {
                sounds[i].state = 0;
                sounds[i].thing = null;
            }

        soundActive = false;
        musicPending = false;
    }

    /**
     * Places a static kind-3 sprite in the first free slot and sets its state bit 1, so saves keep
     * it and other effects leave its slot. It is dropped when all 8 slots are busy.
     */
    public static final void playSound(byte flags, byte frame, int x, int y)
    {
        int slot;
        for(slot = 0; slot < 8 && (sounds[slot].state & 1) != 0; slot++);
        if(slot == 8)
            return;
        Overlay overlay;
        (overlay = sounds[slot]).frame = frame;
        overlay.kind = 3;
        overlay.state = 1;
        overlay.thing = OffscreenBuffer.hudSprites[slot];
        overlay.thing.flags = flags | frame << 9;
        overlay.thing.x = x;
        overlay.thing.y = y;
        OffscreenBuffer.linkThing(overlay.thing);
    }

    public static final Overlay playSoundEffect(int type, int x, int y)
    {
        int slot;
        // A free slot is one without state bit 1; when all eight are busy, the slot with the
        // largest age since its start is reused, slot 0 when no age is positive.
        for(slot = 0; slot < 8 && (sounds[slot].state & 1) != 0; slot++);
        if(slot == 8)
        {
            long oldest = 0L;
            int oldestIndex = 0;
            for(int i = 0; i < 8; i++)
            {
                Overlay candidate = sounds[i];
                long age;
                if((age = ScreenView.now - candidate.startTime) > oldest)
                {
                    oldest = age;
                    oldestIndex = i;
                }
            }

            slot = oldestIndex;
        }
        Overlay overlay;
        (overlay = sounds[slot]).frame = -1;
        overlay.kind = type;
        overlay.thing = OffscreenBuffer.hudSprites[slot];
        // Keeping only the low 16 bits clears the hide bit 0x10000 and all higher flags; the kind
        // cases below then replace the sprite and frame bits.
        overlay.thing.flags &= 0xffff;
        overlay.thing.x = x;
        overlay.thing.y = y;
        overlay.state = 1;
        if(nextSoundTime == 0L || nextSoundTime > overlay.startTime)
            nextSoundTime = overlay.startTime + Overlay.frameDurations[type - 1];
        switch(overlay.kind)
        {
        case 1:
            // Kind 1 may restart the music track with a loop count of 2, and musicPending makes
            // updateSounds restore the player's track once all effects end.
            overlay.thing.flags = overlay.thing.flags & ~0x1fff | 0xc1;
            if(playMusic)
            {
                musicPending = true;
                MusicPlayer.playMusic("/7.mid", false);
                MusicPlayer.setLoopCount(2);
            }
            ScreenView.playTone(200, 2, 0);
            break;

        case 4:
            overlay.thing.flags = overlay.thing.flags & ~0x1fff | 0xc2;
            ScreenView.playTone(450, 1, 0);
            break;

        case 2:
            // Kind 2 also sets 0x400, frame 2.
            overlay.thing.flags = overlay.thing.flags & ~0x1fff | 0xc6 | 0x400;
            break;

        case 5:
            overlay.thing.flags = overlay.thing.flags & ~0x1fff | 0xc5;
            break;
        }
        // The start time is taken after setup, so ages and frames in updateSounds count from here.
        overlay.startTime = System.currentTimeMillis();
        OffscreenBuffer.linkThing(overlay.thing);
        soundActive = true;
        return overlay;
    }

    /**
     * Advances each running effect overlay; static kind-3 overlays and finished ones are skipped.
     * With duration 100 and 4 frames, elapsed 250 shows frame 2 (kind 2 plays in reverse and shows
     * 1), schedules the next change at start+300 and ends at 400.
     */
    public static final void updateSounds()
    {
        if(!soundActive)
            return;
        int active = 0;
        nextSoundTime = 0L;
        for(int i = 0; i < 8; i++)
        {
            Overlay overlay;
            if(((overlay = sounds[i]).state & 1) != 0 && (overlay.state & 2) == 0 && overlay.kind != 3)
            {
                active++;
                byte frameCount = Overlay.frameCounts[overlay.kind - 1];
                int elapsed;
                // An overlay whose start lies in the future is not advanced but still counts
                // as active.
                if((elapsed = (int)(ScreenView.now - overlay.startTime)) >= 0)
                {
                    short duration = Overlay.frameDurations[overlay.kind - 1];
                    if(elapsed >= duration * frameCount)
                    {
                        overlay.thing.flags |= 0x1_0000;
                        if((overlay.state & 4) == 0 && overlay.kind == 1)
                        {
                            // Gives 5 to 15, used as both damage parts.
                            int radius = 5 + (DoomRPG.random.nextInt() & 0xff) % 11;
                            explode(overlay.thing.x, overlay.thing.y, radius, radius, false, false);
                        }
                        overlay.state = overlay.state & ~1 | 2;
                        ScreenView.refreshView();
                        continue;
                    }
                    byte frame = (byte)(elapsed / duration);
                    overlay.thing.flags &= ~0x1e00;
                    if(overlay.kind == 2)
                        overlay.thing.flags |= frameCount - frame - 1 << 9;
                    else
                        overlay.thing.flags |= frame << 9;
                    if(overlay.frame != frame)
                    {
                        overlay.frame = frame;
                        ScreenView.refreshView();
                    }
                    if(nextSoundTime == 0L || overlay.startTime + (frame + 1) * duration < nextSoundTime)
                        nextSoundTime = overlay.startTime + (frame + 1) * duration;
                }
            }
        }

        // Once no effect remains, music started by a kind-1 effect is replaced by the player's
        // saved track.
        soundActive = active != 0;
        if(!soundActive && musicPending)
        {
            PlayerStats.playMusic(PlayerStats.musicTrack);
            musicPending = false;
        }
    }

    /**
     * Writes the world record in a fixed order that loadWorld reads back: per-actor data, seg,
     * thing and tile marker bits, turn state, static overlays, colours and used one-shot entries.
     * Things and segs are referenced by index, so the record only fits the map whose arrays
     * produced it.
     */
    public static final void saveWorld()
        throws Exception
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1;
        (stream1 = new DataOutputStream(stream)).writeInt(entityCount);
        for(int i = 0; i < entityCount; i++)
        {
            Actor actor = entities[i];
            // Each actor starts with thingRef and cellIndex; an actor with no map object stops
            // there.
            stream1.writeInt(actor.thingRef);
            stream1.writeShort(actor.cellIndex);
            if((actor.thingRef & 0xffff) == 0)
                continue;
            if((actor.thingRef & 0x200000) == 0)
            {
                Thing thing = OffscreenBuffer.things[(actor.thingRef & 0xffff) - 1];
                // Thing flags are split: the upper 16 bits as a short and the frame bits 9-12 as a
                // byte, followed by position.
                stream1.writeShort((thing.flags & 0xffff_0000) >> 16);
                stream1.writeInt(thing.x);
                stream1.writeInt(thing.y);
                stream1.writeByte((thing.flags & 0x1e00) >> 9);
                if(actor.node != null)
                {
                    ActorNode node = actor.node;
                    stream1.writeInt(node.path.z);
                    stream1.writeInt(node.path.x);
                    stream1.writeInt(node.path.y);
                } else
                if(i >= slotStart && i < slotStart + 8)
                {
                    if(actor.def != null)
                    {
                        stream1.writeByte(actor.def.kind);
                        stream1.writeByte(actor.def.variant);
                    } else
                    {
                        stream1.writeByte(-1);
                    }
                } else
                if((actor.thingRef & 0x800_0000) != 0)
                {
                    stream1.writeByte(actor.def.kind);
                    stream1.writeByte(actor.def.variant);
                } else
                {
                    stream1.writeShort(thing.flags & 0x1ff);
                }
            } else
            {
                MapObject seg = OffscreenBuffer.segs[(actor.thingRef & 0xffff) - 1];
                stream1.writeInt(seg.flags);
                // Segs with any of 0x1c also store texture and both endpoints.
                if((seg.flags & 0x1c) != 0)
                {
                    stream1.writeShort(seg.texture);
                    stream1.writeInt(seg.start.x);
                    stream1.writeInt(seg.start.y);
                    stream1.writeInt(seg.start.z);
                    stream1.writeInt(seg.end.x);
                    stream1.writeInt(seg.end.y);
                    stream1.writeInt(seg.end.z);
                }
            }
        }

        // pollFrame runs between sections so saving does not stall the rest of the program.
        ScreenView.pollFrame();
        int segCount = OffscreenBuffer.segs.length;
        stream1.writeInt(segCount);
        for(int i = 0; i < segCount; i++)
            stream1.writeBoolean((OffscreenBuffer.segs[i].flags & 0x80) != 0);

        ScreenView.pollFrame();
        int thingCount = OffscreenBuffer.things.length;
        stream1.writeInt(thingCount);
        for(int i = 0; i < thingCount; i++)
            stream1.writeBoolean((OffscreenBuffer.things[i].flags & 0x1000_0000) != 0);

        ScreenView.pollFrame();
        int tileCount = OffscreenBuffer.tileFlags.length;
        for(int i = 0; i < tileCount; i++)
            stream1.writeBoolean((OffscreenBuffer.tileFlags[i] & 0x10) != 0);

        ScreenView.pollFrame();
        stream1.writeInt(counters[0]);
        stream1.writeInt(counters[1]);
        stream1.writeInt(phase);
        stream1.writeInt(turnCount);
        stream1.writeBoolean(aiActive);
        stream1.writeInt(turnDelay);
        // -1 stands for no turn cursor.
        stream1.writeInt(indexOfEntity(turnCursor));
        stream1.writeInt(floorIndex);
        ScreenView.pollFrame();
        int overlayCount = sounds.length;
        int activeSounds = 0;
        // Only static kind-3 overlays placed by playSound are counted and saved; running effects
        // are not.
        for(int snd = 0; snd < overlayCount; snd++)
        {
            Overlay overlay;
            if(((overlay = sounds[snd]).state & 1) != 0 && (overlay.state & 2) == 0 && overlay.kind == 3)
                activeSounds++;
        }

        ScreenView.pollFrame();
        stream1.writeInt(activeSounds);
        for(int snd = 0; snd < overlayCount; snd++)
        {
            Overlay overlay;
            if(((overlay = sounds[snd]).state & 1) != 0 && (overlay.state & 2) == 0 && overlay.kind == 3)
            {
                stream1.writeByte(overlay.thing.flags & 0x1ff);
                stream1.writeByte((overlay.thing.flags & 0x1e00) >> 9);
                stream1.writeInt(overlay.thing.x);
                stream1.writeInt(overlay.thing.y);
            }
        }

        ScreenView.pollFrame();
        // Commands 30 and 31 fill every column with one value, so column 0 stands for the whole
        // row.
        stream1.writeInt(OffscreenBuffer.floorColors[0]);
        stream1.writeInt(OffscreenBuffer.ceilingColors[0]);
        int textureCount = OffscreenBuffer.textureKeys.length;
        for(int j = 0; j < textureCount; j++)
        {
            int key = OffscreenBuffer.textureKeys[j];
            stream1.writeByte((key & 0x1e000000) >> 25);
            // For each texture key the type is stored, then the positions of entries whose def is
            // 0, that is, one-shot entries already used.
            int removed = 0;
            int end = 3 * ((key & 0x1f80000) >> 19);
            int start = 3 * ((key & 0x7fc00) >> 10);
            for(int k = 0; k < end; k += 3)
                if(OffscreenBuffer.thingDefs[start + k + 2] == 0)
                    removed++;

            stream1.writeInt(removed);
            for(int k = 0; k < end; k += 3)
                if(OffscreenBuffer.thingDefs[start + k + 2] == 0)
                    stream1.writeInt(k / 3);

        }

        byte[] bs = stream.toByteArray();
        writeRecord("World", bs);
        ScreenView.pollFrame();
    }

    /**
     * Reads the world record written by saveWorld in the same order, unlinking each actor before
     * overwriting it. Any exception ends the load where it happened, with fields read so far kept.
     */
    public static final void loadWorld()
    {
        try
        {
            RecordStore store;
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("World", false)).enumerateRecords(null, null, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
            store.closeRecordStore();
            DataInputStream stream1;
            int count = (stream1 = new DataInputStream(stream)).readInt();
            for(int index = 0; index < count; index++)
            {
                Actor actor;
                unlinkEntity(actor = entities[index]);
                actor.thingRef = stream1.readInt();
                actor.cellIndex = stream1.readShort();
                if((actor.thingRef & 0xffff) == 0)
                    continue;
                if((actor.thingRef & 0x200000) == 0)
                {
                    Thing thing;
                    (thing = OffscreenBuffer.things[(actor.thingRef & 0xffff) - 1]).flags = thing.flags & 0xffff | stream1.readShort() << 16;
                    thing.x = stream1.readInt();
                    thing.y = stream1.readInt();
                    thing.flags = thing.flags & ~0x1e00 | stream1.readByte() << 9;
                    if(actor.node != null)
                    {
                        ActorNode node;
                        (node = actor.node).path.z = stream1.readInt();
                        node.path.x = stream1.readInt();
                        node.path.y = stream1.readInt();
                        node.x = thing.x;
                        node.y = thing.y;
                        // A saved tail-ring actor is re-queued; its 0x80000 bit is cleared first
                        // because enqueueTail returns at once when the bit is set.
                        if((actor.thingRef & 0x8_0000) != 0)
                        {
                            actor.thingRef &= ~0x8_0000;
                            enqueueTail(actor);
                        }
                    } else
                    if(index >= slotStart && index < slotStart + 8)
                    {
                        byte kind;
                        if((kind = stream1.readByte()) != -1)
                        {
                            actor.def = SpriteSheet.byKey(kind, stream1.readByte());
                            thing.actor = actor;
                            thing.flags = thing.flags & ~0x1ff | actor.def.spriteId;
                        }
                    } else
                    if((actor.thingRef & 0x800_0000) != 0)
                    {
                        actor.def = SpriteSheet.byKey(stream1.readByte(), stream1.readByte());
                        thing.flags = thing.flags & ~0x1ff | actor.def.spriteId;
                    } else
                    {
                        thing.flags = thing.flags & ~0x1ff | stream1.readShort();
                    }
                    // Only actors saved as linked rejoin the grid. Things with a side-offset flag
                    // (0x780000) use the stored cellIndex, since their raw position would give the
                    // unshifted cell; others use their position.
                    if((actor.thingRef & 0x400_0000) != 0)
                    {
                        if((thing.flags & 0x78_0000) != 0)
                            linkEntity(actor, actor.cellIndex % 32, actor.cellIndex / 32);
                        else
                            linkEntity(actor, thing.x >> 6, thing.y >> 6);
                    }
                    OffscreenBuffer.linkThing(thing);
                    continue;
                }
                MapObject seg;
                (seg = OffscreenBuffer.segs[(actor.thingRef & 0xffff) - 1]).flags = stream1.readInt();
                if((seg.flags & 0x1c) != 0)
                {
                    seg.texture = stream1.readShort();
                    seg.start.x = stream1.readInt();
                    seg.start.y = stream1.readInt();
                    seg.start.z = stream1.readInt();
                    seg.end.x = stream1.readInt();
                    seg.end.y = stream1.readInt();
                    seg.end.z = stream1.readInt();
                    // Forcing setDoorLocked refreshes the door sprite to match the restored lock
                    // bit even when the texture already agrees.
                    if(seg.texture == 10 || seg.texture == 9)
                        setDoorLocked((actor.thingRef & 0xffff) - 1, (seg.flags & 0x400) != 0, true);
                }
                if((actor.thingRef & 0x400_0000) != 0)
                    linkEntity(actor, actor.cellIndex % 32, actor.cellIndex / 32);
            }

            // Saved marker bits are OR-ed in, so loading never clears markers already set.
            int segCount = stream1.readInt();
            for(int index = 0; index < segCount; index++)
                if(stream1.readBoolean())
                    OffscreenBuffer.segs[index].flags |= 0x80;

            int thingCount = stream1.readInt();
            for(int index = 0; index < thingCount; index++)
                if(stream1.readBoolean())
                    OffscreenBuffer.things[index].flags |= 0x1000_0000;

            int tileCount = OffscreenBuffer.tileFlags.length;
            for(int index = 0; index < tileCount; index++)
                if(stream1.readBoolean())
                    OffscreenBuffer.tileFlags[index] |= 0x10;

            counters[0] = stream1.readInt();
            counters[1] = stream1.readInt();
            phase = stream1.readInt();
            turnCount = stream1.readInt();
            aiActive = stream1.readBoolean();
            turnDelay = stream1.readInt();
            turnCursor = entityByIndex(stream1.readInt());
            if(phase == 2)
                Actor.relinkAll();
            floorIndex = stream1.readInt();
            int soundCount = stream1.readInt();
            // Java evaluates the arguments left to right, matching the saved order of flags,
            // frame, x and y.
            for(int snd = 0; snd < soundCount; snd++)
                playSound(stream1.readByte(), stream1.readByte(), stream1.readInt(), stream1.readInt());

            int floorColor = stream1.readInt();
            int ceilingColor = stream1.readInt();
            for(int i2 = 0; i2 < OffscreenBuffer.screenWidth; i2++)
            {
                OffscreenBuffer.floorColors[i2] = floorColor;
                OffscreenBuffer.ceilingColors[i2] = ceilingColor;
            }

            int textureCount = OffscreenBuffer.textureKeys.length;
            for(int j = 0; j < textureCount; j++)
            {
                byte type = stream1.readByte();
                // The type is restored into the current key, whose start field locates the entries
                // to zero again.
                OffscreenBuffer.textureKeys[j] = OffscreenBuffer.textureKeys[j] & 0xe1ff_ffff | type << 25;
                int start = 3 * ((OffscreenBuffer.textureKeys[j] & 0x7fc00) >> 10);
                int removed = stream1.readInt();
                for(int k = 0; k < removed; k++)
                {
                    int entry = stream1.readInt();
                    OffscreenBuffer.thingDefs[start + entry * 3 + 2] = 0;
                }

            }

        }
        catch(Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * The first int, 18, is a version that loadConfig and hasSavedGame require.
     */
    public static final void saveConfig(boolean fresh)
        throws Exception
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1;
        (stream1 = new DataOutputStream(stream)).writeInt(18);
        stream1.writeBoolean(ScreenView.soundEnabled);
        stream1.writeInt(ScreenView.difficulty);
        byte[] bs = stream.toByteArray();
        writeRecord("Config", bs);
    }

    /**
     * A record without version 18 raises an exception before any setting changes.
     */
    public static final void loadConfig()
        throws Exception
    {
        RecordStore store;
        RecordEnumeration enumeration = (store = RecordStore.openRecordStore("Config", false)).enumerateRecords(null, null, false);
        ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
        store.closeRecordStore();
        DataInputStream stream1;
        if((stream1 = new DataInputStream(stream)).readInt() != 18)
            throw new Exception("loadConfig: Invalid save version");
        ScreenView.soundEnabled = stream1.readBoolean();
        ScreenView.setDifficulty(stream1.readInt());
    }

    /**
     * Shows the saving text when a HUD exists, then writes Config, "Player2" with the current map
     * and position, and World. Unless fresh, "Player" gets the spawn set by command 27, which is
     * then cleared, or "/junction.bsp" at 0,0,0. An exception stops the remaining writes without a
     * report.
     */
    public static final void saveGame(String currentMap, int spawnX, int spawnY, int spawnZ, boolean fresh)
    {
        try
        {
            if(ScreenView.hudView != null)
            {
                Graphics g;
                (g = ScreenView.graphics).setColor(0xff00_0000);
                g.fillRect(0, 0, ScreenView.screenWidth, ScreenView.screenHeight);
                g.setColor(0xffff_ffff);
                ScreenView.showMessage(null, null);
                ScreenView.drawText(g, ScreenIds.savingText, ScreenView.centerX, ScreenView.titleY - 24, 17);
                ((GameCanvas)ScreenView.canvas).flushGraphics();
            }
            ScreenView.pauseInput(false);
            ScreenView.pollFrame();
            saveConfig(fresh);
            ScreenView.pollFrame();
            savePlayer("Player2", currentMap, spawnX, spawnY, spawnZ);
            ScreenView.pollFrame();
            saveWorld();
            if(!fresh)
                if(spawnScript != null)
                {
                    ScreenView.pollFrame();
                    savePlayer("Player", spawnScript.toString(), GameWorld.spawnX, GameWorld.spawnY, GameWorld.spawnZ);
                    spawnScript = null;
                } else
                {
                    ScreenView.pollFrame();
                    savePlayer("Player", "/junction.bsp", 0, 0, 0);
                }
            System.gc();
            ScreenView.setPaused(false);
            return;
        }
        catch(Exception e1)
        {
            e1.toString();
            return;
        }
    }

    /**
     * -1 maps to null; other values index the pool directly.
     */
    public static final Actor entityByIndex(int index)
    {
        if(index != -1)
            return entities[index];
        else
            return null;
    }

    /**
     * Linear search over the used slots; -1 when the actor is null or not found.
     */
    public static final int indexOfEntity(Actor entity)
    {
        if(entity != null)
        {
            for(int i = 0; i < entityCount; i++)
                if(entity == entities[i])
                    return i;

        }
        return -1;
    }

    /**
     * The field order here must match loadPlayer exactly. Play time is stored as the time elapsed
     * since startTime, and the selected entity as a pool index.
     */
    public static final void savePlayer(String recordName, String script, int spawnX, int spawnY, int spawnZ)
        throws Exception
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1;
        (stream1 = new DataOutputStream(stream)).writeUTF(script);
        stream1.writeInt(spawnX);
        stream1.writeInt(spawnY);
        stream1.writeInt(spawnZ);
        stream1.writeInt(PlayerStats.stats.x);
        stream1.writeInt(PlayerStats.stats.y);
        stream1.writeInt(PlayerStats.keys);
        stream1.writeInt(PlayerStats.stats.z);
        stream1.writeInt(PlayerStats.musicTrack);
        stream1.writeInt(PlayerStats.ammo);
        stream1.writeInt(PlayerStats.weapon);
        stream1.writeInt(PlayerStats.weaponSlot);
        stream1.writeLong(PlayerStats.savedPlayTime);
        stream1.writeLong(System.currentTimeMillis() - PlayerStats.startTime);
        stream1.writeInt(PlayerStats.energy);
        stream1.writeInt(PlayerStats.kills);
        stream1.writeInt(PlayerStats.posX);
        stream1.writeInt(PlayerStats.posY);
        stream1.writeInt(PlayerStats.collected);
        stream1.writeInt(PlayerStats.secrets);
        stream1.writeInt(PlayerStats.items);
        stream1.writeInt(PlayerStats.lives);
        stream1.writeInt(PlayerStats.tintEnabled);
        stream1.writeInt(PlayerStats.tintSecondary);
        stream1.writeInt(PlayerStats.tintPrimary);
        stream1.writeInt(indexOfEntity(PlayerStats.selectedEntity));
        for(int i = 0; i < 6; i++)
            stream1.writeByte(PlayerStats.weaponCounts[i]);

        for(int j = 0; j < 5; j++)
            stream1.writeByte(PlayerStats.weaponLimits[j]);

        stream1.writeUTF(PlayerStats.statusText.toString());
        byte[] bs = stream.toByteArray();
        writeRecord(recordName, bs);
    }

    /**
     * The three spawn ints go into camera, view and facing fields.
     */
    public static final void loadPlayer(String recordName)
        throws Exception
    {
        RecordStore store;
        RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordName, false)).enumerateRecords(null, null, false);
        ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
        store.closeRecordStore();
        DataInputStream stream1;
        savedName = (stream1 = new DataInputStream(stream)).readUTF();
        ScreenView.cameraX = stream1.readInt();
        ScreenView.viewX = ScreenView.cameraX;
        ScreenView.cameraY = stream1.readInt();
        ScreenView.viewY = ScreenView.cameraY;
        ScreenView.viewAngle = ScreenView.cameraAngle = stream1.readInt();
        PlayerStats.stats.x = stream1.readInt();
        PlayerStats.stats.y = stream1.readInt();
        PlayerStats.keys = stream1.readInt();
        PlayerStats.stats.z = stream1.readInt();
        PlayerStats.musicTrack = stream1.readInt();
        PlayerStats.ammo = stream1.readInt();
        PlayerStats.weapon = stream1.readInt();
        PlayerStats.weaponSlot = stream1.readInt();
        PlayerStats.savedPlayTime = stream1.readLong();
        // startTime is rebuilt so the elapsed time continues from the saved value.
        PlayerStats.startTime = System.currentTimeMillis() - stream1.readLong();
        PlayerStats.energy = stream1.readInt();
        PlayerStats.kills = stream1.readInt();
        PlayerStats.posX = stream1.readInt();
        PlayerStats.posY = stream1.readInt();
        PlayerStats.collected = stream1.readInt();
        PlayerStats.secrets = stream1.readInt();
        PlayerStats.items = stream1.readInt();
        PlayerStats.lives = stream1.readInt();
        PlayerStats.tintEnabled = stream1.readInt();
        PlayerStats.tintSecondary = stream1.readInt();
        PlayerStats.tintPrimary = stream1.readInt();
        PlayerStats.selectedEntity = entityByIndex(stream1.readInt());
        for(int i = 0; i < 6; i++)
            PlayerStats.weaponCounts[i] = stream1.readByte();

        for(int j = 0; j < 5; j++)
            PlayerStats.weaponLimits[j] = stream1.readByte();

        PlayerStats.statusText = new StringBuffer(stream1.readUTF());
    }

    /**
     * Slot 1 reads "Player2" and other slots "Player". Slot 2 only switches to the load screen;
     * other slots pack the saved position into pendingSpawn and load the saved map, for example
     * camera 224, 608, angle 0 gives 0x123.
     */
    public static final void loadGame(int slot)
    {
        try
        {
            if(slot == 1)
                loadPlayer("Player2");
            else
                loadPlayer("Player");
            loadSlot = slot;
            PlayerStats.weaponIndex = PlayerStats.indexOfWeapon(PlayerStats.weapon);
            if(slot == 2)
            {
                ScreenView.setState(ScreenView.loadScreen);
            } else
            {
                if(ScreenView.cameraX != 0 && ScreenView.cameraY != 0)
                    pendingSpawn = ScreenView.cameraX >> 6 & 0x1f | (ScreenView.cameraY >> 6 & 0x1f) << 5 | (ScreenView.cameraAngle & 0xff) << 10;
                ScreenView.loadMap(savedName);
                savedName = null;
            }
            loadPending = false;
            restored = true;
            return;
        }
        catch(Exception e1)
        {
            e1.toString();
            return;
        }
    }

    /**
     * True only when a "World" store exists and the Config record starts with version 18; any
     * exception or error gives false.
     */
    public static final boolean hasSavedGame()
    {
        if(hasRecordStore("World"))
            try
            {
                RecordStore store;
                RecordEnumeration enumeration = (store = RecordStore.openRecordStore("Config", false)).enumerateRecords(null, null, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
                store.closeRecordStore();
                DataInputStream stream1;
                if((stream1 = new DataInputStream(stream)).readInt() == 18)
                    return true;
            }
            catch(Exception e)
            {
                return false;
            }
            catch(Error er)
            {
                return false;
            }
        return false;
    }

    /**
     * Each store is deleted in its own try so a missing store does not stop the others.
     */
    public static final void deleteAllStores()
    {
        try
        {
            RecordStore.deleteRecordStore("Config");
        }
        catch(Exception e) { }
        try
        {
            RecordStore.deleteRecordStore("Player");
        }
        catch(Exception e) { }
        try
        {
            RecordStore.deleteRecordStore("Player2");
        }
        catch(Exception e) { }
        try
        {
            RecordStore.deleteRecordStore("World");
        }
        catch(Exception e) { }
    }

    /**
     * Runs actors once if needed, then for each tail-ring actor copies its node position to its
     * thing before every step() call until step() returns false, and relinks the thing. Returns
     * true when a battle starts and false when the end menu is shown.
     */
    public static final boolean updateTurn()
    {
        if(paused)
            return false;
        if(!worldReady)
            return false;
        if(!initDone)
            runTurns();
        if(activeTail != null)
        {
            Actor tail = activeTail;
            do
            {
                Thing thing = OffscreenBuffer.things[(tail.thingRef & 0xffff) - 1];
                do
                {
                    thing.x = tail.node.x;
                    thing.y = tail.node.y;
                } while(tail.step());
                OffscreenBuffer.linkThing(thing);
                ScreenView.refreshView();
            } while((tail = tail.node.next) != activeTail);
        }
        if(pendingTarget != null)
        {
            BattleRound.begin(pendingTarget, pendingTarget.node.pendingAction);
            return true;
        } else
        {
            showEndMenu();
            return false;
        }
    }

    public static final void showEndMenu()
    {
        worldReady = false;
        // The text shown depends on whether the view is in state 3.
        if(ScreenView.state == 3)
            ScreenView.showMessage(ScreenIds.menuText, ScreenIds.text246);
        else
            ScreenView.showMessage(ScreenIds.menuText, ScreenIds.text247);
    }

    /**
     * Returns true while actors still have actions; on the frame they finish, the view is reset
     * and either a battle or the end menu follows.
     */
    public static final boolean advanceFrame()
    {
        if(!initDone)
        {
            runTurns();
            initDone = true;
        }
        updateActions();
        if(!actionsPending)
        {
            ScreenView.resetView();
            if(pendingTarget != null)
                BattleRound.begin(pendingTarget, pendingTarget.node.pendingAction);
            else
                showEndMenu();
        }
        return actionsPending;
    }

    /**
     * Texture 9 is the locked door and 10 the unlocked one. A texture switch happens only from
     * the opposite texture unless forced. Only the first seg actor for this index gets the new
     * sprite.
     */
    public static final void setDoorLocked(int index, boolean locked, boolean forced)
    {
        MapObject seg = OffscreenBuffer.segs[index];
        if(locked)
            seg.flags |= 0x400;
        else
            seg.flags &= ~0x400;
        if(locked && (forced || seg.texture == 10))
        {
            seg.texture = 9;
            for(int i = firstEntityIndex; i <= lastEntityIndex; i++)
            {
                Actor actor;
                if(((actor = entities[i]).thingRef & 0xffff) - 1 == index)
                {
                    // The locked door sprite is def (0,1) and the unlocked one (0,2); loadWorld
                    // forces this to match a restored lock bit.
                    actor.def = SpriteSheet.byKey((byte)0, (byte)1);
                    ScreenView.refreshView();
                    return;
                }
            }

        } else
        if(!locked && (forced || seg.texture == 9))
        {
            seg.texture = 10;
            for(int i = firstEntityIndex; i <= lastEntityIndex; i++)
            {
                Actor actor;
                if(((actor = entities[i]).thingRef & 0xffff) - 1 == index)
                {
                    actor.def = SpriteSheet.byKey((byte)0, (byte)2);
                    ScreenView.refreshView();
                    return;
                }
            }

        }
    }
}
