/**
 * The menus: buildMenu fills ItemListScreen.items for a menu id and select runs the chosen row,
 * returning the next id (the same id stays, 0 returns to the game). Ids below 20 fill the screen;
 * 20 and up sit in the 3D view between the bars.
 */
public final class LevelData {
    public static final int MAIN = 1;
    public static final int OPTIONS = 3;
    public static final int FIRST_START = 10;
    public static final int TRANSITION = 11;
    public static final int ENDING = 12;
    public static final int GAME = 20;
    public static final int DEATH = 21;
    public static final int GAME_OPTIONS = 23;
    public static final int PREVIEW = 26;
    public static final int SECRET = 29;
    public static final int TERMINAL = 35;
    public static final int VIEWER = 37;
    /**
     * The decoration whose sprite menus 26 and 37 show (variant 25 + previewId), -1 for none.
     */
    public static int previewId = -1;
    /**
     * The rows that read and write the saved game: [0] continue or load, [1] save.
     */
    public static final ListEntry[] saveSlots = {new ListEntry(null, null, 0), new ListEntry(null, null, 0)};
    /**
     * The menu built last: rebuilding it keeps the selection, another menu starts at the top.
     */
    private static int lastMenu = MAIN;
    /**
     * Where the secret menu goes back to: the menu its code was typed in.
     */
    private static int secretReturn = MAIN;

    private static ListEntry row(String text) {
        return new ListEntry(text, null, 0);
    }

    private static ListEntry heading(String text) {
        return new ListEntry(ItemListScreen.padCenter(text), null, 3);
    }

    /**
     * The two shared entries are rewritten on every build rather than replaced, and flags 1
     * disables the row, for instance when no saved game exists.
     */
    private static ListEntry slot(int i, String text, boolean enabled) {
        saveSlots[i].text = text;
        saveSlots[i].flags = enabled ? 0 : 1;
        return saveSlots[i];
    }

    public static final void buildMenu(int id) {
        ListEntry[] items;
        // Menus that set neither keep layout 6, and -1 is stored as the screen to go back to.
        int layout = 6;
        int back = -1;
        switch (id) {
            case MAIN:
                // Row indices here (0 heading, 1 new game, 2 continue, 3 options, 4 exit) are the
                // ones select tests for MAIN.
                items = new ListEntry[] {heading(ScreenIds.titleText), row(ScreenIds.newGameText),
                    slot(0, ScreenIds.continueText, GameWorld.hasSavedGame()), row(ScreenIds.optionsText), row(ScreenIds.exitText)};
                layout = 0;
                break;
            case OPTIONS:
            case GAME_OPTIONS:
                items = new ListEntry[] {heading(ScreenIds.optionsText), new ListEntry(ScreenIds.skillText, null, 0),
                    new ListEntry(ScreenIds.soundText, null, 0), row(ScreenIds.backText)};
                showOptions(items);
                layout = 1;
                // The Back row, index 3, returns through savedScreenId: to the title menu from
                // menu 3 and to the in-game menu from menu 23.
                back = id == OPTIONS ? MAIN : GAME;
                break;
            case FIRST_START:
                items = new ListEntry[] {heading(ScreenIds.soundQuestionText), row(ScreenIds.yesText), row(ScreenIds.noText)};
                break;
            case TRANSITION:
                items = new ListEntry[] {heading(ScreenIds.levelDoneText), row(ScreenIds.continueText)};
                break;
            case ENDING:
                items = new ListEntry[] {heading(ScreenIds.endText), row(ScreenIds.mainMenuText)};
                break;
            case GAME:
                items = new ListEntry[] {row(ScreenIds.resumeText), slot(1, ScreenIds.saveText, true),
                    slot(0, ScreenIds.loadText, GameWorld.hasSavedGame()), row(ScreenIds.optionsText), row(ScreenIds.quitText)};
                // 0 is the id select returns to go back to the game.
                back = 0;
                break;
            case PREVIEW:
                // previewId is 0 to 2 here, set by the secret menu's rows 1 to 3, so the heading
                // names the decoration of variant 25 to 27.
                items = new ListEntry[] {heading(SpriteSheet.byKey((byte) 4, (byte) (previewId + 25)).label), row(ScreenIds.backText)};
                back = SECRET;
                break;
            case SECRET:
                // Previews draw sprites of the loaded level, so they wait for one.
                int flags = OffscreenBuffer.shapeData != null ? 0 : 1;
                items = new ListEntry[] {heading(ScreenIds.secretText), new ListEntry(ScreenIds.lampName, null, flags),
                    new ListEntry(ScreenIds.pillarName, null, flags), new ListEntry(ScreenIds.plantName, null, flags),
                    new ListEntry(ScreenIds.spritesText, null, flags), row(ScreenIds.backText)};
                // Only menus outside the secret group are recorded, so going Secret, Preview,
                // Secret from Options still leads back to Options.
                if (lastMenu != PREVIEW && lastMenu != SECRET && lastMenu != VIEWER) {
                    secretReturn = lastMenu;
                }
                back = secretReturn;
                break;
            case TERMINAL:
                // The level's text, cut into lines that fit beside the menu's left edge.
                String text = OffscreenBuffer.textStrings[ItemListScreen.reserved].toString();
                // Each character is taken as 7 pixels wide; with screenWidth - centerX at 120,
                // cols is (120 + 56) / 7 = 25.
                int cols = (ScreenView.screenWidth - ScreenView.centerX + 56) / 7;
                // One row per started line plus the OK row: 60 characters at 25 columns give 3
                // text rows and 4 in all, and empty text gives only the OK row.
                items = new ListEntry[(text.length() + cols - 1) / cols + 1];
                for (int i = 0; i < items.length - 1; ++i) {
                    // The last line is clamped to the text's end, and flags 1 leaves the text rows
                    // disabled so OK is the only row to pick.
                    items[i] = new ListEntry(text.substring(i * cols, Math.min(text.length(), i * cols + cols)), null, 1);
                }
                items[items.length - 1] = row(ScreenIds.okText);
                back = 0;
                break;
            case VIEWER:
                // No sprite until Next shows the first one.
                previewId = -1;
                items = new ListEntry[] {heading(ScreenIds.spritesText), row(ScreenIds.nextText), row(ScreenIds.backText)};
                back = SECRET;
                break;
            // Any id not listed above builds this menu.
            default: // DEATH
                items = new ListEntry[] {heading(ScreenIds.deathText), slot(0, ScreenIds.loadText, GameWorld.hasSavedGame()), row(ScreenIds.newGameText)};
                break;
        }
        ItemListScreen.items = items;
        ItemListScreen.layoutMode = layout;
        ItemListScreen.savedScreenId = back;
        // A rebuild of the same menu, such as after an option change, keeps the selection and
        // scroll position.
        if (id != lastMenu) {
            ItemListScreen.selectedIndex = 0;
            ItemListScreen.scrollOffset = 0;
        }
        lastMenu = id;
    }

    private static void showOptions(ListEntry[] items) {
        // Difficulty 1 shows easy, 2 normal and any other value hard.
        items[1].value = ScreenView.difficulty == 1 ? ScreenIds.easyText : ScreenView.difficulty == 2 ? ScreenIds.normalText : ScreenIds.hardText;
        items[2].value = ScreenView.soundEnabled ? ScreenIds.yesText : ScreenIds.noText;
        // The values change in place, so the list screen is told to draw again.
        ItemListScreen.needsRedraw = true;
    }

    public static final int select(int id, int index) {
        switch (id) {
            case MAIN:
                if (index == 1) {
                    return newGame();
                }
                if (index == 2) {
                    return load();
                }
                // Any index other than 1, 2 and 3 exits.
                return index == 3 ? OPTIONS : exit();
            case OPTIONS:
            case GAME_OPTIONS:
                if (index == 3) {
                    return ItemListScreen.savedScreenId;
                }
                if (index == 1) {
                    // Cycles 1, 2, 3 and back to 1, since 3 % 3 + 1 is 1.
                    ScreenView.setDifficulty(ScreenView.difficulty % 3 + 1);
                } else {
                    // Every row but 1 and 3, which here means row 2, toggles sound.
                    setSound(!ScreenView.soundEnabled);
                    ScreenManager.showYesNoMessage(ScreenIds.soundText, ScreenView.soundEnabled);
                }
                // The options are written after every change; showOptions then refreshes the
                // values shown.
                saveConfig();
                showOptions(ItemListScreen.items);
                // Returning the same id keeps this menu, and its rebuild keeps the selection.
                return id;
            case FIRST_START:
                // Row 1 (yes) turns sound on; row 2 (no) turns it off.
                setSound(index == 1);
                saveConfig();
                return MAIN;
            case TRANSITION:
                // Play time resumes before the next map is loaded.
                PlayerStats.setSuspended(false);
                ScreenView.loadMap(TransitionScreen.nextMapPath.toString());
                return 0;
            case ENDING:
                return MAIN;
            case GAME:
                if (index == 1) {
                    GameWorld.saveGame(ScreenView.mapPath, ScreenView.viewX, ScreenView.viewY, ScreenView.viewAngle, false);
                    // The saving screen cleared the soft key labels of the player's turn.
                    GameWorld.showEndMenu();
                    return 0;
                }
                if (index == 2) {
                    return load();
                }
                // Row 0 resumes, row 3 opens the in-game options, and row 4 or any other returns
                // to the title menu.
                return index == 0 ? 0 : index == 3 ? GAME_OPTIONS : MAIN;
            case PREVIEW:
                return SECRET;
            case SECRET:
                if (index == 5) {
                    return ItemListScreen.savedScreenId;
                }
                if (index == 4) {
                    return VIEWER;
                }
                // Rows 1 to 3 become previewId 0 to 2.
                previewId = index - 1;
                return PREVIEW;
            case VIEWER:
                if (index == 2) {
                    return SECRET;
                }
                // Cycles 0, 1, 2; from -1, set when the viewer opens, the first Next gives 0.
                previewId = (previewId + 1) % 3;
                ItemListScreen.needsRedraw = true;
                return id;
            case TERMINAL:
                return 0;
            default: // DEATH
                return index == 1 ? load() : newGame();
        }
    }

    private static int newGame() {
        // Both are reset before the starting map loads.
        GameWorld.restored = false;
        GameWorld.pendingSpawn = 0;
        ScreenView.loadMap("/junction.bsp");
        return 0;
    }

    /**
     * Continues the saved game: its map with the World record and the player as saved.
     */
    private static int load() {
        GameWorld.loadGame(1);
        return 0;
    }

    private static int exit() {
        try {
            // An exception from destroyApp is dropped so notifyDestroyed still runs.
            DoomRPG.instance.destroyApp(true);
        } catch (Exception e) {
        }
        DoomRPG.instance.notifyDestroyed();
        return MAIN;
    }

    /**
     * The sound option: music, sounds and tones follow it, and the menu music starts or stops.
     */
    private static void setSound(boolean on) {
        ScreenView.soundEnabled = on;
        // muted must be set before playMusic, which opens a player only while not muted and
        // otherwise just stops the music.
        MusicPlayer.muted = !on;
        GameWorld.playMusic = on;
        MusicPlayer.playMusic("/m.mid", true);
    }

    private static void saveConfig() {
        try {
            // A failure to save the options is dropped, and the menu carries on with the new
            // values.
            GameWorld.saveConfig(false);
        } catch (Exception e) {
        }
    }
}
