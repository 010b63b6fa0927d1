/*
 * Covers the closing summary: reaching it from a saved game, paging it with the right soft key,
 * and leaving it, which must delete the save. It also covers the item list Screens.buildSummary
 * picks for given scores. build maps each chosen item to a number relative to itemPool[0], so the
 * expectations hold whatever the pool's base is.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SummaryTest {

    @Test
    public void theLastPersonLeadsToTheSummaryWhichPagesAndReturnsToTheMenu() {
        Emulator.newGame();
        Emulator.saveAndContinue();
        assertTrue(GameCanvas.saveExists);

        // Fields are set directly to put the game at its last step instead of playing there.
        GameCanvas.history_last = 20;
        Emulator.teleport(6, 245);
        PairTest.chooseLove(21);
        assertEquals(8, GameCanvas.sceneId);
        GameCanvas.sprite_states[5] = 1;
        GameCanvas.scoreA = 3;
        Emulator.press(Emulator.KEY_0);
        assertEquals(14, GameCanvas.sceneId);
        assertEquals(2, Screens.pageTotal);
        Emulator.assertShows(100, 100, 0x383838);
        assertTrue("the next page offered", Emulator.rowShows(210, 140, 176, 0xFFFFFF));

        int[] pages = {1, 0, 1, 0};
        // With two pages, RIGHT_SOFT wraps from the last page back to 0, so the index alternates.
        for (int page : pages) {
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals(page, Screens.pageIndex);
            assertTrue(Emulator.rowShows(24, 40, 136, 0xFFFFFF));
        }
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, GameCanvas.screenState);
        assertFalse(GameCanvas.saveExists);
        assertFalse(ImageUtil.recordStoreExists("set"));
    }

    private static int[] build(int a, int b, int c, int d) {
        GameCanvas.scoreA = (byte) a;
        GameCanvas.scoreB = (byte) b;
        GameCanvas.scoreC = (byte) c;
        GameCanvas.scoreD = (byte) d;
        Screens.buildSummary();
        int[] pool = Screens.itemPool;
        int[] relative = new int[Screens.chosenCount];
        for (int i = 0; i < relative.length; i++) {
            int item = Screens.chosenItems[i];
            // Negative items keep their sign, items at or above the pool base become offsets, and
            // lower ones get 1000 added. For example, pool[0] + 7 gives 7, -(pool[0] + 9) gives
            // -9, and 3, if below the base, gives 1003.
            relative[i] = item < 0 ? -(-item - pool[0]) : item >= pool[0] ? item - pool[0] : 1000 + item;
        }
        return relative;
    }

    @Test
    public void theSummaryTakesAGroupForEachHighScoreAndTheClosingItems() {
        Emulator.start();
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 31, 32, 33, 34, 35}, build(0, 0, 0, 0));
        assertEquals(2, Screens.pageTotal);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 7, 8, -9, 1003, 6, 20, 21, 22, 23, 24, 25, 26, -27, 1009, 6, 28, 29, 30},
                build(3, 0, 0, 9));
        assertEquals(2, Screens.pageTotal);
        assertEquals(38, build(3, 3, 3, 6).length);
        assertEquals(3, Screens.pageTotal);
    }
}
