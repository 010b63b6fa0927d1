import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ElevatorTest {

    @Before
    public void toTheLobbyElevator() {
        Emulator.newGame();
        Emulator.walkTo(40);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the lobby", () -> GameCanvas.current_map == 0);
        Emulator.walkTo(80);
        Emulator.await("an idle elevator", () -> GameCanvas.press_timer == 0);
    }

    @Test
    public void callStepInPickAFloorRideAndStepOut() {
        Emulator.press(Emulator.SELECT);
        assertTrue(GameCanvas.slot_timings[0] > 0);
        Emulator.await("the elevator at the lobby", () -> GameCanvas.selectedSlot == 0, 15000);
        Emulator.await("its doors open", () -> GameCanvas.press_timer > 20, 15000);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the cabin", () -> GameCanvas.current_map == 30);
        Emulator.await("the doors closed", () -> GameCanvas.press_timer == 0);
        Emulator.press(Emulator.SELECT);
        assertEquals(3, GameCanvas.sceneId);
        Emulator.assertShows(10, 10, 0xB1C0D2);
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, GameCanvas.menu_index);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, GameCanvas.sceneId);
        Emulator.await("the second floor", () -> GameCanvas.selectedSlot == 2 && GameCanvas.press_timer > 20, 15000);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the second floor's lobby", () -> GameCanvas.current_map == 10);
    }

    @Test
    public void theEarliestCallIsServedFirst() {
        Emulator.press(Emulator.SELECT);
        Emulator.await("the elevator at the lobby", () -> GameCanvas.selectedSlot == 0 && GameCanvas.press_timer > 20, 15000);
        Emulator.await("the doors closed", () -> GameCanvas.press_timer == 0);
        GameCanvas.slot_timings[2] = System.currentTimeMillis();
        Emulator.await("the second floor", () -> GameCanvas.selectedSlot == 2 && GameCanvas.slot_timings[2] == 0, 15000);
        Emulator.await("the doors closed", () -> GameCanvas.press_timer == 0);
        long now = System.currentTimeMillis();
        GameCanvas.slot_timings[0] = now;
        GameCanvas.slot_timings[4] = now - 1000;
        Emulator.await("a floor left", () -> GameCanvas.selectedSlot != 2, 15000);
        assertEquals("towards the earlier call", 3, GameCanvas.selectedSlot);
        Emulator.await("the fourth floor", () -> GameCanvas.selectedSlot == 4 && GameCanvas.slot_timings[4] == 0, 15000);
        Emulator.await("then the lobby", () -> GameCanvas.selectedSlot == 0 && GameCanvas.slot_timings[0] == 0, 15000);
    }
}
