/*
 * Drives the game through the emulator to test the elevator. The setup starts a new game and walks
 * the player through the door at x 40 to the lobby (map 0), then to the elevator at x 80. The
 * tests call the cabin, ride it and write calls straight into elevatorCalls. That array holds a
 * millisecond timestamp per floor and is set back to 0 once the floor is served. The second test
 * shows the cabin heads first for the call with the earliest timestamp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ElevatorTest {

    /**
     * Waiting for doorOpening to reach 0 means each test starts with the doors shut, so the waits
     * for opening doors below cannot pass too early.
     */
    @Before
    public void toTheLobbyElevator() {
        Emulator.newGame();
        Emulator.walkTo(40);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the lobby", () -> GameCanvas.current_map == 0);
        Emulator.walkTo(80);
        Emulator.await("an idle elevator", () -> GameCanvas.doorOpening == 0);
    }

    @Test
    public void callStepInPickAFloorRideAndStepOut() {
        Emulator.press(Emulator.SELECT);
        // Select at the elevator door records a call for floor 0 as a positive timestamp.
        assertTrue(GameCanvas.elevatorCalls[0] > 0);
        Emulator.await("the elevator at the lobby", () -> GameCanvas.elevatorFloor == 0, 15000);
        Emulator.await("its doors open", () -> GameCanvas.doorOpening > 20, 15000);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the cabin", () -> GameCanvas.current_map == 30);
        Emulator.await("the doors closed", () -> GameCanvas.doorOpening == 0);
        Emulator.press(Emulator.SELECT);
        // Inside the cabin, select opens scene 3, the floor picker, checked by the colour at
        // (10,10). Two downs move menu_index from 0 to 2, and select closes it back to scene 0.
        assertEquals(3, GameCanvas.sceneId);
        Emulator.assertShows(10, 10, 0xB1C0D2);
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, GameCanvas.menu_index);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, GameCanvas.sceneId);
        Emulator.await("the second floor", () -> GameCanvas.elevatorFloor == 2 && GameCanvas.doorOpening > 20, 15000);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the second floor's lobby", () -> GameCanvas.current_map == 10);
    }

    @Test
    public void theEarliestCallIsServedFirst() {
        Emulator.press(Emulator.SELECT);
        Emulator.await("the elevator at the lobby", () -> GameCanvas.elevatorFloor == 0 && GameCanvas.doorOpening > 20, 15000);
        Emulator.await("the doors closed", () -> GameCanvas.doorOpening == 0);
        // A call for floor 2 goes straight into the shared array. The wait passes only when the
        // cabin is at floor 2 and the entry has been cleared back to 0.
        GameCanvas.elevatorCalls[2] = System.currentTimeMillis();
        Emulator.await("the second floor", () -> GameCanvas.elevatorFloor == 2 && GameCanvas.elevatorCalls[2] == 0, 15000);
        Emulator.await("the doors closed", () -> GameCanvas.doorOpening == 0);
        long now = System.currentTimeMillis();
        // Floor 4's call is a second older than the lobby's, so from floor 2 the cabin moves to 3
        // rather than 1. It serves 4 before returning to 0.
        GameCanvas.elevatorCalls[0] = now;
        GameCanvas.elevatorCalls[4] = now - 1000;
        Emulator.await("a floor left", () -> GameCanvas.elevatorFloor != 2, 15000);
        assertEquals("towards the earlier call", 3, GameCanvas.elevatorFloor);
        Emulator.await("the fourth floor", () -> GameCanvas.elevatorFloor == 4 && GameCanvas.elevatorCalls[4] == 0, 15000);
        Emulator.await("then the lobby", () -> GameCanvas.elevatorFloor == 0 && GameCanvas.elevatorCalls[0] == 0, 15000);
    }
}
