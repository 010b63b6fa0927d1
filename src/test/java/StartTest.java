/*
 * Launches the emulator and times the two splash screens, each recognised by one pixel colour at
 * (88, 110). It then checks that reaching the menu left every shared font, image sheet and frame
 * table loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void companyLogoThenGameLogoThenMenuWithEverythingLoaded() {
        long started = System.currentTimeMillis();
        Emulator.launch();
        Emulator.await("the company logo", () -> Emulator.shows(88, 110, 0x283C78));
        Emulator.await("the switch to the game logo", () -> !Screens.showingSplash);
        long gameLogo = System.currentTimeMillis();
        Emulator.await("the game logo", () -> Emulator.shows(88, 110, 0x78283C));
        // Still 0 while the game logo shows, and the menu timestamp is taken only after
        // Emulator.start returns.
        assertEquals("the game logo before the menu", 0, GameCanvas.screenState);
        Emulator.start();
        long menu = System.currentTimeMillis();
        // Both logos must last close to 3 s: the 2900 ms bound accepts up to 100 ms less, measured
        // from launch and from the splash flag clearing.
        assertTrue("company logo for 3 s", gameLogo - started >= 2900);
        assertTrue("game logo for 3 s", menu - gameLogo >= 2900);
        assertNotNull(Screens.font);
        assertNotNull(GameCanvas.font);
        assertEquals(245, Screens.font.lineCount);
        assertNotNull(Screens.backgroundSheet);
        assertNotNull(GameCanvas.objectsImage);
        assertNotNull(GameCanvas.objectsPaletteImage);
        assertNotNull(QuestHud.statusIcons);
        assertNotNull(QuestHud.itemsImage);
        for (int i = 0; i < 7; i++) {
            assertNotNull(GameCanvas.loadedImages[i]);
        }
        assertEquals(870, ImageUtil.frameGroupEnds.length);
    }
}
