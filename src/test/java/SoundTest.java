/*
 * Drives the sound option through the emulator: each SELECT flips SoundPlayer, writes the new
 * value to record 1 of the "Sound" store, and switching back on restarts the music. Resetting the
 * splash fields then replays startup, which must reload the last saved value, off, over the
 * in-memory on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {

    /**
     * Opening with false throws when no store exists yet, and the finally closes the store even if
     * reading the record fails.
     */
    private static boolean saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Sound", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void selectTogglesSavesAndTheNextStartRestores() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        assertEquals(1, Screens.screenState);
        assertTrue(SoundPlayer.isSoundOn());
        long loopStarted = GameCanvas.musicStartedAt;
        assertTrue("the menu music was started", loopStarted > 0);
        Emulator.press(Emulator.SELECT);
        assertEquals(false, SoundPlayer.isSoundOn());
        assertEquals(false, saved());
        Emulator.press(Emulator.SELECT);
        assertEquals(true, SoundPlayer.isSoundOn());
        assertEquals(true, saved());
        // The restart shows only as a later timestamp than the one captured before the toggles
        // began.
        Emulator.await("the music started again", () -> GameCanvas.musicStartedAt > loopStarted);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Screens.screenState);

        // the next start: the splash screens again, with the setting forgotten
        SoundPlayer.setSoundOn(true);
        Screens.splashStart = 0L;
        Screens.showingSplash = true;
        GameCanvas.screenState = 0;
        Emulator.await("the menu again", () -> GameCanvas.screenState == 1);
        assertEquals(false, SoundPlayer.isSoundOn());
    }
}
