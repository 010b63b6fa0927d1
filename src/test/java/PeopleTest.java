/*
 * Tests talking to people after a new game. Most tests set person 18's relationship (field 7),
 * teleport next to that person in the bar and open the person's menu. They check how many entries
 * show, what talking and giving a present do, the popup when a person stands at an object, and the
 * note opened from the inventory with key 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PeopleTest {

    // person 18 sits in the bar from the start, away from its beds
    private static final int SITTER = 18;

    @Before
    public void newGame() {
        Emulator.newGame();
    }

    /**
     * The relationship is set before teleport so the menu that opens is built from it. At x 276 in
     * map 3, select opens scene 6 for person 18.
     */
    private static void openMenuOfTheSitter(int relationship) {
        Emulator.setPerson(SITTER, 7, relationship);
        Emulator.teleport(3, 276);
        Emulator.press(Emulator.SELECT);
        assertEquals(6, GameCanvas.sceneId);
        assertEquals(SITTER, GameCanvas.selectedPeopleIndex);
    }

    @Test
    public void talkingRaisesTheRelationship() {
        openMenuOfTheSitter(0);
        assertEquals(2, GameCanvas.buttonCount);
        Emulator.assertShows(55, 70, 0xFFFFFF);
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        assertFalse(GameCanvas.peopleMenuOpen);
        Emulator.await("the relationship bar", () -> GameCanvas.relationshipShown);
        Emulator.assertShows(44, 28, 0x00FF00);
        Emulator.await("the talk over", () -> !GameCanvas.relationshipShown);
        // Talking from relationship 0 leaves it at 41 once the relationship bar is hidden again.
        assertEquals(41, Emulator.person(SITTER, 7));
    }

    @Test
    public void theMenuGrowsWithTheRelationship() {
        // Relationship 80 gives 2 entries, 85 gives 3 and 95 gives 6. The select at the end of
        // each round is pressed before the menu is opened again for the next relationship.
        int[][] entries = {{80, 2}, {85, 3}, {95, 6}};
        for (int[] entry : entries) {
            openMenuOfTheSitter(entry[0]);
            assertEquals(entry[1], GameCanvas.buttonCount);
            Emulator.press(Emulator.SELECT);
        }
        // the invitation: this one waits for her present first
        openMenuOfTheSitter(95);
        // Four downs pick the fifth entry, which person 18 answers with message 10.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertEquals(10, GameCanvas.messageId);
    }

    @Test
    public void aPersonAtAnObjectAsksWhich() {
        // bring puts person 2 at x 150, where the player's select also reaches an object, so the
        // popup scene 7 opens. Its second choice opens that person's menu.
        Emulator.bring(2, 150);
        Emulator.press(Emulator.SELECT);
        assertTrue(GameCanvas.popupOpen);
        assertEquals(7, GameCanvas.sceneId);
        Emulator.assertShows(60, 70, 0xFFFFFF);
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        assertEquals(6, GameCanvas.sceneId);
        assertTrue(GameCanvas.peopleMenuOpen && GameCanvas.selectedPeopleIndex > 0);
    }

    @Test
    public void theInventoryGivesThePresentToWhoWantsIt() {
        // Item 9 with text 9 is the present. The sixth entry opens the inventory, scene 5, and its
        // second slot gives the present away. That removes id and text together, shows message 14
        // and sets person 18's stat 6 to 1.
        QuestHud.itemIds = new byte[] {14, 9};
        QuestHud.itemTextIds = new byte[] {26, 9};
        openMenuOfTheSitter(95);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        Emulator.await("the inventory", () -> GameCanvas.sceneId == 5);
        Emulator.assertShows(30, 146, 0x6FF900);
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        Emulator.await("the present taken", () -> QuestHud.itemIds.length == 1);
        assertEquals(14, GameCanvas.messageId);
        assertEquals(1, Emulator.need(SITTER, 6));
        assertArrayEquals(new byte[] {26}, QuestHud.itemTextIds);
    }

    @Test
    public void theNoteOpensTheTextPanel() {
        // Key 9 opens the inventory with menuChoice set. Picking item 2 opens the text panel,
        // scene 9, marked as new. Select returns to scene 5, and key 9 again closes it to scene 0.
        QuestHud.itemIds = new byte[] {14, 2};
        QuestHud.itemTextIds = new byte[] {26, 0};
        Emulator.press(Emulator.KEY_9);
        assertEquals(5, GameCanvas.sceneId);
        assertTrue(GameCanvas.menuChoice);
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        assertEquals(9, GameCanvas.sceneId);
        assertTrue(GameCanvas.itemIsNew);
        Emulator.assertShows(5, 20, 0xFFFFFF);
        Emulator.press(Emulator.SELECT);
        assertEquals(5, GameCanvas.sceneId);
        Emulator.press(Emulator.KEY_9);
        assertEquals(0, GameCanvas.sceneId);
    }
}
