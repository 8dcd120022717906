package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player, GameCanvas.music. Track n is the MIDI file /music/n.mid; a track without a
 * file just plays nothing. volume runs from 0 to 100 in steps of 10 (HomeScreen, BattleScreen).
 * It starts muted, so nothing plays before the title's sound prompt is answered; while muted the
 * track is only remembered, and unmuting starts it.
 */
public final class Overlay {
    public int volume;
    public boolean muted = true;
    public int track = -1;
    public int loops;
    private Player player;

    public final void setVolume(int volume) {
        this.volume = volume;
        if (player != null) {
            // A missing volume control is ignored; the level is still stored and applied to the
            // next track.
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
            }
        }
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            // stop keeps track and loops, so unmuting can start the same music again.
            stop();
        } else if (player == null && track != -1) {
            play(track, loops);
        }
    }

    /**
     * A loops of -1 repeats the track until it is stopped.
     */
    public final void play(int track, int loops) {
        // Any current player is closed first, so only one plays at a time.
        stop();
        this.track = track;
        this.loops = loops;
        // While muted only the request is remembered; setMuted(false) plays it.
        if (muted) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/music/" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // The volume is set after realize, before start, so the track begins at the stored
            // level.
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            // Any failure closes the partly built player and leaves the music silent.
            stop();
        }
    }

    /**
     * Ends the music; track and loops are kept.
     */
    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public final void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }
}
