/*
 * Runs the MIDlet lifecycle. The first startApp builds the shared Random, Display and ScreenView
 * and starts the screen. Later startApp calls, and every pauseApp and destroyApp call, only toggle
 * ScreenView.inBackground under ScreenView.stateLock and pause or resume music.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class DoomRPG
extends MIDlet {
    public static DoomRPG instance;
    public static ScreenView gameScreen;
    public static Random random;
    public static Display display;
    public static Runtime runtime;
    public static long startMemory;
    public boolean musicWasPlaying;

    public final void startApp() throws MIDletStateChangeException {
        if (gameScreen == null) {
            DoomRPG.runtime = Runtime.getRuntime();
            DoomRPG.display = Display.getDisplay(this);
            DoomRPG.instance = this;
            System.gc();
            DoomRPG.startMemory = runtime.freeMemory();
            random = new Random();
            ScreenView.initStatics();
            // memoryUsed first holds the free memory before the screen is built. After the final
            // gc it becomes the bytes construction kept: 900000 free before and 700000 after gives
            // 200000.
            ScreenView.memoryUsed = DoomRPG.runtime.freeMemory();
            gameScreen = new ScreenView(this);
            DoomRPG.display.setCurrent(gameScreen);
            gameScreen.start();
            System.gc();
            ScreenView.memoryUsed -= DoomRPG.runtime.freeMemory();
            return;
        }
        synchronized (ScreenView.stateLock) {
            ScreenView.inBackground = false;
        }
        if (this.musicWasPlaying) {
            MusicPlayer.resume();
        }
    }

    public final void pauseApp() {
        synchronized (ScreenView.stateLock) {
            ScreenView.inBackground = true;
        }
        // Records the music state before pausing, so the next startApp resumes music only if it
        // was playing.
        this.musicWasPlaying = MusicPlayer.isPlaying();
        MusicPlayer.pause();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        synchronized (ScreenView.stateLock) {
            ScreenView.inBackground = true;
        }
    }
}
