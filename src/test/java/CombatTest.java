/*
 * Drives combat through the running game. Each JUnit method passes a static scenario to
 * Harness.run, which starts a fresh MIDlet and calls the scenario through that MIDlet's class
 * loader, so the scenario sees the game's own statics. Scenarios fix DoomRPG.random with rolling
 * and change world state between Play.pause and Play.resume. They then press keys, wait for the
 * game to settle, and check health, flags and the newest queued message. The helpers monster and
 * place find and move actors by sprite number, and rolls calls Pathing's roll methods directly
 * from the main menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.junit.Test;

/**
 * Fights in the placeholder level: the grunt stands at (7,2) and the shaman at (7,4). Every roll
 * takes the same number, so the rounds come out the same each time.
 */
public final class CombatTest {
    @Test
    public void attacksLowerAMonstersHealthUntilItDies() throws Throwable {
        Harness.run(CombatTest.class, "attack");
    }

    @Test
    public void aMonsterNextToThePlayerAttacksInItsTurnAtTheChosenSkill() throws Throwable {
        Harness.run(CombatTest.class, "monsterTurn");
    }

    @Test
    public void aKeyFinishesTheWorldsTurnAtOnce() throws Throwable {
        Harness.run(CombatTest.class, "skipTurn");
    }

    @Test
    public void anExplosionHarmsTheActorsAroundIt() throws Throwable {
        Harness.run(CombatTest.class, "explosion");
    }

    @Test
    public void theShamanRaisesACorpseBesideIt() throws Throwable {
        Harness.run(CombatTest.class, "revive");
    }

    @Test
    public void aBodyTheCounterEffectBurstsIsNotRaised() throws Throwable {
        Harness.run(CombatTest.class, "burst");
    }

    @Test
    public void playStopsWhenThePlayerDies() throws Throwable {
        Harness.run(CombatTest.class, "death");
    }

    @Test
    public void aBarrierTakesHitsOnItsCounterUntilItBreaks() throws Throwable {
        Harness.run(CombatTest.class, "barrier");
    }

    @Test
    public void theArenaPlacesItsMonsterOnAFreeColumn() throws Throwable {
        Harness.run(CombatTest.class, "arena");
    }

    @Test
    public void hitAndDamageRollsFollowTheirRules() throws Throwable {
        Harness.run(CombatTest.class, "rolls");
    }

    /**
     * Replaces the game's generator with one whose no-argument nextInt() always returns value.
     * java.util.Random's nextInt(int) draws through next(int), not nextInt(), so only rolls made
     * with nextInt() become fixed.
     */
    static void rolling(final int value) {
        DoomRPG.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /**
     * Scans things from index 0 for the first whose low nine flag bits, the sprite number, equal
     * sprite. The loop has no end test, so that sprite must be on the map.
     */
    static Actor monster(int sprite) {
        for (int i = 0; ; ++i) {
            if ((OffscreenBuffer.things[i].flags & 511) == sprite) {
                return OffscreenBuffer.things[i].actor;
            }
        }
    }

    /**
     * Moves a monster to a tile, as its own walk would.
     */
    static void place(Actor actor, int col, int row) {
        // The scenarios below call this only between pause and resume.
        GameWorld.unlinkEntity(actor);
        GameWorld.linkEntity(actor, col, row);
        while (actor.think()) {
        }
    }

    public static void attack() {
        Play.newGame();
        rolling(50);
        // Angle 0 from (6,2) faces the grunt at (7,2), so each FIRE hits it.
        Play.at(6, 2, 0);
        Actor grunt = monster(30);
        Play.press(Play.FIRE);
        Play.waitIdle();
        // With every roll at 50 each shot deals 6: the grunt's 30 falls to 24, and four more shots
        // take it to 0.
        Assert.assertEquals(24, grunt.node.path.getHealth());
        Assert.assertEquals(Dialog.create(ScreenIds.msgHit).arg("6").toString(), ScreenManager.messageLines[ScreenManager.messageCount - 1].toString());
        for (int i = 0; i < 4; ++i) {
            Play.press(Play.FIRE);
            Play.waitIdle();
        }
        Assert.assertEquals(0, grunt.node.path.getHealth());
        Assert.assertEquals(Dialog.create(ScreenIds.msgKill).arg("6").arg("grunt").toString(), ScreenManager.messageLines[ScreenManager.messageCount - 1].toString());
        // Thing 0 is the grunt's, as its x in skipTurn shows. Bit 0x1000000 marks it dead here,
        // and revive expects the bit cleared again.
        Assert.assertTrue((OffscreenBuffer.things[0].flags & 0x1000000) != 0);
        // Tile corners sit at multiples of 64, so (7 * 64, 2 * 64) is tile (7,2), where the dead
        // grunt no longer answers.
        Assert.assertNull(GameWorld.findEntityAt(7 * 64, 2 * 64, 2));
        Assert.assertEquals(35, PlayerStats.weaponCounts[0]);
    }

    /**
     * At the hardest skill, chosen in the options, a monster's hit does half as much again.
     */
    public static void monsterTurn() {
        Play.toMainMenu();
        Play.toOptions();
        // FIRE on the options menu changes the skill, and key code -7 returns to the main menu, as
        // MenuTest.navigate also shows.
        Play.press(Play.FIRE);
        Play.code(-7);
        Play.waitMenu(LevelData.MAIN);
        // The main menu opens on row 1, new game, so FIRE starts play at the skill just chosen.
        Play.press(Play.FIRE);
        Play.waitIdle();
        rolling(50);
        Play.at(6, 3, 64);
        Play.pause();
        // The grunt is queued while the game is paused, so it acts in the world's round after the
        // player's step.
        GameWorld.enqueueTail(monster(30));
        Play.resume();
        Play.press(Play.UP);
        Play.waitIdle();
        // The grunt's 3 at skill 2 is 3 * 3 >> 1 at skill 3.
        Assert.assertEquals(96, PlayerStats.stats.getHealth());
        Assert.assertEquals(1, ScreenManager.pickupSlot);
        Assert.assertTrue(ScreenManager.flashEndTime > ScreenView.now);
    }

    public static void skipTurn() {
        Play.newGame();
        Play.at(5, 3, 64);
        Play.pause();
        Actor grunt = monster(30);
        GameWorld.enqueueTail(grunt);
        Play.resume();
        Play.code(DoomRPG.gameScreen.getKeyCode(Play.UP));
        // The poll stops as soon as worldReady turns true, before the world's moves have played
        // out.
        Play.waitFor("the world's turn", new Play.Until() {
            public boolean done() {
                return GameWorld.worldReady;
            }
        });
        Play.pause();
        Assert.assertTrue(GameWorld.worldReady);
        // keyPressed is called straight on the canvas while paused, so the key arrives while
        // worldReady is still true.
        DoomRPG.gameScreen.keyPressed(DoomRPG.gameScreen.getKeyCode(Play.FIRE));
        Play.resume();
        Play.waitFrame();
        Assert.assertFalse(GameWorld.worldReady);
        // Within one frame the finished turn has walked the grunt's thing from column 7 to the
        // centre of column 6.
        Assert.assertEquals(6 * 64 + 32, OffscreenBuffer.things[0].x);
    }

    public static void explosion() {
        Play.newGame();
        rolling(50);
        Play.at(5, 2, 0);
        Play.pause();
        Actor shaman = monster(40);
        // Placing the shaman at (7,3) puts it right below the grunt at (7,2), so one blast reaches
        // both.
        place(shaman, 7, 3);
        Play.resume();
        // Two presses of # move the weapon selection on to index 7.
        Play.code(Canvas.KEY_POUND);
        Play.code(Canvas.KEY_POUND);
        Assert.assertEquals(7, PlayerStats.weaponIndex);
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(0, monster(30).node.path.getHealth());
        Assert.assertEquals(35, shaman.node.path.getHealth());
        Assert.assertEquals(0, shaman.node.path.getShield());
        // The player stands two tiles from the target and takes none of the blast.
        Assert.assertEquals(100, PlayerStats.stats.getHealth());
    }

    public static void revive() {
        Play.newGame();
        rolling(50);
        Play.at(5, 2, 192);
        Play.pause();
        Actor grunt = monster(30);
        Actor shaman = monster(40);
        place(shaman, 7, 3);
        // destroy() kills the grunt before the shaman's turn, leaving a body at (7,2) beside the
        // shaman at (7,3).
        grunt.destroy();
        GameWorld.enqueueTail(shaman);
        Play.resume();
        Play.press(Play.UP);
        Play.waitIdle();
        // The raised grunt returns at its full 30 health, linked at its old tile, with thing 0's
        // dead bit cleared.
        Assert.assertEquals(30, grunt.node.path.getHealth());
        Assert.assertSame(grunt, GameWorld.findEntityAt(7 * 64, 2 * 64, 2));
        Assert.assertEquals(0, OffscreenBuffer.things[0].flags & 0x1000000);
        Assert.assertEquals(Dialog.create(ScreenIds.msgRevived).arg("grunt").toString(), ScreenManager.messageLines[ScreenManager.messageCount - 1].toString());
    }

    public static void burst() {
        Play.newGame();
        rolling(50);
        Play.at(6, 2, 0);
        Play.pause();
        Actor grunt = monster(30);
        Actor shaman = monster(40);
        place(shaman, 7, 3);
        GameWorld.enqueueTail(shaman);
        // Attack 99 makes the first shot kill the grunt outright, so the second shot lands on the
        // body.
        PlayerStats.stats.setAttack(99);
        Play.resume();
        Play.press(Play.FIRE);
        Play.waitIdle();
        Play.press(Play.FIRE);
        Play.waitIdle();
        // Bit 0x10000 on the grunt's thing marks the burst body, and the shaman queued beside it
        // leaves tile (7,2) empty.
        Assert.assertEquals(0x10000, OffscreenBuffer.things[0].flags & 0x10000);
        Assert.assertEquals(0, grunt.node.path.getHealth());
        Assert.assertNull(GameWorld.findEntityAt(7 * 64, 2 * 64, 2));
    }

    public static void death() {
        Play.newGame();
        rolling(50);
        Play.at(6, 3, 64);
        Play.pause();
        // Health 2 is below the grunt's hit of 3 at the default skill, so one hit ends play, and
        // health stops at 0 rather than -1.
        PlayerStats.stats.setHealth(2);
        GameWorld.enqueueTail(monster(30));
        Play.resume();
        Play.press(Play.UP);
        Play.waitMenu(LevelData.DEATH);
        Assert.assertEquals(0, PlayerStats.stats.getHealth());
    }

    public static void barrier() {
        Play.newGame();
        rolling(50);
        Play.at(6, 5, 192);
        // Angle 192 from (6,5) steps the player to (6,6), facing the barrier at (6,7).
        Play.press(Play.UP);
        Play.waitIdle();
        Actor barrier = monster(70);
        Assert.assertTrue((barrier.thingRef & 0x40000) != 0);
        Play.pause();
        // Counter 0 is set to 10 while paused. One shot of 6 leaves 4, and the second shot's 6
        // takes it past zero and breaks the barrier.
        GameWorld.counters[0] = 10;
        Play.resume();
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(4, GameWorld.counters[0]);
        Assert.assertEquals(Dialog.create(ScreenIds.msgBarrierDamaged).arg("barrier").arg("6").toString(), ScreenManager.messageLines[ScreenManager.messageCount - 1].toString());
        Play.press(Play.FIRE);
        Play.waitIdle();
        // Thing 4 gets the same 0x10000 bit as a burst body, and tile (6,7) is empty afterwards.
        Assert.assertEquals(0x10000, OffscreenBuffer.things[4].flags & 0x10000);
        Assert.assertNull(GameWorld.entityAt(6 * 64, 7 * 64));
    }

    /**
     * With the first two columns of the arena's row taken, the grunt the script brings in lands on
     * the third.
     */
    public static void arena() {
        Play.newGame();
        rolling(50);
        Play.at(6, 5, 192);
        Play.press(Play.UP);
        Play.waitIdle();
        Play.pause();
        // The placeholder level has rock on the arena's row; its cells are cleared first.
        for (int col = 14; col <= 18; ++col) {
            // cellGrid holds 32 cells to a row, so row 15, column col is index 15 * 32 + col.
            GameWorld.cellGrid[15 * 32 + col] = null;
        }
        Actor shaman = monster(40);
        // The shaman has 0 health yet is still linked at (15,15), so a body takes a column too;
        // the barrier takes (16,15).
        shaman.node.path.setHealth(0);
        GameWorld.unlinkEntity(shaman);
        GameWorld.linkEntity(shaman, 15, 15);
        GameWorld.unlinkEntity(monster(70));
        GameWorld.linkEntity(monster(70), 16, 15);
        // With the cursor cleared and no delay, pickNextTurn chooses at once, and the grunt the
        // script brings in acts next.
        GameWorld.turnCursor = null;
        GameWorld.turnDelay = 0;
        GameWorld.pickNextTurn();
        Assert.assertSame(monster(30), GameWorld.turnCursor);
        // The centre of column 17 is 17 * 64 + 32 = 1120.
        Assert.assertEquals(17 * 64 + 32, monster(30).node.x);
    }

    public static void rolls() {
        Play.toMainMenu();
        Pathing attacker = new Pathing();
        Pathing defender = new Pathing();
        attacker.init(50, 0, 8, 0, 0, 8);
        defender.init(50, 10, 0, 4, 99, 0);
        ItemDefinition plasma = ItemDefinition.definitions[5];
        rolling(0);
        // At a roll of 0 the first call returns 0; after the defender's agility is set to 10, the
        // same roll returns 2, and a roll of 50 returns 1.
        Assert.assertEquals(0, Pathing.rollHit(attacker, plasma, defender, 0));
        defender.setAgility(10);
        Assert.assertEquals(2, Pathing.rollHit(attacker, plasma, defender, 0));
        rolling(50);
        Assert.assertEquals(1, Pathing.rollHit(attacker, plasma, defender, 0));
        // 50 is 20 past 85 less agility 10 and 60 units of falloff at 256 units away.
        Assert.assertEquals(0, Pathing.rollHit(attacker, plasma, defender, 65536 * 3));
        rolling(3);
        // 12 + 3 and a quarter of attack 8, less defense 4; the extra 2 is not defended.
        int[] parts = Pathing.rollDamage(attacker, plasma, defender, 256, 0);
        Assert.assertEquals(13, parts[0]);
        Assert.assertEquals(2, parts[1]);
        // Doubling the 256 figure scales the damage before defense: 17 * 2 = 34, less 4, gives 30,
        // and the undefended 2 becomes 4.
        parts = Pathing.rollDamage(attacker, plasma, defender, 512, 0);
        Assert.assertEquals(30, parts[0]);
        Assert.assertEquals(4, parts[1]);
        // The defender's 10 shield absorbs 10 of the 15, and the other 5 plus the undefended 2
        // come off its 50 health, leaving 43.
        defender.damage(15, 2);
        Assert.assertEquals(0, defender.getShield());
        Assert.assertEquals(43, defender.getHealth());
    }
}
