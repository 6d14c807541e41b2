/*
 * Checks what the player sees and hears in a running game. Hit particles are counted in
 * ResourceCache.count and must show up as coloured pixels. GameWorld.runCommand starts script
 * particles and an explosion overlay. Music must follow the sound setting and the MIDlet's pause
 * and start. Scenarios reuse CombatTest's fixed rolls and monster lookup, and each runs in a fresh
 * MIDlet through Harness.run.
 */
import org.junit.Assert;
import org.junit.Test;

/**
 * Particles, effect overlays, music and sounds.
 */
public final class EffectsTest {
    @Test
    public void aHitsParticlesAppearAndDieAfterTheirLife() throws Throwable {
        Harness.run(EffectsTest.class, "particles");
    }

    @Test
    public void aScriptsParticlesPlayBeforeTheGameGoesOn() throws Throwable {
        Harness.run(EffectsTest.class, "scriptParticles");
    }

    @Test
    public void anExplosionOverlayRunsItsFramesThenHarmsItsNeighbours() throws Throwable {
        Harness.run(EffectsTest.class, "overlay");
    }

    @Test
    public void withSoundOffNoPlayerStarts() throws Throwable {
        Harness.run(EffectsTest.class, "soundOff");
    }

    @Test
    public void menuMusicStartsAndPausesWithTheMidlet() throws Throwable {
        Harness.run(EffectsTest.class, "music");
    }

    public static void particles() {
        Play.newGame();
        CombatTest.rolling(50);
        Play.at(6, 2, 0);
        Play.press(Play.FIRE);
        // The count rises above zero once the shot spawns particles, and one more frame is drawn
        // so they reach the pixel buffer.
        Play.waitFor("the hit's particles", new Play.Until() {
            public boolean done() {
                return ResourceCache.count > 0;
            }
        });
        Play.waitFrame();
        int blood = 0;
        for (int i = 0; i < OffscreenBuffer.pixels.length; ++i) {
            // Counts pixels of the particle colour 0xFFBB0000; at least one must appear.
            if (OffscreenBuffer.pixels[i] == 0xFFBB0000) {
                ++blood;
            }
        }
        Assert.assertTrue(blood > 0);
        Play.waitFor("the particles to die", new Play.Until() {
            public boolean done() {
                return ResourceCache.count == 0;
            }
        });
    }

    public static void scriptParticles() {
        Play.newGame();
        Play.pause();
        // Command 35: grey flash particles of strength 1.
        GameWorld.runCommand(0, 35, 0x808080 | 1 << 24 | 1 << 29, 0, 0);
        // The command switches the view to state 13 and spawns all 15 particles at once, before
        // any frame runs.
        Assert.assertEquals(13, ScreenView.state);
        Assert.assertEquals(15, ResourceCache.count);
        Play.resume();
        Play.waitIdle();
        Assert.assertEquals(0, ResourceCache.count);
    }

    public static void overlay() {
        Play.newGame();
        CombatTest.rolling(50);
        Play.at(5, 4, 0);
        Play.pause();
        // Command 25: an explosion (kind 1) at the centre of tile (7,3), between the monsters.
        GameWorld.runCommand(0, 25, 7 | 3 << 8 | 1 << 16, 0, 0);
        // The overlay is read from GameWorld.sounds[0] while paused, before the game can advance
        // it.
        final Overlay overlay = GameWorld.sounds[0];
        Play.resume();
        final boolean[] frames = new boolean[3];
        Play.waitFor("the overlay to finish", new Play.Until() {
            public boolean done() {
                // Bits 9 to 12 of the flags hold the frame. Only 0 to 2 may appear, since a higher
                // index throws inside this poll, and state bit 2 marks the overlay finished.
                frames[overlay.thing.flags >> 9 & 15] = true;
                return (overlay.state & 2) != 0;
            }
        });
        Assert.assertTrue(frames[0] && frames[1] && frames[2]);
        Assert.assertEquals(0x10000, overlay.thing.flags & 0x10000);
        // 5 + 50 % 11 for both parts: 22 from the grunt above; the shaman below has 10 shield.
        Assert.assertEquals(8, CombatTest.monster(30).node.path.getHealth());
        // The grunt's 30 less the 22 leaves the 8 checked above.
        Assert.assertEquals(28, CombatTest.monster(40).node.path.getHealth());
    }

    public static void soundOff() {
        Play.newGame();
        Play.pause();
        GameWorld.runCommand(0, 25, 7 | 3 << 8 | 1 << 16, 0, 0);
        Play.resume();
        // Sound starts off in a fresh game, as MenuTest.sound checks, so neither the explosion nor
        // these keys may create MusicPlayer.player.
        Play.code(-6);
        Play.press(Play.DOWN);
        Assert.assertNull(MusicPlayer.player);
    }

    public static void music() {
        Play.waitMenu(LevelData.FIRST_START);
        Play.press(Play.FIRE);
        Play.waitMenu(LevelData.MAIN);
        Assert.assertTrue(MusicPlayer.isPlaying());
        // pauseApp stops the menu music and marks the game as in the background, and startApp must
        // start the music again.
        DoomRPG.instance.pauseApp();
        Assert.assertFalse(MusicPlayer.isPlaying());
        Assert.assertTrue(ScreenView.inBackground);
        // startApp declares MIDletStateChangeException, which is rethrown unchecked, so the
        // scenario needs no throws clause.
        try {
            DoomRPG.instance.startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Assert.assertTrue(MusicPlayer.isPlaying());
    }
}
