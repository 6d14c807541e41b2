/*
 * Drives the start and the menus with keys. It checks ItemListScreen's rows, the sound flag saved
 * in the Config record store, the cheat digit codes and leaving the MIDlet. After the exit
 * scenario, its JUnit method also checks that Harness.destroyed sees the emulator let go of the
 * MIDlet.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

/**
 * The start and the menus, driven by keys.
 */
public final class MenuTest {
    @Test
    public void startsOnTheMainMenu() throws Throwable {
        Harness.run(MenuTest.class, "start");
    }

    @Test
    public void keysMoveTheSelectionAndFireOpensTheMenu() throws Throwable {
        Harness.run(MenuTest.class, "navigate");
    }

    @Test
    public void soundOptionTogglesAndIsKept() throws Throwable {
        Harness.run(MenuTest.class, "sound");
    }

    @Test
    public void cheatCodesDoWhatTheySay() throws Throwable {
        Harness.run(MenuTest.class, "cheats");
    }

    @Test
    public void exitEndsTheMidlet() throws Throwable {
        Harness.run(MenuTest.class, "exit");
        Assert.assertTrue(Harness.destroyed());
    }

    public static void start() {
        Play.toMainMenu();
        ListEntry[] items = ItemListScreen.items;
        Assert.assertEquals(ScreenIds.newGameText, items[1].text);
        // No save yet, so continue cannot be chosen.
        Assert.assertEquals(1, items[2].flags & 1);
        Assert.assertEquals(1, ItemListScreen.selectedIndex);
        // The picture stands above the rows, at the top centre below a 20-pixel bar.
        Image frame = Image.createImage(ScreenView.screenWidth, ScreenView.screenHeight);
        DoomRPG.gameScreen.paint(frame.getGraphics());
        int[] pixel = new int[1];
        // Paints one frame off-screen and samples a single pixel at (centerX, 50), inside the
        // picture.
        frame.getRGB(pixel, 0, 1, ScreenView.centerX, 50, 1, 1);
        Assert.assertEquals(0x403030, pixel[0] & 0xffffff);
    }

    public static void navigate() {
        Play.toMainMenu();
        Play.press(Play.DOWN);
        // DOWN from row 1 lands on 3, skipping the disabled continue row.
        Assert.assertEquals(3, ItemListScreen.selectedIndex);
        Play.press(Play.FIRE);
        Play.waitMenu(LevelData.OPTIONS);
        // Key code -7 leaves the options and returns to the main menu.
        Play.code(-7);
        Play.waitMenu(LevelData.MAIN);
    }

    public static void sound() throws Exception {
        Play.toMainMenu();
        Assert.assertFalse(configSound());
        // Sound starts off. toggleSound turns it on, unmutes the music, shows yes on row 2 and
        // saves it at once, and a later FIRE on that row turns it off again.
        Play.toggleSound();
        Assert.assertTrue(ScreenView.soundEnabled);
        Assert.assertFalse(MusicPlayer.muted);
        Assert.assertEquals(ScreenIds.yesText, ItemListScreen.items[2].value);
        Assert.assertTrue(configSound());
        Play.press(Play.FIRE);
        Assert.assertFalse(configSound());
    }

    /**
     * Opens Config without creating it and reads its first record: an int that must be 18, then
     * the sound flag.
     */
    private static boolean configSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Config", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        Assert.assertEquals(18, in.readInt());
        return in.readBoolean();
    }

    public static void cheats() {
        Play.toMainMenu();
        // Digits 3666 on the main menu open the secret menu. There, 43629 sets four stats to 99,
        // and 4332 gives 2559 money and 99 of each of the first six weapons, each code adding its
        // own message line.
        Play.digits("3666");
        Play.waitMenu(LevelData.SECRET);
        Play.digits("43629");
        Assert.assertEquals(99, PlayerStats.stats.getAttack());
        Assert.assertEquals(99, PlayerStats.stats.getDefense());
        Assert.assertEquals(99, PlayerStats.stats.getAgility());
        Assert.assertEquals(99, PlayerStats.stats.getLuck());
        Assert.assertEquals(ScreenIds.statsCheatText, ScreenManager.messageLines[0].toString());
        Play.digits("4332");
        Assert.assertEquals(2559, PlayerStats.money);
        for (int i = 0; i < 6; ++i) {
            Assert.assertEquals(99, PlayerStats.weaponCounts[i]);
        }
        Assert.assertEquals(ScreenIds.itemsCheatText, ScreenManager.messageLines[1].toString());
    }

    public static void exit() {
        Play.toMainMenu();
        // Two DOWN presses pass the disabled continue row and options, and FIRE on that row sends
        // the MIDlet to the background.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Assert.assertTrue(ScreenView.inBackground);
    }
}
