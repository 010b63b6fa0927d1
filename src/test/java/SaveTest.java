/*
 * Checks that the left soft key saves the running game to the "set" record store and that continue
 * restores it. The test picks up the cupboard item and changes a relationship, the scores and the
 * history. It then saves, takes a snapshot of the state, overwrites some fields and continues.
 * Each restored field is compared with the snapshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    /**
     * Picks the given fields from each record of a flat array with stride values per record. For
     * example, stride 3 and fields 0, 2 turn {1,2,3,4,5,6} into {1,3,4,6}. Integer division drops
     * a trailing partial record.
     */
    private static int[] slow(int[] values, int stride, int... fields) {
        int[] picked = new int[values.length / stride * fields.length];
        for (int i = 0; i < values.length / stride; i++) {
            for (int f = 0; f < fields.length; f++) {
                picked[i * fields.length + f] = values[i * stride + fields[f]];
            }
        }
        return picked;
    }

    @Test
    public void theLeftSoftKeySavesAndContinueRestoresTheGame() {
        Emulator.newGame();
        Emulator.teleport(5, 55);
        Emulator.selectObject();
        Emulator.setPerson(1, 7, 41);
        GameCanvas.scoreA = 2;
        GameCanvas.scoreD = 1;
        GameCanvas.history[0] = 7;
        GameCanvas.history_last = 1;

        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, GameCanvas.screenState);
        assertTrue(ImageUtil.recordStoreExists("set"));
        assertEquals(0, Screens.selectedIndex);
        Emulator.assertShows(10, 74, 0xE6C828);
        int[] people = slow(GameCanvas.people, GameCanvas.personFields, 0, 1, 2, 7);
        int[] relations = slow(GameCanvas.people_st, GameCanvas.statCount, 6);
        byte[] items = QuestHud.itemIds.clone();
        byte[] texts = QuestHud.itemTextIds.clone();
        byte[] things = QuestHud.questThings.clone();
        byte[] layers = GameCanvas.layerSprites.clone();
        int x = Emulator.person(0, 3);

        // These are overwritten after the snapshot, so the asserts show the values come back from
        // the save.
        GameCanvas.scoreA = 0;
        GameCanvas.history_last = 0;
        Emulator.press(Emulator.SELECT);
        Emulator.await("the saved game", () -> GameCanvas.screenState == 3);
        assertEquals(5, GameCanvas.current_map);
        assertArrayEquals(people, slow(GameCanvas.people, GameCanvas.personFields, 0, 1, 2, 7));
        assertArrayEquals(relations, slow(GameCanvas.people_st, GameCanvas.statCount, 6));
        assertArrayEquals(items, QuestHud.itemIds);
        assertArrayEquals(texts, QuestHud.itemTextIds);
        assertArrayEquals(things, QuestHud.questThings);
        assertArrayEquals(layers, GameCanvas.layerSprites);
        assertEquals(2, GameCanvas.scoreA);
        assertEquals(1, GameCanvas.scoreD);
        assertEquals(1, GameCanvas.history_last);
        assertEquals(7, GameCanvas.history[0]);
        // Only the player's x within 20 is required, as the game keeps running between the
        // snapshot and the save being restored.
        assertTrue(Math.abs(x - Emulator.person(0, 3)) < 20);
    }
}
