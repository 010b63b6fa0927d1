/*
 * Saves a fresh game, then drops the player's first need to -30 and waits for scene 12, the game
 * over, with message 19 on the bottom panel (yellow at (5,165), black text on row 195). The left
 * soft key there returns to the main menu and removes the save: both the saveExists flag and the
 * "set" record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void starvingEndsTheGameAndTheLeftSoftKeyDeletesTheSave() {
        Emulator.newGame();
        Emulator.saveAndContinue();
        Emulator.setNeed(0, 0, -30);
        Emulator.await("game over", () -> GameCanvas.sceneId == 12, 8000);
        assertEquals(19, GameCanvas.messageId);
        Emulator.assertShows(5, 50, 0);
        Emulator.assertShows(5, 165, 0xF9F55E);
        assertTrue(Emulator.rowShows(195, 40, 136, 0));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, GameCanvas.screenState);
        assertFalse(GameCanvas.saveExists);
        assertFalse(ImageUtil.recordStoreExists("set"));
    }
}
