/*
 * Plays the placeholder level from a new game and checks the view, steps, doors, tile scripts and
 * exits through the statics the renderer and world expose. Positions are tile centres, 64 units to
 * a tile plus 32, so the start (2,2) is 160 on both axes. Each scenario runs in a fresh MIDlet
 * through Harness.run.
 */
import org.junit.Assert;
import org.junit.Test;

/**
 * The placeholder level, played from a new game: the view, steps, doors and tile scripts.
 */
public final class LevelTest {
    @Test
    public void newGameLoadsTheLevelAndDrawsItsWalls() throws Throwable {
        Harness.run(LevelTest.class, "load");
    }

    @Test
    public void aStepMovesThePlayerAndAWallStopsIt() throws Throwable {
        Harness.run(LevelTest.class, "step");
    }

    @Test
    public void theDoorOpensAndTheLockedOneNeedsItsKey() throws Throwable {
        Harness.run(LevelTest.class, "doors");
    }

    @Test
    public void theMessageTileShowsItsText() throws Throwable {
        Harness.run(LevelTest.class, "message");
    }

    @Test
    public void aDialogClosesAndTheScanGoesOnAfterItsWait() throws Throwable {
        Harness.run(LevelTest.class, "dialog");
    }

    @Test
    public void theTerminalTileOpensItsMenu() throws Throwable {
        Harness.run(LevelTest.class, "terminal");
    }

    @Test
    public void theExitTilesLeadThroughTheTransitionAndToTheEnding() throws Throwable {
        Harness.run(LevelTest.class, "exit");
    }

    public static void load() {
        Play.newGame();
        Assert.assertEquals("/junction.bsp", ScreenView.mapPath);
        Assert.assertEquals("Junction", OffscreenBuffer.mapName.toString());
        Assert.assertEquals(2 * 64 + 32, ScreenView.viewX);
        Assert.assertEquals(2 * 64 + 32, ScreenView.viewY);
        // wallMappings holds two entries per texture, and the odd one gives the palette index.
        // That colour for texture number 1 must cover more than 1000 pixels of the drawn view.
        int wall = OffscreenBuffer.palette[OffscreenBuffer.wallMappings[OffscreenBuffer.wallTextureNumbers[1] * 2 + 1]];
        int drawn = 0;
        for (int i = 0; i < OffscreenBuffer.pixels.length; ++i) {
            if (OffscreenBuffer.pixels[i] == wall) {
                ++drawn;
            }
        }
        Assert.assertTrue("wall pixels: " + drawn, drawn > 1000);
    }

    public static void step() {
        Play.newGame();
        Play.press(Play.LEFT);
        Play.waitIdle();
        // LEFT turns the view to 64, which faces decreasing y. One UP takes viewY from 160 to 96,
        // and the next UP is stopped by a wall.
        Assert.assertEquals(64, ScreenView.viewAngle);
        Play.press(Play.UP);
        Play.waitIdle();
        Assert.assertEquals(96, ScreenView.viewY);
        Play.press(Play.UP);
        Play.waitIdle();
        Assert.assertEquals(96, ScreenView.viewY);
        Assert.assertEquals(2 * 64 + 32, ScreenView.viewX);
    }

    /**
     * Returns the first seg with this texture and flag bit 8 set. The loop has no end test, so
     * such a seg must exist.
     */
    private static MapObject door(int texture) {
        for (int i = 0; ; ++i) {
            if (OffscreenBuffer.segs[i].texture == texture && (OffscreenBuffer.segs[i].flags & 8) != 0) {
                return OffscreenBuffer.segs[i];
            }
        }
    }

    public static void doors() {
        Play.newGame();
        Play.at(3, 2, 0);
        MapObject door = door(10);
        Play.press(Play.UP);
        Assert.assertEquals(3 * 64 + 32, ScreenView.viewX);
        // FIRE sets flag 0x40 on the door. Its slide runs until overlayCount falls to 0 and leaves
        // the door's start point at y = 3 * 64.
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(0x40, door.flags & 0x40);
        Play.waitFor("the door to slide open", new Play.Until() {
            public boolean done() {
                return ScreenView.overlayCount == 0;
            }
        });
        Assert.assertEquals(3 * 64, door.start.y);
        Play.press(Play.UP);
        Play.waitIdle();
        Assert.assertEquals(4 * 64 + 32, ScreenView.viewX);

        // Angle 192 at (6,4) faces the locked door, texture 9. Without the key, FIRE leaves it
        // shut and shows the red-key message, and a step stays on row 4.
        Play.at(6, 4, 192);
        MapObject locked = door(9);
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(0, locked.flags & 0x40);
        Assert.assertEquals(ScreenIds.msgRedKey, ScreenManager.messageLines[0].toString());
        Play.press(Play.UP);
        Play.waitIdle();
        Assert.assertEquals(4 * 64 + 32, ScreenView.viewY);
        // Angle 128 faces the key at (5,4). FIRE picks it up, counts it in PlayerStats.keys and
        // empties that tile.
        Play.at(6, 4, 128);
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(1, PlayerStats.keys);
        Assert.assertNull(GameWorld.entityAt(5 * 64, 4 * 64));
        // With the key held, the locked door opens and takes texture 10, the plain door's texture.
        Play.at(6, 4, 192);
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(0x40, locked.flags & 0x40);
        Assert.assertEquals(10, locked.texture);
    }

    public static void message() {
        Play.newGame();
        // Turning right and stepping onto the message tile puts text string 1 as the first message
        // line.
        Play.press(Play.RIGHT);
        Play.waitIdle();
        Play.press(Play.UP);
        Play.waitIdle();
        Assert.assertEquals(OffscreenBuffer.textStrings[1].toString(), ScreenManager.messageLines[0].toString());
    }

    public static void dialog() {
        Play.newGame();
        Play.at(2, 1, 128);
        // Stepping from (2,1) at angle 128 triggers a script that shows text string 3 as a dialog.
        Play.press(Play.UP);
        Play.waitFor("the dialog", new Play.Until() {
            public boolean done() {
                return ScreenView.dialogText != null;
            }
        });
        Assert.assertSame(OffscreenBuffer.textStrings[3], ScreenView.dialogText);
        // FIRE closes the dialog at once. The script then waits until nextEventTime before it
        // queues text string 4.
        Play.press(Play.FIRE);
        Assert.assertNull(ScreenView.dialogText);
        Assert.assertTrue(GameWorld.nextEventTime > ScreenView.now);
        Play.waitFor("the message after the wait", new Play.Until() {
            public boolean done() {
                return ScreenManager.messageCount > 0 && OffscreenBuffer.textStrings[4].toString().equals(ScreenManager.messageLines[0].toString());
            }
        });
    }

    public static void terminal() {
        Play.newGame();
        Play.at(2, 2, 128);
        // FIRE from (2,2) at angle 128 opens the TERMINAL menu. Seven rows are reserved, and the
        // first row's text begins text string 7.
        Play.press(Play.FIRE);
        Play.waitMenu(LevelData.TERMINAL);
        Assert.assertEquals(7, ItemListScreen.reserved);
        Assert.assertTrue(OffscreenBuffer.textStrings[7].toString().startsWith(ItemListScreen.items[0].text));
        Play.press(Play.FIRE);
        Play.waitIdle();
    }

    public static void exit() {
        Play.newGame();
        // The exit tile at (5,6) leads to the transition menu. FIRE there loads the next map,
        // which starts the player at tile (1,2).
        Play.at(5, 6, 192);
        Play.press(Play.UP);
        Play.waitMenu(LevelData.TRANSITION);
        Play.press(Play.FIRE);
        Play.waitIdle();
        Assert.assertEquals(1 * 64 + 32, ScreenView.viewX);
        Assert.assertEquals(2 * 64 + 32, ScreenView.viewY);
        // The second exit, at (7,6), goes to the ending menu and leaves /endgame.bsp as the next
        // map path.
        Play.at(7, 6, 192);
        Play.press(Play.UP);
        Play.waitMenu(LevelData.ENDING);
        Assert.assertEquals("/endgame.bsp", TransitionScreen.nextMapPath.toString());
    }
}
