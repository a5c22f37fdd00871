package lib.engine.core;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound clip, /name.wav on the class path, kept in an MMAPI Player. A clip that is missing
 * or that the device cannot play stays silent. Play it with Game.playSound.
 */
public class Sound {
    private final String name;
    private Player player;

    public Sound(String name) {
        this.name = name;
        open();
    }

    private void open() {
        // A missing resource leaves player null, so the clip is silent.
        InputStream in = Sound.class.getResourceAsStream("/" + name + ".wav");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            // Realize and prefetch here, so the first play does not wait for loading.
            player.prefetch();
        } catch (Exception e) {
            // Media support may be partial: stay silent.
            close();
        }
    }

    /* Starts the clip from the beginning (or keeps a playing loop) at level percent. */
    void play(boolean loop, int level) {
        if (player == null) {
            // Reopens after close() or after an earlier failed open.
            open();
        }
        if (player == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
            // A loop already running keeps playing; only its volume changes.
            if (loop && player.getState() == Player.STARTED) {
                return;
            }
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // Rewinds, so a restarted one-shot plays from the start.
            player.setMediaTime(0);
            // MMAPI: -1 loops without end.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    /** Stops the clip if it is playing. */
    public void stop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /* Frees the player; the next play opens it again. */
    void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            // Null, so play() opens it again.
            player = null;
        }
    }
}
