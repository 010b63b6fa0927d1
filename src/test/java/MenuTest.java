/*
 * Tests the main menu through key presses and sampled colours. The setup leaves any sub-screen
 * with the left soft key and brings the cursor to entry 1. The tests then move the cursor, open
 * sub-screens 1 to 3 and page the help text. CURSOR is the colour looked for at x 10 on the
 * selected entry's row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private static final int CURSOR = 0xE6C828;

    @Before
    public void toMainMenu() {
        Emulator.start();
        if (Screens.screenState != 0) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        // Up at entry 1 leaves the cursor there, as the first test shows, so this loop stops at 1
        // from any lower entry.
        while (Screens.selectedIndex != 1) {
            Emulator.press(Emulator.UP);
        }
    }

    // the cursor row for a menu of five entries
    private static int cursorY(int index) {
        // Entries start at y 90 and are 20 apart, and the cursor is sampled 6 above that line.
        // Entry 1 gives 104 and entry 3 gives 124.
        return 90 + index * 20 - 6;
    }

    @Test
    public void cursorMovesOverTheEntriesAndSkipsContinueWithoutASave() {
        // With no save, up from entry 1 stays at 1 because entry 0 is skipped. Two downs reach 3,
        // and three more reach 5.
        assertFalse(GameCanvas.saveExists);
        Emulator.assertShows(10, cursorY(1), CURSOR);
        Emulator.press(Emulator.UP);
        assertEquals(1, Screens.selectedIndex);
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(3, Screens.selectedIndex);
        Emulator.assertShows(10, cursorY(3), CURSOR);
        assertFalse(Emulator.shows(10, cursorY(1), CURSOR));
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(5, Screens.selectedIndex);
    }

    @Test
    public void selectOpensSoundHelpAndAbout() {
        // Entries 2, 3 and 4 open screen states 1, 2 and 3. Each round adds one DOWN, which relies
        // on the left soft key returning with the cursor where it was.
        int[] screens = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.SELECT);
            assertEquals(screens[i], Screens.screenState);
            Emulator.press(Emulator.LEFT_SOFT);
            assertEquals(0, Screens.screenState);
        }
    }

    @Test
    public void helpPagesTenLinesAtATimeAndWraps() {
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertEquals(2, Screens.screenState);
        assertEquals(0, Screens.scrollPage);
        Emulator.assertShows(100, 30, 0x383838);
        // Nine right-soft presses reach page 9, and a tenth wraps to page 0, so help has ten
        // pages.
        for (int page = 1; page < 10; page++) {
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals(page, Screens.scrollPage);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Screens.scrollPage);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Screens.screenState);
    }

    @Test
    public void aboutShowsFiveInfoLines() {
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertEquals(3, Screens.screenState);
        // For each line, a black pixel one above y at x 88 and some white between x 50 and 126 on
        // row y-5 show the line is drawn.
        int[] lineY = {70, 90, 110, 140, 160};
        for (int y : lineY) {
            Emulator.assertShows(88, y - 1, 0);
            assertTrue("text of the line at " + y, Emulator.rowShows(y - 5, 50, 126, 0xFFFFFF));
        }
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Screens.screenState);
    }
}
