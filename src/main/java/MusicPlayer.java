import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sounds from MIDI resources. Where the device cannot play, the failure is dropped and
 * the game goes on in silence.
 */
public final class MusicPlayer {
    /**
     * The opposite of the sound option.
     */
    public static boolean muted;
    public static Player player;
    private static Player sound;

    /**
     * Any failure, including a missing resource, yields null, so every caller checks for it.
     */
    private static Player open(String path, int loops) {
        try {
            InputStream in = OffscreenBuffer.resourceClass.getResourceAsStream(path);
            Player p = Manager.createPlayer(in, "audio/midi");
            // The loop count is set before start; -1 repeats without end.
            p.setLoopCount(loops);
            p.start();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static void close(Player p) {
        if (p != null) {
            p.close();
        }
    }

    /**
     * Replaces the music; a null path only stops it.
     */
    public static final void playMusic(String path, boolean loop) {
        // Only one music player exists; the old one is closed before a new one opens.
        close(player);
        player = null;
        // While muted nothing new starts.
        if (!muted && path != null) {
            player = open(path, loop ? -1 : 1);
        }
    }

    /**
     * A loop count can only change while stopped, so the music restarts with it.
     */
    public static final void setLoopCount(int loops) {
        try {
            if (player != null) {
                player.stop();
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sound n is the resource /s<n>.mid.
     */
    public static final void playSound(int n) {
        close(sound);
        // A new sound cuts off the one still playing; while muted none starts.
        sound = muted ? null : open("/s" + n + ".mid", 1);
    }

    public static final boolean isPlaying() {
        // False when no player opened, as while muted or after a failed open.
        return player != null && player.getState() == Player.STARTED;
    }

    public static final void pause() {
        try {
            if (player != null) {
                // Stops without closing, so resume continues from the same point.
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public static final void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
