/*
 * Tests room objects after a new game. It covers eating at a restaurant table, two bathroom
 * fittings, a cupboard that hands over its item once, and a corridor door that opens only with
 * item 9 held or the room's owner inside. Each test sets a need low first so that its rise can be
 * seen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RoomTest {

    @Before
    public void newGame() {
        Emulator.newGame();
    }

    @Test
    public void aRestaurantTableRestoresHunger() {
        // From the starting room, x 40 leads to the lobby and x 355 there to the restaurant, map
        // 2, whose table is at x 110.
        Emulator.walkTo(40);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the lobby", () -> GameCanvas.current_map == 0);
        Emulator.walkTo(355);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the restaurant", () -> GameCanvas.current_map == 2);
        Emulator.walkTo(110);
        Emulator.setNeed(0, 0, 100);
        Emulator.selectObject();
        Emulator.await("eating", () -> Emulator.need(0, 0) > 130);
    }

    @Test
    public void theBathroomDoorAndItsFittings() {
        Emulator.teleport(5, 355);
        Emulator.selectObject();
        Emulator.await("the bathroom", () -> GameCanvas.current_map == 31);
        Emulator.walkTo(100);
        Emulator.setNeed(0, 2, 50);
        Emulator.selectObject();
        Emulator.await("the first fitting", () -> Emulator.need(0, 2) > 80);
        // Person field 5 falls back to 0 when the player is done with the first fitting. Only then
        // does the second fitting, at x 150, take the select.
        Emulator.await("done with it", () -> Emulator.person(0, 5) == 0, 20000);
        Emulator.walkTo(150);
        Emulator.setNeed(0, 1, 50);
        Emulator.selectObject();
        Emulator.await("the second fitting", () -> Emulator.need(0, 1) > 80);
    }

    @Test
    public void aCupboardHandsOverTheRoomsItemOnce() {
        Emulator.teleport(5, 55);
        Emulator.selectObject();
        // The cupboard at x 55 in map 5 adds item 0 with text 2 after the starting item, showing
        // it (colour at (88,80)) until showNewItems clears. A second select adds nothing.
        assertArrayEquals(new byte[] {14, 0}, QuestHud.itemIds);
        assertArrayEquals(new byte[] {26, 2}, QuestHud.itemTextIds);
        Emulator.assertShows(88, 80, 0xC878C8);
        Emulator.await("the item put away", () -> !QuestHud.showNewItems, 3000);
        Emulator.selectObject();
        assertEquals(2, QuestHud.itemIds.length);
    }

    @Test
    public void aCorridorDoorOpensOnlyWhenSomeoneIsInOrWithTheKey() {
        // The door at x 630 of map 4 stays shut: the player remains in map 4, message 4 shows on
        // the bottom panel and timer_state is set. With item 9 the same door leads to map 8, and
        // the door at x 210 leads to map 5.
        Emulator.teleport(4, 630);
        Emulator.press(Emulator.SELECT);
        assertEquals(4, GameCanvas.current_map);
        assertEquals(4, GameCanvas.messageId);
        assertTrue(GameCanvas.timer_state);
        Emulator.assertShows(5, 165, 0xF9F55E);
        assertTrue(Emulator.rowShows(195, 40, 136, 0));

        QuestHud.itemIds = new byte[] {14, 9};
        QuestHud.itemTextIds = new byte[] {26, 9};
        Emulator.press(Emulator.SELECT);
        Emulator.await("the locked room", () -> GameCanvas.current_map == 8);

        Emulator.teleport(4, 210);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the room with its owner in", () -> GameCanvas.current_map == 5);
    }
}
