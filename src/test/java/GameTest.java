/*
 * Starts a new game before each test and checks the first room, walking, the doors and pausing.
 * Each check reads the game's static fields or samples colours from the emulator's screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

    @Before
    public void newGame() {
        Emulator.newGame();
    }

    /**
     * A new game puts the player in map 3 and person 1 in map 5, with 56 quest things and item 14
     * first.
     */
    @Test
    public void newGameGeneratesPeopleAndQuestThingsUnderTheBars() {
        assertEquals(3, GameCanvas.current_map);
        assertEquals(3, Emulator.person(0, 2));
        assertEquals(5, Emulator.person(1, 2));
        assertEquals(56, QuestHud.questThings.length);
        assertEquals(14, QuestHud.itemIds[0]);
        Emulator.assertShows(2, 2, 0x6C6C6C);
        Emulator.assertShows(30, 146, 0xE2E2E1);
        Emulator.assertShows(1, 161, 0x1AA541);
    }

    @Test
    public void walkingMovesThePlayerAndTheCameraWhileNeedsFall() {
        int hunger = Emulator.need(0, 0);
        int energy = GameCanvas.energy;
        Emulator.walkTo(300);
        // cam_value follows the player: with the player at x 300 it is past 100, and back at x 100
        // it is below 100.
        assertTrue(GameCanvas.cam_value > 100);
        Emulator.walkTo(100);
        assertTrue(GameCanvas.cam_value < 100);
        Emulator.await("needs falling", () -> Emulator.need(0, 0) < hunger && GameCanvas.energy < energy);

        // With the first need at 10, the icon at (18,8) alternates between two colours. Each shows
        // call waits at least 200 ms, so 40 samples over several seconds are expected to catch
        // both.
        Emulator.setNeed(0, 0, 10);
        boolean blink = false;
        boolean icon = false;
        for (int i = 0; i < 20; i++) {
            blink |= Emulator.shows(18, 8, 0xF7BA06);
            icon |= Emulator.shows(18, 8, 0x3CAA5A);
        }
        assertTrue(blink && icon);
    }

    @Test
    public void doorsLeadToTheLobbyAndBack() {
        Emulator.walkTo(40);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the lobby", () -> GameCanvas.current_map == 0);
        assertEquals(480, Emulator.person(0, 3));
        Emulator.press(Emulator.SELECT);
        Emulator.await("the bar", () -> GameCanvas.current_map == 3);
    }

    @Test
    public void rightSoftKeyAndTheHostPause() {
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(GameCanvas.paused);
        int tick = GameCanvas.tickCounter;
        Emulator.assertShows(72, 80, 0);
        // tickCounter must stay put while paused, even across the 200 ms wait inside assertShows.
        assertEquals(tick, GameCanvas.tickCounter);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
        Emulator.await("the game going on", () -> GameCanvas.tickCounter != tick);

        // Making a Form current hides the canvas, and the game pauses by itself. After the canvas
        // comes back, the pause lasts until the right soft key.
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Form("call"));
        Emulator.await("the host pause", () -> GameCanvas.paused);
        display.setCurrent(GameCanvas.getInstance());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
    }
}
