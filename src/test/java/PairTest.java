/*
 * Tests the fourth entry of a person's menu. For each room, need and energy setting, the game's
 * rules answer with a message id. When allowed, the entry starts scene 8 with its pose list, held
 * poses, layer keys and an ending message. chooseLove makes each attempt the same way, so only the
 * setting before it changes the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PairTest {

    // person 2 lives in room 6, whose bed is at 245
    private static final int GUEST = 2;

    @Before
    public void newGame() {
        Emulator.newGame();
    }

    // opens the person's menu next to the player and picks its fourth entry
    static void chooseLove(int person) {
        // The wait at the end of chooseLove passes once messageId differs from -1, so resetting it
        // first lets any answer, even 0, end the wait.
        GameCanvas.messageId = -1;
        // Relationship 95 gives the fuller menu (see PeopleTest), so a fourth entry exists. bring
        // then puts the person 5 to the right of the player.
        Emulator.setPerson(person, 7, 95);
        Emulator.bring(person, Emulator.person(0, 3) + 5);
        Emulator.press(Emulator.SELECT);
        // Scene 7 opens when an object shares the spot. Its second choice is the person.
        if (GameCanvas.sceneId == 7) {
            Emulator.press(Emulator.DOWN, Emulator.SELECT);
        }
        assertEquals(person, GameCanvas.selectedPeopleIndex);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        Emulator.await("the rules' answer", () -> GameCanvas.messageId != -1);
    }

    @Test
    public void poseListLayersAndEndingWithoutSuccess() throws Exception {
        // One entry already in history, so starting the scene raises history_last to 2.
        GameCanvas.history[0] = 5;
        GameCanvas.history_last = 1;
        Emulator.teleport(6, 245);
        chooseLove(GUEST);
        assertEquals(0, GameCanvas.messageId);
        assertEquals(8, GameCanvas.sceneId);
        assertEquals(2, GameCanvas.history_last);
        assertEquals(1, GameCanvas.step_repeats);

        // Up moves focus to the pose list, shown by the colour at (9,82). Another up and select
        // pick a pose and reset step_repeats to 0.
        Emulator.press(Emulator.UP);
        assertTrue(GameCanvas.listFocused);
        Emulator.assertShows(9, 82, 0xA9F274);
        Emulator.press(Emulator.UP, Emulator.SELECT);
        assertEquals(0, GameCanvas.step_repeats);
        // Holding select raises sprite_states[2] above 0.
        Emulator.holdUntil(Emulator.SELECT, "a pose held", () -> GameCanvas.sprite_states[2] > 0);

        // Key 7 hides layer 5. Key 0 ends the scene with message 8 and scoreD 1, since the top was
        // not reached. openRecordStore with false throws if the save was not written.
        Emulator.press(Emulator.KEY_7);
        assertFalse(GameCanvas.layerVisible[5]);
        Emulator.press(Emulator.KEY_0);
        assertEquals(8, GameCanvas.messageId);
        assertEquals(1, GameCanvas.scoreD);
        Emulator.await("the layers back and the game saved", () -> GameCanvas.sceneId == 0 && GameCanvas.layerVisible[5]);
        RecordStore.openRecordStore("set", false).closeRecordStore();
    }

    @Test
    public void holdingToTheTopEndsInSuccess() {
        Emulator.teleport(6, 245);
        chooseLove(GUEST);
        // sprite_states[5] at 1 is the top; ending there gives message 7 and leaves scoreD at 0.
        Emulator.holdUntil(Emulator.SELECT, "the top", () -> GameCanvas.sprite_states[5] == 1);
        Emulator.press(Emulator.KEY_0);
        assertEquals(7, GameCanvas.messageId);
        assertEquals(0, GameCanvas.scoreD);
    }

    @Test
    public void theRulesGiveTheirReasonOnTheBottomPanel() {
        // Each block breaks one condition, checks the message the rules give and restores the
        // value before the next, so only one rule fails at a time.
        Emulator.teleport(0, 300);
        chooseLove(GUEST);
        assertEquals("not in a lobby", 2, GameCanvas.messageId);

        Emulator.teleport(6, 120);
        chooseLove(GUEST);
        assertEquals("no pose to start with away from the bed", 26, GameCanvas.messageId);
        Emulator.assertShows(5, 165, 0xF9F55E);
        assertTrue(Emulator.rowShows(195, 40, 136, 0));

        Emulator.teleport(6, 245);
        // At energy 195 the rules refuse with message 3; at 30 they let the next checks through.
        GameCanvas.energy = 195;
        chooseLove(GUEST);
        assertEquals("too much energy", 3, GameCanvas.messageId);
        GameCanvas.energy = 30;

        Emulator.setNeed(0, 1, 50);
        chooseLove(GUEST);
        assertEquals("the second need low", 1, GameCanvas.messageId);
        // Message 1 also adds to scoreC, and its text takes two lines, at rows 186 and 205.
        assertEquals(1, GameCanvas.scoreC);
        assertTrue("two lines", Emulator.rowShows(186, 40, 136, 0) && Emulator.rowShows(205, 40, 136, 0));
        Emulator.setNeed(0, 1, 300);

        Emulator.setNeed(0, 0, -5);
        chooseLove(GUEST);
        assertEquals("hungry", 21, GameCanvas.messageId);
        Emulator.setNeed(0, 0, 200);

        Emulator.setNeed(0, 2, 2);
        chooseLove(GUEST);
        assertEquals("the third need low", 23, GameCanvas.messageId);
        Emulator.setNeed(0, 2, 250);

        chooseLove(21);
        assertEquals("the last one comes last", 5, GameCanvas.messageId);

        // Person 1 in map 5 answers with message 9, like person 18 with message 10 in PeopleTest.
        Emulator.teleport(5, 120);
        chooseLove(1);
        assertEquals("she wants her present first", 9, GameCanvas.messageId);
    }
}
