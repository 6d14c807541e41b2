import javax.microedition.lcdui.Canvas;

import org.junit.Assert;

/**
 * Drives the running game as a player does, from inside its class loader: keys go through the
 * canvas, and waits poll the game state the loop changes.
 */
public final class Play {
    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int FIRE = Canvas.FIRE;

    /**
     * A condition the game reaches on its own thread.
     */
    public abstract static class Until {
        public abstract boolean done();
    }

    public static void press(int action) {
        // The game action is turned into this device's key code, as a real key press would send.
        code(DoomRPG.gameScreen.getKeyCode(action));
    }

    public static void code(int keyCode) {
        waitFor("the canvas", new Until() {
            public boolean done() {
                // The wait lasts until the game leaves state 0, so the key reaches a started
                // canvas.
                return ScreenView.state != 0;
            }
        });
        DoomRPG.gameScreen.keyPressed(keyCode);
        waitFrame();
    }

    /**
     * Waits until the loop has taken every queued key and finished the frame that handled it.
     */
    public static void waitFrame() {
        waitFor("the keys to be taken", new Until() {
            public boolean done() {
                return ScreenView.keyCount == 0;
            }
        });
        final long frame = ScreenView.now;
        waitFor("the next frame", new Until() {
            public boolean done() {
                // A loop in the background draws no frames, so that state also ends the wait, as
                // after exit.
                return ScreenView.now != frame || ScreenView.inBackground;
            }
        });
    }

    public static void digits(String typed) {
        for (int i = 0; i < typed.length(); ++i) {
            // Only the characters 0 to 9 map to number keys.
            code(Canvas.KEY_NUM0 + typed.charAt(i) - '0');
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void waitFor(String what, Until until) {
        // 300 polls × 20 ms give six seconds. The failure message then records the state for the
        // diagnosis.
        for (int i = 0; i < 300; ++i) {
            if (until.done()) {
                return;
            }
            sleep(20);
        }
        Assert.fail("timed out waiting for " + what + " in state " + ScreenView.state + ", menu " + ItemListScreen.screenId
            + ", turn " + GameWorld.worldReady + ", wait " + GameWorld.nextEventTime + ", dialog " + ScreenView.dialogText);
    }

    public static void waitMenu(final int id) {
        waitFor("menu " + id, new Until() {
            public boolean done() {
                // Both state 8 and the menu id must match, since the id alone may be left from an
                // earlier menu.
                return ScreenView.state == 8 && ItemListScreen.screenId == id;
            }
        });
    }

    /**
     * Waits until the player can act again.
     */
    public static void waitIdle() {
        waitFor("the player's turn", new Until() {
            public boolean done() {
                return ScreenView.state == 1 && ScreenView.idle();
            }
        });
    }

    /**
     * Stops the loop between frames, as pauseApp does, so a scenario can set up state.
     */
    public static void pause() {
        synchronized (ScreenView.stateLock) {
            ScreenView.inBackground = true;
        }
        // The loop gets 250 ms to see the flag before the scenario changes state.
        sleep(250);
    }

    public static void resume() {
        synchronized (ScreenView.stateLock) {
            ScreenView.inBackground = false;
        }
        sleep(100);
    }

    /**
     * Puts the player on a tile of the level, facing east (0), north (64), west (128) or south
     * (192), with the monsters kept asleep.
     */
    public static void at(int col, int row, int facing) {
        pause();
        PlayerStats.noClip = true;
        ScreenView.viewX = col * 64 + 32;
        ScreenView.viewY = row * 64 + 32;
        ScreenView.viewAngle = facing;
        // The view is rebuilt from the fields written while paused.
        ScreenView.resetView();
        resume();
        waitIdle();
    }

    /**
     * From a first start: sound off at the question, then the main menu.
     */
    public static void toMainMenu() {
        waitMenu(LevelData.FIRST_START);
        // Down then fire answers the first start question with no sound.
        press(DOWN);
        press(FIRE);
        waitMenu(LevelData.MAIN);
    }

    /**
     * From the main menu: the options, with the skill row selected.
     */
    public static void toOptions() {
        // As MenuTest.navigate shows, one press down goes from new game to options.
        press(DOWN);
        press(FIRE);
        waitMenu(LevelData.OPTIONS);
    }

    /**
     * From the main menu: the options, where fire on the sound row turns it on or off.
     */
    public static void toggleSound() {
        toOptions();
        press(DOWN);
        press(FIRE);
    }

    /**
     * From the main menu: a new game in the placeholder level, the player's turn on its start.
     */
    public static void newGame() {
        toMainMenu();
        press(FIRE);
        waitIdle();
    }
}
