import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas and its loop. States: 1 play, 2 a battle round, 4 loading a level, 8 a menu,
 * 13 a script's particle effect. Keys are queued by the event thread and handled by the loop, so
 * all game state changes on the loop's thread.
 */
public final class ScreenView extends GameCanvas implements Runnable {
    /**
     * State number of the loading screen. While it is set, update loads the whole level in one
     * frame.
     */
    public static final int loadScreen = 4;
    /**
     * Direction bits by facing quarter (east, north, west, south), in the order facingBit rounds
     * to.
     */
    private static final int[] ANGLE_BITS = {0x20, 0x10, 0x80, 0x40};
    public static Object stateLock;
    /**
     * Written by other threads. The loop reads it under stateLock, and no frame runs while it is
     * true.
     */
    public static boolean inBackground;
    public static long memoryUsed;
    /**
     * The time of the current frame.
     */
    public static long now;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasHeight;
    public static int centerX;
    public static int titleY;
    public static int offsetX;
    public static int offsetY;
    /**
     * The player's tile centre and facing (256 steps, 0 east, 64 north); the eye (cameraX, cameraY
     * and cameraAngle) moves toward them a few units a frame. dirX and dirY are the 16.16 step
     * forward.
     */
    public static int viewX;
    public static int viewY;
    public static int viewAngle;
    public static int cameraX;
    public static int cameraY;
    public static int cameraAngle;
    public static int dirX;
    public static int dirY;
    public static int state;
    public static boolean repaintPending;
    /**
     * Either flag makes draw render the 3D view again, and draw clears both when it does.
     */
    public static boolean forceRefresh;
    /**
     * Door segments sliding open or shut, with the steps left and the move of each step.
     */
    public static final MapObject[] overlays = new MapObject[8];
    /**
     * overlayCount counts the taken slots of overlays; overlayHead is the segment that began
     * sliding most recently.
     */
    public static int overlayCount;
    public static MapObject overlayHead;
    /**
     * Three ints per overlay slot: the steps left, then the x and y move of each step.
     */
    private static final int[] slides = new int[24];
    public static Graphics graphics;
    public static Canvas canvas;
    public static Object hudView;
    public static String playerName;
    public static boolean soundEnabled;
    /**
     * 2 until the options change it; the tests treat 3 as the hardest.
     */
    public static int difficulty = 2;
    /**
     * The map being played, or being loaded in state 4.
     */
    public static String mapPath;
    /**
     * Non-null while a dialog is open. It takes the keys and holds the world's turn, timed effects
     * and map loads.
     */
    public static StringBuffer dialogText;
    public static boolean dialogAsk;
    public static String softLeft;
    public static String softRight;
    /**
     * Set by a step, and cleared when the eye arrives and the tile's scripts fire.
     */
    private static boolean stepPending;
    private static boolean turnAfterBattle;
    private static int progress;
    /**
     * Keys waiting for the loop. A press beyond 16 is dropped.
     */
    private static final int[] keys = new int[16];
    static int keyCount;
    private static Font font;

    public ScreenView(DoomRPG midlet) {
        super(false);
        this.setFullScreenMode(true);
        canvas = this;
        hudView = this;
        graphics = this.getGraphics();
        screenWidth = this.getWidth();
        screenHeight = canvasHeight = this.getHeight();
        centerX = screenWidth >> 1;
        titleY = screenHeight >> 1;
    }

    /**
     * run locks on stateLock, and this creates it, so this runs before start.
     */
    public static final void initStatics() {
        stateLock = new Object();
        inBackground = false;
        state = 0;
        mapPath = null;
        dialogText = null;
        keyCount = 0;
    }

    public final void start() {
        new Thread(this).start();
    }

    /**
     * Runs on the event thread and only queues the code, so game state changes only on the loop's
     * thread.
     */
    protected final void keyPressed(int keyCode) {
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[keyCount++] = keyCode;
            }
        }
    }

    public final void run() {
        try {
            // If setup fails, the thread ends and no frame ever runs.
            startUp();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        long last = System.currentTimeMillis();
        while (true) {
            boolean background;
            synchronized (stateLock) {
                background = inBackground;
            }
            if (background) {
                // Kept current while hidden, so the first frame back does not get the whole pause
                // as its ms.
                last = System.currentTimeMillis();
            } else {
                now = System.currentTimeMillis();
                int ms = (int) (now - last);
                last = now;
                this.handleKeys();
                update(ms);
                draw(graphics);
                this.flushGraphics();
            }
            try {
                // Slower polling while hidden; otherwise about 30 ms between frames plus the
                // frame's own time.
                Thread.sleep(background ? 100 : 30);
            } catch (InterruptedException e) {
            }
        }
    }

    private static Image image(String path) throws Exception {
        return Image.createImage(path);
    }

    /**
     * Sets up the renderer between the two 20-pixel bars, the message slots, the pools, the
     * settings and the art, then opens the first menu: the sound question while no settings are
     * saved.
     */
    private static void startUp() throws Exception {
        OffscreenBuffer.screenWidth = screenWidth;
        // Two 20-pixel bars take 40 rows: a 220-pixel screen leaves a 180-row view with the
        // horizon at 90.
        OffscreenBuffer.screenHeight = screenHeight - 40;
        OffscreenBuffer.horizon = OffscreenBuffer.screenHeight >> 1;
        OffscreenBuffer.pixels = new int[OffscreenBuffer.screenWidth * OffscreenBuffer.screenHeight];
        OffscreenBuffer.initialize();
        ScreenManager.initMessageBuffers();
        GameWorld.initPools();
        playerName = ScreenIds.playerText;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ScreenManager.tileImage = image("/tile.png");
        ScreenManager.iconSheet = image("/icons.png");
        ScreenManager.statusIconSheet = image("/faces.png");
        ScreenManager.pickupSheet = image("/arrows.png");
        ScreenManager.faceImage = image("/label.png");
        ItemListScreen.cursorImage = image("/cursor.png");
        ItemListScreen.backgroundImage = image("/background.png");
        int first = LevelData.MAIN;
        try {
            GameWorld.loadConfig();
        } catch (RecordStoreException e) {
            // No stored settings: ask the first-start questions and delete nothing.
            first = LevelData.FIRST_START;
        } catch (Exception e) {
            // Saves of another version cannot be read.
            GameWorld.deleteAllStores();
            first = LevelData.FIRST_START;
        }
        // After loadConfig, so the stored sound choice decides muting and music.
        MusicPlayer.muted = !soundEnabled;
        GameWorld.playMusic = soundEnabled;
        // No frame has run yet, so now is set here for the first menu.
        now = System.currentTimeMillis();
        ItemListScreen.setScreen(first);
    }

    private void handleKeys() {
        while (true) {
            int key;
            synchronized (keys) {
                if (keyCount == 0) {
                    return;
                }
                key = keys[0];
                // Takes the oldest key and shifts the rest down. The lock covers only the copy,
                // not the handling of the key.
                System.arraycopy(keys, 1, keys, 0, --keyCount);
            }
            int action = 0;
            try {
                // A code with no game action throws, and action stays 0.
                action = this.getGameAction(key);
            } catch (IllegalArgumentException e) {
            }
            // Number keys go to the cheat code before any action test, so they never move the menu
            // cursor.
            if (state == 8) {
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    ItemListScreen.handleCheatCode(key - Canvas.KEY_NUM0);
                } else if (action == Canvas.UP) {
                    ItemListScreen.selectPrevious();
                } else if (action == Canvas.DOWN) {
                    ItemListScreen.selectNext();
                } else if (action == Canvas.LEFT) {
                    ItemListScreen.pageUp();
                } else if (action == Canvas.RIGHT) {
                    ItemListScreen.pageDown();
                } else if (action == Canvas.FIRE) {
                    ItemListScreen.confirmSelection();
                } else if (key == -7) {
                    ItemListScreen.restoreSavedScreen();
                }
            } else if (dialogText != null) {
                // FIRE or -6 accepts. -7 declines a question but only dismisses a plain message.
                if (action == Canvas.FIRE || key == -6) {
                    closeDialog(true);
                } else if (key == -7) {
                    closeDialog(!dialogAsk);
                }
            } else if (state == 1 && GameWorld.worldReady && !stepPending) {
                // A key during the world's turn finishes it at once.
                GameWorld.updateTurn();
            } else if (state == 1 && idle()) {
                if (key == -6 || key == -7) {
                    ItemListScreen.setScreen(LevelData.GAME);
                } else if (key == Canvas.KEY_POUND) {
                    PlayerStats.nextWeapon();
                    refreshView();
                } else if (action == Canvas.UP) {
                    move(1);
                } else if (action == Canvas.DOWN) {
                    move(-1);
                } else if (action == Canvas.LEFT) {
                    // Angles run counterclockwise, so left adds a quarter turn and right takes one
                    // away.
                    turn(64);
                } else if (action == Canvas.RIGHT) {
                    turn(-64);
                } else if (action == Canvas.FIRE) {
                    fire();
                }
            }
        }
    }

    /**
     * The player may act: the eye has arrived, the world's turn, any wait, level change and
     * battle cooldown are over.
     */
    static boolean idle() {
        return cameraX == viewX && cameraY == viewY && cameraAngle == viewAngle && !stepPending && !turnAfterBattle
            && !GameWorld.worldReady && GameWorld.nextEventTime == 0 && GameWorld.pendingMap == 0 && now > BattleRound.cooldownEnd;
    }

    /**
     * One tile forward (1) or back (-1), unless a wall, a closed door or a blocking actor stands
     * there. The tile's scripts fire once the eye arrives.
     */
    private static void move(int sign) {
        // dirX >> 16 is the whole step along x. y is subtracted because north is positive in dirY
        // but lower y on the map.
        int x = viewX + sign * (dirX >> 16);
        int y = viewY - sign * (dirY >> 16);
        // Off the 0 to 2047 map or blocked: nothing changes and no turn passes.
        if (x < 0 || x >= 2048 || y < 0 || y >= 2048 || GameWorld.entityAt(x, y) == GameWorld.entities[0]
                || GameWorld.findEntityAt(x, y, 0xFF87) != null) {
            return;
        }
        // Called before viewX and viewY change, since it takes both the old and the new tile.
        GameWorld.setDirection(viewX, viewY, x, y);
        viewX = x;
        viewY = y;
        // The tile's scripts wait until the eye arrives (see update).
        stepPending = true;
    }

    private static void turn(int delta) {
        // + binds tighter than &, so the sum wraps into 0..255; 224 + 64 gives 32.
        viewAngle = viewAngle + delta & 255;
        setDirection();
    }

    private static void setDirection() {
        // The sine a quarter turn ahead is the cosine.
        dirX = OffscreenBuffer.sinTable[viewAngle + 64 & 255] << 6;
        dirY = OffscreenBuffer.sinTable[viewAngle & 255] << 6;
    }

    /**
     * Attacks the first monster, barrier or other target within four tiles ahead; with none, uses
     * the tile in front. Either costs a turn when something happens.
     */
    private static void fire() {
        int dx = dirX >> 16;
        // Negated as in move, because map y shrinks going north.
        int dy = -dirY >> 16;
        GameWorld.traceLine(viewX, viewY, viewX + 4 * dx, viewY + 4 * dy, null, 0xFE87);
        Actor target = GameWorld.hitCount > 0 ? GameWorld.hitBuffer[0] : null;
        if (target != null && (target.def.kind == 1 || target.def.kind == 10 || target.def.kind == 12)) {
            ItemDefinition weapon = ItemDefinition.definitions[PlayerStats.weaponIndex];
            // Weapon 0 spends nothing. An empty weapon gives way to the next one once, and one
            // round comes off before the battle begins.
            if (PlayerStats.weaponIndex != 0 && PlayerStats.weaponCounts[weapon.slot] <= 0) {
                PlayerStats.nextWeapon();
                weapon = ItemDefinition.definitions[PlayerStats.weaponIndex];
            }
            if (PlayerStats.weaponIndex != 0) {
                --PlayerStats.weaponCounts[weapon.slot];
            }
            BattleRound.begin(null, target);
            return;
        }
        GameWorld.setDirection(viewX, viewY, viewX + dx, viewY + dy);
        // Using the tile in front also takes the pickups (kinds 10 and 11) lying there.
        if (GameWorld.activateTile(viewX + dx, viewY + dy, GameWorld.moveDelta[0] | GameWorld.moveDelta[1])
                | GameWorld.clearEntitiesAt(viewX + dx, viewY + dy, false)) {
            GameWorld.beginTurn();
        }
    }

    /**
     * resume continues the tile's effects after the one that opened the dialog; without it, the
     * rest are dropped.
     */
    private static void closeDialog(boolean resume) {
        dialogText = null;
        refreshView();
        if (GameWorld.interactPending) {
            GameWorld.interactPending = false;
            if (resume) {
                GameWorld.applyTileEffects(GameWorld.interactSource, GameWorld.scanIndex + 1, GameWorld.scanFlags);
            }
        }
    }

    /**
     * Moves from toward to by at most step, never past it: 10 toward 40 by 16 gives 26, then 40.
     */
    private static int approach(int from, int to, int step) {
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    private static void update(int ms) {
        if (state == loadScreen) {
            // The whole level loads in this one frame, and pollFrame keeps the screen updating
            // meanwhile.
            loadLevel();
            return;
        }
        if (state == 8) {
            // Menus freeze the world: no particles, sounds, slides or turns.
            return;
        }
        ResourceCache.update(ms);
        GameWorld.updateSounds();
        for (int i = 0; i < overlays.length; ++i) {
            MapObject seg = overlays[i];
            if (seg != null && slides[i * 3] > 0) {
                --slides[i * 3];
                seg.start.x += slides[i * 3 + 1];
                seg.end.x += slides[i * 3 + 1];
                seg.start.y += slides[i * 3 + 2];
                seg.end.y += slides[i * 3 + 2];
                // On the last step the slot is freed for another segment.
                if (slides[i * 3] == 0) {
                    overlays[i] = null;
                    --overlayCount;
                }
                refreshView();
            }
        }
        if (state == 2) {
            if (!BattleRound.advance(graphics)) {
                setState(1);
                // A round with no acting actor, as fire begins it, hands the world its turn once
                // the cooldown ends.
                if (BattleRound.actor == null) {
                    turnAfterBattle = true;
                } else {
                    GameWorld.showEndMenu();
                }
            }
            return;
        }
        if (state == 13) {
            // The effect ends once its last particle is gone.
            if (ResourceCache.count == 0) {
                setState(1);
            }
            return;
        }
        // An eye at 240 turning to 16 goes +32 the short way: 0 after one frame, 16 after the
        // next.
        if (cameraX != viewX || cameraY != viewY || cameraAngle != viewAngle) {
            cameraX = approach(cameraX, viewX, 16);
            cameraY = approach(cameraY, viewY, 16);
            // Turns the shorter way round, 16 steps a frame.
            cameraAngle = cameraAngle + approach(0, (viewAngle - cameraAngle + 128 & 255) - 128, 16) & 255;
            refreshView();
        } else if (stepPending) {
            stepPending = false;
            // Only a completed step adds 0x400 to the move bits; fire passes them without it.
            GameWorld.activateTile(viewX, viewY, 0x400 | GameWorld.moveDelta[0] | GameWorld.moveDelta[1]);
            GameWorld.beginTurn();
        }
        // The world's turn after the player's round waits for the battle cooldown.
        if (turnAfterBattle && now > BattleRound.cooldownEnd) {
            turnAfterBattle = false;
            GameWorld.beginTurn();
        }
        if (dialogText == null) {
            if (GameWorld.worldReady) {
                GameWorld.advanceFrame();
            }
            // 0 means no wait. When it is due, the tile's effects resume after the entry that set
            // it.
            if (GameWorld.nextEventTime != 0 && now >= GameWorld.nextEventTime) {
                GameWorld.nextEventTime = 0;
                GameWorld.applyTileEffects(GameWorld.interactSource, GameWorld.scanIndex + 1, GameWorld.scanFlags);
            }
            GameWorld.loadPendingMap();
        }
        // Checked only in play, so a death during a battle shows once the round returns to state
        // 1.
        if (state == 1 && PlayerStats.stats.getHealth() <= 0) {
            ItemListScreen.setScreen(LevelData.DEATH);
        }
    }

    /**
     * Loads mapPath, applying the World record when continuing a save of this map, and starts
     * the player's turn there.
     */
    private static void loadLevel() {
        // The bar grows from empty with the pollFrame calls of this load.
        progress = 0;
        try {
            GameWorld.resetWorld();
            OffscreenBuffer.unloadLevel();
            OffscreenBuffer.loadMap(mapPath);
            OffscreenBuffer.loadLevelData();
            GameWorld.rebuildLevel();
            // Only slot 1 holds a World record to continue.
            if (GameWorld.restored && GameWorld.loadSlot == 1) {
                GameWorld.loadWorld();
            }
            // Clears a step or battle hand-off left over from the previous map.
            stepPending = false;
            turnAfterBattle = false;
            // Play starts before the start tile fires, which may open a menu, a dialog or an effect.
            setState(1);
            GameWorld.startGame();
            GameWorld.restored = false;
            GameWorld.showEndMenu();
            PlayerStats.playMusic(PlayerStats.musicTrack);
        } catch (Exception e) {
            // A level that fails to load returns to the main menu.
            e.printStackTrace();
            ItemListScreen.setScreen(LevelData.MAIN);
        }
    }

    private static void draw(Graphics g) {
        if (state == 8) {
            ItemListScreen.paint(g);
            // Menus numbered 20 and up keep the bars drawn over them.
            if (ItemListScreen.screenId >= 20) {
                drawBars(g);
            }
            return;
        }
        if (state == loadScreen) {
            return;
        }
        int w = OffscreenBuffer.screenWidth;
        int h = OffscreenBuffer.screenHeight;
        // The view is drawn again only when marked or while particles live; otherwise the last
        // frame's pixels stay.
        if (forceRefresh || repaintPending || ResourceCache.count > 0) {
            forceRefresh = false;
            repaintPending = false;
            OffscreenBuffer.setCamera(cameraX, cameraY, cameraAngle & 255);
            BattleRound.advance(g, 0, 0);
            ResourceCache.draw(OffscreenBuffer.pixels, w, h);
            // Placed below the 20-pixel top bar.
            g.drawRGB(OffscreenBuffer.pixels, 0, w, offsetX, 20 + offsetY, w, h, false);
            g.setColor(-1);
            if (softLeft != null) {
                // Soft key labels sit 12 pixels above the bottom of the view.
                drawText(g, softLeft, 2, 20 + h - 12, 0);
            }
            if (softRight != null) {
                drawText(g, softRight, screenWidth - 2, 20 + h - 12, Graphics.TOP | Graphics.RIGHT);
            }
            if (dialogText != null) {
                drawDialog(g);
            }
        }
        ScreenManager.drawFlashAndPickup(g);
        drawBars(g);
    }

    private static void drawBars(Graphics g) {
        g.setColor(-1);
        ScreenManager.drawMessageBar(g);
        ScreenManager.drawStatusBar(g);
    }

    /**
     * A box over the view with the text wrapped to its width, and the yes and no words when it
     * asks.
     */
    private static void drawDialog(Graphics g) {
        // Seven-pixel cells inside 8-pixel margins, so a 176-pixel width gives 22 columns.
        int cols = (screenWidth - 16) / 7;
        String text = dialogText.toString();
        // Lines are cut every cols characters, not at spaces. 50 characters at 22 make 3 lines,
        // plus one for yes and no.
        int lines = (text.length() + cols - 1) / cols + (dialogAsk ? 1 : 0);
        int y = 20 + (OffscreenBuffer.screenHeight - lines * 12) / 2;
        g.setColor(0xff202060);
        g.fillRect(4, y - 4, screenWidth - 8, lines * 12 + 8);
        g.setColor(-1);
        // y ends one line below the text, where yes and no go.
        for (int i = 0; i < text.length(); i += cols, y += 12) {
            drawText(g, text.substring(i, Math.min(text.length(), i + cols)), 8, y, 0);
        }
        if (dialogAsk) {
            drawText(g, ScreenIds.yesText, 8, y, 0);
            drawText(g, ScreenIds.noText, screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, 0, -1L);
    }

    public static final void drawText(Graphics g, StringBuffer text, int x, int y, int anchor, long count) {
        drawText(g, text.toString(), x, y, anchor, 0, count);
    }

    public static final void drawText(Graphics g, StringBuffer text, int x, int y, int anchor, int start, long count) {
        drawText(g, text.toString(), x, y, anchor, start, count);
    }

    /**
     * Draws count characters (all for -1) from start, 7 pixels apart and 12 a line; '\n' breaks
     * the line and '\u0080' is the filler stroke. HCENTER and RIGHT anchors move x by the width
     * of the longest line.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int start, long count) {
        // -1 draws to the end; any other count is clipped to the text.
        int end = count < 0 ? text.length() : (int) Math.min(text.length(), start + count);
        int width = 0;
        // i reaches end so the last line is measured. lineLength restarts at -1 because the loop's
        // ++ brings it to 0.
        for (int i = start, lineLength = 0; i <= end; ++i, ++lineLength) {
            if (i == end || text.charAt(i) == '\n') {
                width = Math.max(width, lineLength * 7);
                lineLength = -1;
            }
        }
        // Only the horizontal anchor bits count; text is always drawn from its top.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        g.setFont(font);
        for (int i = start, cx = x; i < end; ++i, cx += 7) {
            char c = text.charAt(i);
            if (c == '\n') {
                // Set to x - 7 because the loop adds 7 before the next character, so every line
                // starts at the same x.
                cx = x - 7;
                y += 12;
            } else if (c == '\u0080') {
                g.drawLine(cx, y + 6, cx + 5, y + 6);
            } else {
                g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static final void drawImageRegion(Image image, int x0, int y0, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, x0, y0, w, h, transform, x, y, anchor);
    }

    public static final void drawScrollBar(Graphics g, int y, int h, int first, int last, int total) {
        g.setColor(0xff404040);
        g.fillRect(screenWidth - 5, y, 3, h);
        g.setColor(-1);
        // The thumb is in proportion, and total must be above 0. h 100, first 10, last 30 and
        // total 50 give a 40-pixel thumb 20 down.
        g.fillRect(screenWidth - 5, y + h * first / total, 3, h * (last - first) / total);
    }

    public static final void flush() {
        ((GameCanvas) canvas).flushGraphics();
    }

    /**
     * One tick of long blocking work (loading, saving): the progress line grows and the screen
     * is shown.
     */
    public static final void pollFrame() {
        ++progress;
        if (state == loadScreen) {
            // Only the loading screen is cleared; elsewhere the bar is drawn over what is shown.
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(-1);
            drawText(graphics, ScreenIds.loadingText, centerX, titleY - 24, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(-1);
        // Wraps at the screen width: at 176 wide, 25 ticks give 200 % 176 = 24 pixels.
        graphics.fillRect(0, screenHeight - 4, progress * 8 % screenWidth, 4);
        flush();
        // Lets the event thread run during the long work.
        Thread.yield();
    }

    public static final void setState(int newState) {
        state = newState;
        refreshView();
    }

    public static final void setDifficulty(int level) {
        difficulty = level;
    }

    public static final void loadMap(String path) {
        mapPath = path;
        setState(loadScreen);
    }

    public static final void requestRepaint() {
        repaintPending = true;
    }

    public static final void refreshView() {
        forceRefresh = true;
    }

    public static final void clearFlashState() {
        refreshView();
    }

    /**
     * Puts the eye on the player's tile and facing at once.
     */
    public static final void resetView() {
        cameraX = viewX;
        cameraY = viewY;
        cameraAngle = viewAngle;
        setDirection();
        refreshView();
        repaintPending = true;
    }

    /**
     * The direction bit of the facing, as GameWorld.setDirection gives for a step that way.
     */
    public static final int facingBit() {
        // Adding 32 rounds to the nearest quarter, so 100 gives index 2, west.
        return ANGLE_BITS[(viewAngle + 32 >> 6) & 3];
    }

    /**
     * A door segment has opened or shut: it slides along its own length into the wall, or back,
     * over eight frames. A door that turns mid-slide goes back the way it came.
     */
    public static final void markObjectChanged(MapObject seg) {
        int free = -1;
        for (int i = 0; i < overlays.length; ++i) {
            if (overlays[i] == seg) {
                // Reversing mid-slide retraces the distance covered: with 3 steps left, it goes 5
                // back.
                slides[i * 3] = 8 - slides[i * 3];
                slides[i * 3 + 1] = -slides[i * 3 + 1];
                slides[i * 3 + 2] = -slides[i * 3 + 2];
                return;
            }
            if (overlays[i] == null && free < 0) {
                free = i;
            }
        }
        // With all eight slots busy, the segment gets no slide.
        if (free < 0) {
            return;
        }
        // Flag 0x40 sets which way along its length the segment moves.
        int sign = (seg.flags & 0x40) != 0 ? 1 : -1;
        overlays[free] = overlayHead = seg;
        ++overlayCount;
        slides[free * 3] = 8;
        // Integer division: a 60-unit segment moves 7 a step, 56 in all.
        slides[free * 3 + 1] = sign * (seg.end.x - seg.start.x) / 8;
        slides[free * 3 + 2] = sign * (seg.end.y - seg.start.y) / 8;
    }

    public static final void openDialog(StringBuffer text, boolean ask) {
        dialogText = text;
        dialogAsk = ask;
        refreshView();
    }

    public static final void openScriptDialog(StringBuffer text) {
        openDialog(text, false);
    }

    /**
     * The soft key labels shown at the foot of the view; null shows none.
     */
    public static final void showMessage(String left, String right) {
        softLeft = left;
        softRight = right;
        refreshView();
    }

    public static final void setPaused(boolean paused) {
        GameWorld.paused = paused;
    }

    /**
     * Drops the keys pressed while the game could not take them.
     */
    public static final void pauseInput(boolean keep) {
        // keep false empties the queue.
        if (!keep) {
            synchronized (keys) {
                keyCount = 0;
            }
        }
    }

    /**
     * A tone of the given frequency in Hz, duration in tenths of a second and volume (0 full).
     */
    public static final void playTone(int frequency, int duration, int volume) {
        if (!soundEnabled) {
            return;
        }
        // MIDI note 69 is 440 Hz; each semitone is a factor of about 1.0595.
        int note = 69;
        // Counts semitones up from 69, in thousandths of a hertz, while the target lies above the
        // next one, then counts down. The note stays within 0..127, and 440 Hz gives 69.
        for (long f = 440000; frequency * 1000L > f * 10595 / 10000 && note < 127; f = f * 10595 / 10000) {
            ++note;
        }
        for (long f = 440000; frequency * 1000L < f && note > 0; f = f * 10000 / 10595) {
            --note;
        }
        try {
            // Tenths become milliseconds, and volume 0 means full. A tone the device refuses is
            // skipped.
            Manager.playTone(note, duration * 100, volume == 0 ? 100 : volume);
        } catch (Exception e) {
        }
    }
}
