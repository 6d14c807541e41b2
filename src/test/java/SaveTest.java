/*
 * Each test runs one or two scenario methods inside the game through Harness. Scenarios steer it
 * with Play's keys and waits, and pause the loop to set static state directly. They then assert on
 * what the game holds. Where a test calls Harness.restart, the first scenario writes record stores
 * and the second checks what the fresh start made of them.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

/**
 * Saves in the in-memory record store, made and read back through the menus.
 */
public final class SaveTest {
    @Test
    public void aLoadBringsBackTheSavedWorldAndPlayer() throws Throwable {
        Harness.run(SaveTest.class, "saveAndLoad");
    }

    @Test
    public void continueIsOfferedOnlyOnceASaveExists() throws Throwable {
        Harness.run(SaveTest.class, "continueFromMainMenu");
    }

    @Test
    public void theSoundSettingSurvivesARestart() throws Throwable {
        Harness.run(SaveTest.class, "soundOn");
        Harness.restart();
        Harness.invoke(SaveTest.class, "soundKept");
    }

    @Test
    public void aConfigOfAnotherVersionIsRefused() throws Throwable {
        Harness.run(SaveTest.class, "oldConfig");
        Harness.restart();
        Harness.invoke(SaveTest.class, "startsWithDefaults");
    }

    /**
     * Returns the first segment whose texture is 10. The loop has no upper bound, so the level
     * must hold such a segment.
     */
    static MapObject door() {
        for (int i = 0; ; ++i) {
            if (OffscreenBuffer.segs[i].texture == 10) {
                return OffscreenBuffer.segs[i];
            }
        }
    }

    /**
     * The game menu's row: 1 save, 2 load, 4 quit.
     */
    static void gameMenu(int row) {
        // Raw key code -6, not a canvas action, opens the game menu.
        Play.code(-6);
        Play.waitMenu(LevelData.GAME);
        // Four UP presses come first, so the DOWN count starts from the same row on every call.
        for (int i = 0; i < 4; ++i) {
            Play.press(Play.UP);
        }
        for (int i = 0; i < row; ++i) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
    }

    /**
     * Saves with the door open, the grunt wounded and a sprite placed, then loads over a new game,
     * where none is so.
     */
    public static void saveAndLoad() {
        Play.newGame();
        Play.at(3, 2, 0);
        Play.pause();
        // This damage is what the save must keep: the load later restores health 80 even after 30
        // more damage.
        PlayerStats.applyDamage(20, 0);
        CombatTest.monster(30).node.path.setHealth(22);
        GameWorld.playSound((byte) 20, (byte) 1, 5 * 64 + 32, 2 * 64 + 32);
        Play.resume();
        Play.press(Play.FIRE);
        Play.waitIdle();
        // Bit 0x40 is the door's open flag that the FIRE press set; the new game shows it cleared
        // and the load shows it set again.
        Assert.assertEquals(0x40, door().flags & 0x40);
        gameMenu(1);
        Play.waitIdle();
        Assert.assertTrue(GameWorld.hasSavedGame());

        gameMenu(4);
        Play.waitMenu(LevelData.MAIN);
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(0, door().flags & 0x40);
        Play.press(Play.LEFT);
        Play.waitIdle();
        Play.pause();
        // Health and keys change after the save, so the asserts below prove the load overwrote
        // them rather than kept them.
        PlayerStats.applyDamage(30, 0);
        PlayerStats.keys = 3;
        Play.resume();

        gameMenu(2);
        Play.waitIdle();
        Assert.assertEquals(3 * 64 + 32, ScreenView.viewX);
        Assert.assertEquals(2 * 64 + 32, ScreenView.viewY);
        Assert.assertEquals(0, ScreenView.viewAngle);
        Assert.assertEquals(80, PlayerStats.stats.getHealth());
        Assert.assertEquals(0, PlayerStats.keys);
        Assert.assertEquals(2, PlayerStats.weaponIndex);
        Assert.assertEquals(0x40, door().flags & 0x40);
        Assert.assertNull(GameWorld.findEntityAt(4 * 64, 2 * 64, 1));
        Assert.assertEquals(22, CombatTest.monster(30).node.path.getHealth());
        // Sound 0 was placed at tile column 5, so its restored x must be 5 * 64 + 32 = 352.
        Assert.assertEquals(1, GameWorld.sounds[0].state & 1);
        Assert.assertEquals(5 * 64 + 32, GameWorld.sounds[0].thing.x);
    }

    public static void continueFromMainMenu() {
        Play.newGame();
        // Bit 1 of slot 0 is set while no save exists, and the save clears it.
        Assert.assertEquals(1, LevelData.saveSlots[0].flags & 1);
        Play.at(2, 3, 0);
        gameMenu(1);
        Play.waitIdle();
        gameMenu(4);
        Play.waitMenu(LevelData.MAIN);
        Assert.assertEquals(0, LevelData.saveSlots[0].flags & 1);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.waitIdle();
        // Continue put the player back on row 3: 3 * 64 + 32 = 224.
        Assert.assertEquals(3 * 64 + 32, ScreenView.viewY);
    }

    public static void oldConfig() throws Exception {
        Play.toMainMenu();
        // Overwrites the first Config record with these bytes and leaves an empty World store, so
        // the restart must read both.
        byte[] old = {0, 0, 0, 17, 1, 0, 0, 0, 3};
        RecordStore store = RecordStore.openRecordStore("Config", true);
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), old, 0, old.length);
        store.closeRecordStore();
        RecordStore.openRecordStore("World", true).closeRecordStore();
    }

    public static void startsWithDefaults() {
        Play.waitMenu(LevelData.FIRST_START);
        // MIDP returns null when no record store exists, so refusing the config removed both
        // stores.
        Assert.assertNull(RecordStore.listRecordStores());
        Assert.assertFalse(ScreenView.soundEnabled);
        Assert.assertEquals(2, ScreenView.difficulty);
    }

    public static void soundOn() {
        Play.toMainMenu();
        Play.toggleSound();
        Assert.assertTrue(ScreenView.soundEnabled);
    }

    public static void soundKept() {
        Play.waitMenu(LevelData.MAIN);
        Assert.assertTrue(ScreenView.soundEnabled);
        Assert.assertFalse(MusicPlayer.muted);
    }
}
