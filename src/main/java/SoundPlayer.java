import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * SoundPlayer
 *
 * Lightweight wrapper around a javax.microedition.media.Player that handles
 * loading and mutual exclusion (only one sound plays at a time).
 *
 * Playback rules:
 *   - A new sound does not interrupt a running sound whose loopPriority is
 *     equal to or higher than its own.
 */
public final class SoundPlayer {

    /**
     * This is static, so muting applies to every SoundPlayer.
     */
    private static boolean soundOn = true;   // global mute — true means sounds are enabled
    private Player player = null;   // wrapped J2ME media player for this sound
    private int loopPriority;         // priority level; higher values are not interrupted by lower ones
    private static SoundPlayer current = null;   // the SoundPlayer currently playing (static singleton)

    // Returns true if sound is globally enabled
    public static final boolean isSoundOn() {
        return soundOn;
    }

    // Enable or disable all sound; always stops the current sound first
    public static final void setSoundOn(boolean enabled) {
        stopCurrent();
        soundOn = enabled;
    }

    // Flip the sound on/off state; always stops current sound first
    public static final void toggleSound() {
        stopCurrent();
        soundOn = !soundOn;
    }

    // Default (empty) constructor — creates a player-less sound
    public SoundPlayer() {
    }

    // Load a sound resource from the classpath. Picks MIDI or AMR based on file extension.
    public SoundPlayer(String resourcePath, int priority) {
        // A missing resource gives a null stream; createPlayer then throws, and the catch leaves
        // player null.
        InputStream dataStream = getClass().getResourceAsStream(resourcePath);

        try {
            // Default to audio/midi for .mid files
            String mimeType = "audio/midi";

            // Override for AMR voice files
            if (resourcePath.endsWith(".amr")) {
                mimeType = "audio/amr";
            }

            player = Manager.createPlayer(dataStream, mimeType);
            // If prefetch fails, the player exists but is not PREFETCHED, so play() ignores it.
            player.prefetch();   // pre-buffer so play() is instant later

        } catch (Exception e) {
            // Resource or format error — player stays null and all calls are no-ops
        }

        // The priority is set even when loading failed.
        loopPriority = priority;
    }

    // Stop whatever sound is currently playing (static method callable without a reference)
    public static final void stopCurrent() {
        if (current != null) {
            current.stopPlayer();
            current = null;    // clear the static reference
        }
    }

    /**
     * stopPlayer — stops this specific player if it is currently started,
     * and rewinds it so the next play starts over.
     */
    private void stopPlayer() {
        if (player != null) {
            try {
                // A player that is not STARTED keeps its media time.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    player.setMediaTime(0);
                }
            } catch (Exception e) {
                // ignore errors during stop
            }
        }
    }

    /**
     * play — start this sound if all conditions are met:
     *   1. Sound is globally enabled (soundOn).
     *   2. This player has been prefetched (PREFETCHED).
     *   3. No higher-or-equal priority sound is already running.
     *
     * If all conditions pass, the current sound is stopped and this one
     * starts playing.
     */
    public final void play() {
        if (!soundOn) {
            return;
        }

        if (player == null) {
            return;
        }

        // A player that is already STARTED fails this check, so calling play on a running sound
        // never restarts it.
        if (player.getState() != Player.PREFETCHED) {
            return;
        }

        // Yield if the currently playing sound has the same or higher priority
        if (current != null && current.player != null
                && current.player.getState() == Player.STARTED
                && current.loopPriority >= this.loopPriority) {
            // A finished sound is no longer STARTED, so it blocks nothing even while current still
            // points to it. An equal priority does not interrupt.
            return;
        }

        // Stop whatever is playing and take over as the current sound
        stopCurrent();

        try {
            player.start();
            // current changes only after start succeeds. If start fails, the previous sound has
            // already been stopped and current is null.
            current = this;

        } catch (Exception e) {
            // player.start() failed; player remains in PREFETCHED state
        }
    }
}
