import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * MIDI player that restarts at end of media while play has been requested.
 */
public final class MidiPlayer implements PlayerListener
{

    private Player player;

    private boolean playing = false;

    private boolean playRequested;

    public MidiPlayer(String path) {
        this.playRequested = false;
        Player sounds = null;
        try {
            sounds = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            this.player = sounds;
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
        } catch (Exception e) {
            Game.log(new StringBuffer().append("sound : ").append(path).append(" create fail.").toString());
        }
    }

    /**
     * loop is unused; looping follows playRequested, which rewind clears. Without a player (the
     * track could not be created) nothing plays.
     */
    public final void play(boolean loop) {
        this.playRequested = true;
        if (this.player == null)
            return;
        try {
            // Skips start while the STARTED event says playback is already running.
            if (!this.playing)
                this.player.start();
        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (event == PlayerListener.STARTED) {
                this.playing = true;
            } else if (event == PlayerListener.END_OF_MEDIA) {
                // The player is stopped then started again to loop from the end position.
                this.playing = false;
                this.player.stop();
                if (this.playRequested) {
                    this.player.start();
                }
            } else if (event == PlayerListener.STOPPED
                || event == PlayerListener.ERROR
                || event == PlayerListener.DEVICE_UNAVAILABLE
                || event == PlayerListener.CLOSED) {
                this.playing = false;
                this.player.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the track and sets it back to the start; the STOPPED event from stop then clears
     * playing. It also acts before the STARTED event of a play that was just requested.
     */
    public final void rewind() {
        this.playRequested = false;
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    /** True while the track is wanted: between play and rewind. */
    public final boolean isPlaying() {
        return this.playRequested;
    }

}
