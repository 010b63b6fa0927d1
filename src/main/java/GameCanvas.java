/*
 * Runs a side-scrolling building simulation on a 176x220 MIDP canvas. A background thread requests
 * a repaint every 50 ms, and each paint of the in-game screen first advances the world by one tick
 * and then draws it. Every person is a flat record spread over parallel int arrays: 12 fields in
 * people, 4 in people_actions, 7 in people_st and 9 sprite layers. Each tick drives every record
 * through an action-code-and-phase state machine that moves people between maps on foot, through
 * doors and in a six-floor elevator. Key handlers mostly set commands and mode flags
 * (pendingCommand, sceneId, menu indices), which the next tick or paint acts on. Map objects live
 * in parallel static tables indexed by groups[map] + object, and the whole game state is saved to
 * and loaded from a single record-store record in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reached through getInstance; the constructor starts a repaint thread each time it runs, so the
 * lazily built singleton keeps that loop single.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Created on first getInstance call and kept for the application's lifetime.
     */
    private static GameCanvas instance = null;

    // state
    public static int screenState = 0;
    /**
     * Game mode read by paintScene and the key handlers: 0, 1, 2, 8, 10 and 11 advance the world
     * each paint; 4, 5, 6, 7 and 13 draw it frozen; 3 is the elevator floor menu, 9 the item text
     * panel, 12 the game-over view and 14 the summary.
     */
    public static int sceneId = 0;
    /**
     * Map x shown at the screen's left edge; scrollCamera keeps it within
     * 0..map_lenght[current_map] - 176, so the 176-pixel view never runs past either end.
     */
    public static int cam_value;
    /**
     * Index into the 32 map tables; maps 30 and 31 get special handling in movement, drawing and
     * object actions.
     */
    public static byte current_map = 0;
    // elevator floor the cabin is on
    public static byte elevatorFloor = 0;
    // time each elevator floor was called, 0 when not called
    public static long[] elevatorCalls = {0L, 0L, 0L, 0L, 0L, 0L};
    /**
     * Highlighted button in the elevator menu (scene 3); the up and down keys wrap it within 0..5.
     */
    public static byte menu_index = 0;
    /**
     * Elevator state used by updateElevator: 0 idle, 1 moving up, 2 moving down, 3 stopped at a
     * floor and deciding what to do next.
     */
    public static byte elevatorMotion = 0;
    /**
     * While true, updateTick skips updateElevator, so the cabin neither moves nor dispatches;
     * useElevator clears it before calling the cabin.
     */
    public static boolean elevatorHeld = false;
    /**
     * Time of the last floor change or departure; the cabin moves one floor once 400 ms have
     * passed since this value.
     */
    public static long elevatorMovedAt;
    // elevator door opening
    public static byte doorOpening = 0;
    /**
     * Direction flag for updateDoors: true widens doorOpening by 3 per tick, false narrows it;
     * reaching 35 flips it back to false, so the doors close again by themselves.
     */
    public static boolean doorsOpening = false;
    // tile id of the elevator
    public static byte elevatorTile = 25;
    /**
     * While true, paintPeopleMenu draws the person menu every frame and switches sceneId to 6.
     */
    public static boolean peopleMenuOpen = false;
    /**
     * 0 lets the down key move through every button, 1 limits menu_state to 0..1.
     */
    public static int peopleMenuMode = 0;
    /**
     * Text ids for HUD labels, filled by assignTextIndices; entries 0..5 label the person-menu
     * buttons, 6 and 7 the popup, 8 the game-over line, 9 the pose list and 10..12 the floor-0
     * door labels.
     */
    public static int[] hudTextIds = new int[13];
    public static byte chosenOption;
    /**
     * Button count of the person menu, recomputed by paintPeopleMenu each frame;
     * runPeopleMenuOption reads it to recognise the last button.
     */
    public static byte buttonCount = 2;
    /**
     * Highlighted button of the person menu, moved by the up and down keys in scene 6 and passed
     * as the option on select.
     */
    public static byte menu_state = 0;
    /**
     * Index of the person the player is dealing with (menu target, gift receiver or partner);
     * several paths also read it as a people index without range checks.
     */
    public static byte selectedPeopleIndex;
    public static boolean popupOpen = false;
    /**
     * Highlighted row of the two-row object/person popup (0 object, 1 person).
     */
    public static byte choiceIndex = 0;
    /**
     * Enables paintRelationshipBar; interact sets it to true while an interaction is running and
     * to false when it ends.
     */
    public static boolean relationshipShown = false;

    /**
     * Maps a person's animation state (field 9) to a sprite frame; player records read from index
     * 0 and others from index 54, per the stateBase in paintPerson.
     */
    public static final byte[] stateFrames = {
        21, 22, 23, 24, 17, 18, 19, 20, 30, 27, 28, 29, 0, 1,
        2, 3, 0, 1, 4, 5, 6, 7, 8, 8, 9, 10, 11, 12, 13,
        14, 4, 5, 8, 8, 6, 7, 15, 16, 4, 5, 13, 14, 6, 7,
        6, 7, 9, 10, 9, 10, 13, 14, 26, 25, 4, 5, 6, 7,
        0, 1, 2, 3, 8, 9, 10, 11, 12, 35, 13, 34, 13, 34,
        14, 15, 15, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 29, 28, 31, 30, 32, 33, 30, 31,
        13, 34, 12, 35, 24, 25
    };

    /**
     * Four entries per pose: the partner's x and y offsets from the player for the two alternating
     * pose frames; e.g. pose 1 uses entries 4..7, giving (-20, -5) for the first frame and (-20,
     * -5) for the second.
     */
    public static final byte[] poseOffsets = {
        -20, -10, -21, -11, -20, -5, -20, -5, -20, -4, -20, -5, -17, 13, -16, 13,
        -37, 23, -37, 23, -20, 3, -20, 2, -29, 24, -28, 24, -11, 1, -10, 1,
        2, 12, 2, 12, -10, 12, -9, 12, 17, -20, 17, -20, -19, 12, -20, 12,
        -13, 18, -14, 18, -2, 3, 0, 3, -2, 14, -1, 14, -32, 26, -32, 26,
        -23, 23, -24, 23, -12, 16, -11, 16, -10, 12, -10, 12, -12, 13, -12, 13
    };

    /**
     * Vertical draw offset per frame id for player-style frames; paintPerson also uses it for
     * other people while in pair mode (scene 8).
     */
    public static final byte[] playerFrameY = {
        -33, -32, -32, -32, -33, -33, -44, -44, -20, -59, -59, -20, -20, -32, -32, -59, -59, -59, -59, -58,
        -58, -59, -59, -58, -59, -58, -58, -58, -58, -59, -58, -59, -59, -56, -56, -47
    };

    /**
     * Horizontal draw offset per frame id, paired with playerFrameY.
     */
    public static final byte[] playerFrameX = {
        0, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 1, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, -1
    };

    /**
     * Vertical draw offset per frame id for people other than the player outside pair mode.
     */
    public static final byte[] personFrameY = {
        -63, -63, -63, -63, -63, -63, -63, -63, -65, -49, -49, -49, -49, -49, -47, -47,
        -24, -19, -20, -20, -20, -18, -19, -33, -33, -19, -19, -22, -22, -22, -22, -41,
        -41, -32, -32, -20, -20, -19, -19, -19, -24
    };

    /**
     * Horizontal draw offset per frame id, paired with personFrameY.
     */
    public static final byte[] personFrameX = {
        -1, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -2, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, -2, -1
    };

    /**
     * Extra leftward x shift per pose when snapping the player to a seat in pair mode; e.g. pose 3
     * moves the player 28 pixels further left.
     */
    public static final byte[] poseShiftX = {
        0, 0, 0, 28, 0, 31, 13, 32, 28, 28, 31, 0, 14, 28, 28, 0,
        0, 14, 14, 28
    };

    /**
     * Text ids of the 21 names; person i is labelled with entry i - 1, so index 0 (the player) has
     * no name.
     */
    public static final int[] nameTextIds = new int[21];

    /**
     * Starting value of field 1 for each of the 22 people; generatePeople also uses it as their
     * starting map, and field 1 is where menu option 4 sends a person.
     */
    public static byte[] homeRooms = {
        3, 5, 6, 14, 21, 25, 20, 15, 17, 24, 7,
        9, 12, 27, 19, 13, 26, 18, 8, 11, 23, 29
    };

    /**
     * Pose ids unlocked so far; beginLove appends the partner's index minus one, and entries
     * 0..history_last - 1 are valid.
     */
    public static byte[] history = new byte[20];
    /**
     * Number of valid history entries; beginLove increments it for tier-1 partners and a failed
     * pair with such a partner removes the entry again.
     */
    public static byte history_last = 0;
    public static boolean pairActive = false;
    public static boolean standingPose = false;
    public static boolean listFocused = false;
    /**
     * Pose row highlighted in the pose list; it moves within 0..history_last - 1 while the list
     * has focus.
     */
    public static byte current_step = 0;
    /**
     * History index of the pose currently being played in pair mode.
     */
    public static byte step_repeats = 0;
    /**
     * True while the action key is held in pair mode; updatePeople fills the pair bars while it is
     * set and drains them otherwise.
     */
    public static boolean enter_pressed = false;
    /**
     * Toggled on every held tick in pair mode, selecting which of the pose's two frames and which
     * offset pair from poseOffsets is used.
     */
    public static boolean poseToggle = false;
    /**
     * Pair-mode counters: 0 and 2 are bar levels (0..20), 1 and 3 the step counters that fill
     * them, 4 counts ticks with bar 2 full, and 5 becomes 1 on success and is passed to endPair.
     */
    public static byte[] sprite_states = {0, 0, 0, 0, 0, 0};
    /**
     * True while a timed message shows; paintBottomPanel clears it 3000 ms after delta_timer.
     */
    public static boolean timer_state = false;
    /**
     * Start time in ms of the current message; set together with timer_state and messageId.
     */
    public static long delta_timer = 0L;
    public static int[] messageTextIds = new int[Layout.messageCount];
    public static int messageId;
    /**
     * Counters that are only incremented here (scoreA after a code-16 walk-out, scoreB when the
     * player's stat 0 passes 20, scoreC when a pair is refused for low stat 1, scoreD after a
     * failed pair) and are saved with the game.
     */
    public static byte scoreA = 0;
    public static byte scoreB = 0;
    public static byte scoreC = 0;
    public static byte scoreD = 0;
    /**
     * Y given to a seated player; moveTowardTarget resets y to floorY when it sees this or
     * personSitY, so walking always stands a person up.
     */
    public static int playerSitY = 137;
    public static int personSitY = 131;
    public static int liftY = 114;
    public static int floorY = 136;
    public static boolean facingRight = true;
    /**
     * Player command taken each tick by updateActionState: 0 stop, 1 walk right, 2 walk left, 3 no
     * command; a stop resets it to 3, so it runs once.
     */
    public static byte pendingCommand;
    /**
     * Acts as a 0/1 loop bound in paintScene: 1 adds one iteration that draws person 0 last, 0
     * hides the player (used while resting).
     */
    public static byte drawPlayer = 1;
    /**
     * Player resource: lost by 1 per 51 ticks outside pair mode, +50 after a code-16 walk-out, +50
     * (capped at 200) per full bar 2 in pair mode; below -10 in scene 0 the player is forced out.
     */
    public static int energy = 50;
    /**
     * Cool-down after a full bar 2 in pair mode; set to 10 and lowered by 1 on the player's decay
     * tick, and while above 0 it blocks poses other than 0..3.
     */
    public static int pairRest = 0;
    /**
     * Set to true at the start of each player update and cleared by walking, so the camera centres
     * on the player only while they stand still.
     */
    public static boolean cameraCentered = false;
    public static byte interactStep = 0;
    public static boolean resting = false;
    /**
     * Number of people; every per-person array is sized as a multiple of it.
     */
    public static byte player_num = 22;
    /**
     * Index of the person the keys control and the camera follows; the code keeps it at 0.
     */
    public static byte people_mode = 0;
    /**
     * Sprite layers per person: layer 0 is the base and 1..8 are stacked on top of it.
     */
    public static byte layerCount = 9;
    /**
     * Cycles 0, 1, 2 in restoreLayers, so one hidden layer comes back every third frame in scene
     * 13.
     */
    public static byte spritePhase = 0;
    /**
     * Sprite index per layer, at person * layerCount + layer; -1 means the layer is not drawn.
     */
    public static byte[] layerSprites = new byte[player_num * layerCount];
    public static boolean[] layerVisible = new boolean[player_num * layerCount];
    public static byte statCount = 7;
    /**
     * Seven stats per person, at person * statCount + stat: 0..2 decay over time and are refilled
     * by eating, resting and sleeping states; 6 is a tier (0..4) that gates pair mode, gifts and
     * the person menu.
     */
    public static int[] people_st = new int[player_num * statCount];
    public static byte personFields = 12;
    /**
     * Twelve fields per person, at person * personFields + field: 0 type (0 player, 1 other), 1
     * home map, 2 current map, 3 x, 4 y, 5 movement command, 6 its argument, 7 relationship, 9
     * animation state; 10 and 11 are pair-mode thresholds, and 11 also stores a return map on map
     * 31.
     */
    public static int[] people = new int[personFields * player_num];
    public static byte actionFields = 4;
    /**
     * Four fields per person: 0 action code, 1 phase, 2 target map, 3 code to run once the target
     * map is reached (0 lets chooseAction pick a new one).
     */
    public static int[] people_actions = new int[actionFields * player_num];
    /**
     * Runs 0..50 and then wraps; each person's stats decay on the tick whose value equals their
     * index, i.e. once every 51 ticks.
     */
    public static byte tickCounter = 0;
    /**
     * Item id picked from the inventory, -1 for none; givePresent compares it with the receiver,
     * and item 14 cancels giving.
     */
    public static byte selectedItem = 15;
    public static boolean menuChoice = false;
    public static boolean itemInfoShown = false;
    public static boolean itemIsNew = false;
    public static boolean saveExists = false;

    public static Image objectsImage;
    public static Image objectsPaletteImage;
    public static Image[] loadedImages = new Image[28];

    public static BitmapFont font;

    public static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // sounds
    public static long musicStartedAt = 0L;
    /**
     * Replayed in pair mode at most once every 17000 ms, measured from musicStartedAt.
     */
    public static SoundPlayer soundIntro = new SoundPlayer("/Zastavka.amr", 0);

    public static boolean paused = false;
    public static int pauseTextId;
    /**
     * Counts 0..5 and wraps, once per paint before the world update; eating (state 11) changes
     * frame at values 2 and 5.
     */
    private static byte animFrame = 0;
    private static boolean refresh = true;
    /**
     * Colour variant of the loaded objectsPaletteImage; paintObjects reloads that image only when
     * the current map's colorsMap value differs.
     */
    public static byte palet_index = 0;
    /**
     * Width of the person menu, centred on x 88 via menuWidth >> 1.
     */
    public static int menuWidth = 70;

    /**
     * Sprite-sheet rectangles indexed by tile id: {x, y, w, h}, or seven values where entries 4..6
     * are the left width, middle width and middle repeat count used by drawSprite.
     */
    public static final int[][] src_list;
    /**
     * Width in pixels of each of the 32 maps; it bounds the camera and walking.
     */
    public static final int[] map_lenght;
    /**
     * Four colours per palette (15 palettes): wall, floor band, bottom band and a trim line;
     * paintBackground reads palette * 4 + k.
     */
    public static final int[] palet_lights;
    // first object index of each map
    public static final int[] groups;
    // number of objects on each map
    public static final byte[] objectCount;
    /**
     * Tile id (an index into src_list) of each object, at groups[map] + object.
     */
    public static final byte[] tile_list;
    /**
     * X of each object in map coordinates, at groups[map] + object.
     */
    public static final int[] slot_x;
    /**
     * Y of each object before loadSettings shifts every entry down by 16.
     */
    public static final byte[] slot_y;
    /**
     * Action code of each object, dispatched by runObjectAction: 0 none, 1 enter, 2 sleep, 3
     * elevator, 4 go to map 31, 5 rest, 6 move, 7 collect, 8 and 9 locked door.
     */
    public static final byte[] objectAction;
    /**
     * Colour variant per map, used both for the object palette image and for room backgrounds
     * (palette 6 + value).
     */
    public static final byte[] colorsMap;

    static {
        int[][] gridCells = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
                {80, 0, 16, 16}, {96, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16},
                {64, 16, 16, 16}, {80, 16, 16, 16}, {96, 16, 16, 16}};
        // Example of the seven-value form: {345, 83, 25, 8, 7, 11, 5} has a 7-pixel left cap, an
        // 11-pixel middle drawn 5 times and a 7-pixel right cap (25 - 18).
        src_list = new int[][]{{0, 0, 40, 70}, {262, 75, 10, 16}, {152, 26, 10, 30}, {345, 83, 25, 8, 7, 11, 5},
                {283, 69, 29, 22}, {313, 65, 32, 26}, {241, 72, 20, 20}, {40, 0, 32, 33, 11, 10, 9}, {0, 0, 56, 0},
                {283, 0, 64, 53, 20, 24, 3}, {40, 41, 28, 30, 10, 5, 5}, {345, 65, 27, 18}, {0, 0, 26, 38},
                {26, 0, 26, 38}, {52, 0, 26, 38}, {78, 0, 29, 36}, {107, 0, 33, 36}, {0, 39, 52, 52}, {52, 38, 31, 41},
                {83, 36, 27, 42}, {110, 36, 41, 18}, {110, 54, 37, 35, 13, 10, 5}, {96, 78, 14, 8}, {140, 16, 11, 13},
                {208, 0, 35, 16}, {0, 0, 40, 0}, {52, 79, 37, 10}, {0, 0, 0, 0}, {52, 79, 6, 10}, {58, 79, 6, 10},
                {64, 79, 6, 10}, {70, 79, 6, 10}, {76, 79, 7, 10}, {83, 79, 6, 10}, {158, 0, 23, 11}, {181, 0, 14, 9},
                {140, 0, 18, 9}, {222, 25, 10, 14}, {151, 57, 16, 34}, {168, 15, 41, 76}, {140, 30, 9, 3},
                {151, 12, 17, 14}, {347, 0, 15, 22}, {347, 22, 17, 7}, {347, 29, 13, 9}, {361, 29, 8, 13},
                {347, 41, 4, 11}, {351, 40, 6, 12}, {357, 39, 4, 13}, {347, 52, 18, 13}, {283, 53, 44, 4},
                {364, 0, 6, 29}, {283, 57, 15, 3}, {209, 23, 32, 68}};
        map_lenght = new int[]{561, 198, 380, 450, 840, 380, 380, 380, 380, 380, 840, 380, 380, 380, 380, 380, 840, 380, 380,
                380, 380, 380, 840, 380, 380, 380, 380, 380, 840, 380, 200, 200};
        palet_lights = new int[]{16568229, 14462593, 8937013, 6242339, 13978713, 14462593, 8937013, 6242339, 4679112, 14462593,
                8937013, 6242339, 6862917, 14462593, 8937013, 6242339, 12172610, 14462593, 8937013, 6242339, 9257915,
                14462593, 8937013, 6242339, 15586493, 14599340, 12296584, 6242339, 10921381, 4868939, 0, 6242339,
                15582847, 13411937, 4013626, 6242339, 15586493, 14599340, 12296584, 6242339, 15586493, 14599340,
                12296584, 6242339, 10921381, 4868939, 0, 6242339, 15582847, 13411937, 4013626, 6242339, 7645377,
                1210792, 5145296, 6397369, 14673649, 10795481, 7966896, 5336468};
        // Placeholder zeros; startNewGame overwrites every entry with running totals of
        // objectCount.
        groups = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        objectCount = new byte[]{10, 32, 27, 16, 14, 15, 21, 16, 8, 16, 14, 10, 19, 11, 13, 9, 14, 17, 15, 16, 10, 6, 14, 5, 13,
                15, 18, 14, 6, 12, 3, 6};
        tile_list = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 26, 25, 0, 44, 44, 44, 44, 44, 44, 43, 43, 43, 43, 43, 43, 43, 43, 46,
                47, 49, 47, 46, 46, 48, 46, 46, 45, 47, 46, 40, 41, 42, 8, 42, 0, 14, 17, 13, 1, 1, 41, 41, 41, 50, 50,
                50, 51, 51, 51, 42, 42, 42, 42, 42, 42, 52, 52, 52, 52, 52, 52, 0, 1, 1, 1, 1, 18, 12, 9, 9, 4, 4, 4, 4,
                24, 5, 5, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25, 0, 10, 23, 13, 7, 1, 1, 1, 16, 1, 1, 11, 11, 11,
                0, 0, 24, 23, 1, 1, 12, 7, 1, 19, 1, 13, 1, 14, 1, 4, 4, 11, 11, 11, 11, 0, 0, 24, 22, 23, 18, 7, 1, 1,
                1, 14, 1, 1, 11, 11, 11, 0, 0, 10, 22, 16, 9, 1, 1, 0, 0, 10, 23, 1, 1, 20, 7, 1, 1, 1, 18, 1, 1, 11,
                11, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25, 0, 10, 22, 13, 7, 11, 11, 11, 11, 0, 0, 24, 23, 14,
                7, 1, 18, 1, 19, 1, 15, 1, 6, 6, 11, 11, 11, 11, 0, 0, 10, 23, 1, 1, 18, 9, 1, 1, 16, 0, 0, 10, 23, 1,
                1, 16, 9, 1, 1, 1, 1, 1, 0, 0, 24, 22, 14, 9, 1, 1, 13, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25,
                0, 24, 22, 7, 1, 14, 1, 1, 14, 1, 6, 6, 11, 11, 11, 11, 0, 0, 10, 23, 16, 9, 1, 19, 1, 14, 1, 19, 1, 4,
                4, 0, 0, 24, 23, 22, 12, 9, 1, 13, 1, 19, 1, 18, 1, 4, 4, 0, 0, 10, 22, 1, 1, 12, 9, 1, 1, 0, 0, 24, 22,
                12, 9, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25, 0, 9, 1, 1, 0, 0, 10, 23, 1, 1, 18, 9, 1, 1, 1, 1,
                1, 0, 0, 24, 23, 1, 1, 7, 1, 1, 1, 20, 1, 1, 11, 11, 0, 0, 24, 23, 1, 1, 13, 7, 1, 1, 1, 13, 1, 1, 11,
                11, 11, 11, 0, 0, 10, 23, 22, 1, 1, 12, 9, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 26, 25, 0, 24, 1, 1, 18, 7, 1,
                1, 14, 11, 11, 0, 25, 26, 27, 0, 1, 1, 6, 38, 39};
        slot_x = new int[]{210, 350, 490, 0, 140, 280, 420, 560, 70, 70, 35, 82, 97, 111, 85, 100, 114, 133, 151, 169, 187,
                138, 156, 174, 192, 82, 87, 99, 169, 177, 183, 89, 94, 99, 146, 155, 191, 82, 188, 105, 133, 161, 35,
                115, 215, 315, 165, 265, 115, 215, 315, 115, 215, 315, 115, 215, 315, 87, 143, 187, 243, 287, 343, 87,
                143, 187, 243, 287, 343, 25, 70, 214, 286, 430, 142, 358, 142, 358, 70, 216, 288, 432, 250, 249, 259,
                210, 350, 490, 630, 770, 0, 140, 280, 420, 560, 700, 840, 70, 70, 135, 55, 41, 55, 245, 185, 215, 245,
                245, 275, 305, 224, 245, 268, 355, 135, 55, 51, 25, 85, 55, 245, 155, 185, 215, 245, 275, 305, 335, 172,
                318, 224, 236, 257, 263, 355, 195, 275, 265, 285, 275, 85, 25, 55, 85, 85, 115, 145, 64, 85, 108, 355,
                195, 275, 261, 275, 85, 55, 115, 355, 295, 55, 69, 25, 85, 55, 185, 125, 155, 185, 185, 215, 245, 173,
                197, 355, 210, 350, 490, 630, 770, 0, 140, 280, 420, 560, 700, 840, 70, 70, 35, 275, 261, 275, 145, 124,
                136, 157, 163, 355, 35, 275, 271, 275, 145, 55, 85, 115, 145, 175, 205, 235, 72, 218, 124, 136, 157,
                163, 355, 35, 275, 271, 245, 305, 275, 145, 115, 175, 145, 355, 135, 55, 41, 25, 85, 55, 245, 185, 215,
                245, 275, 305, 355, 135, 55, 51, 55, 245, 215, 275, 245, 355, 210, 350, 490, 630, 770, 0, 140, 280, 420,
                560, 700, 840, 70, 70, 295, 225, 221, 135, 45, 75, 105, 165, 195, 225, 62, 208, 114, 126, 147, 153, 355,
                35, 115, 101, 115, 245, 155, 185, 215, 245, 275, 305, 335, 172, 318, 355, 35, 115, 105, 125, 115, 245,
                155, 185, 215, 245, 275, 305, 335, 172, 318, 355, 35, 275, 289, 245, 305, 275, 145, 115, 175, 355, 35,
                275, 279, 275, 145, 355, 210, 350, 490, 630, 770, 0, 140, 280, 420, 560, 700, 840, 70, 70, 295, 155,
                125, 185, 355, 295, 215, 229, 185, 245, 215, 85, 25, 55, 85, 115, 145, 355, 295, 215, 219, 185, 245, 85,
                25, 55, 85, 85, 115, 145, 73, 97, 355, 35, 115, 111, 85, 145, 115, 245, 185, 215, 245, 245, 275, 305,
                224, 236, 257, 263, 355, 35, 115, 101, 129, 85, 145, 115, 245, 185, 215, 245, 275, 305, 355, 210, 0,
                140, 280, 70, 70, 195, 275, 245, 305, 275, 85, 55, 115, 85, 73, 97, 355, 64, 64, 104, 23, 23, 72, 54,
                100, 150};
        slot_y = new byte[]{33, 33, 33, 12, 12, 12, 12, 12, 13, 23, 33, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27,
                27, 45, 44, 43, 44, 45, 45, 60, 62, 62, 60, 60, 62, 82, 71, 98, 98, 98, 33, 14, 5, 14, 14, 14, 74, 74,
                74, 88, 88, 88, 92, 92, 92, 98, 98, 98, 98, 98, 98, 95, 95, 95, 95, 95, 95, 33, 14, 14, 14, 14, 14, 14,
                65, 65, 96, 96, 96, 96, 98, 39, 29, 33, 33, 33, 33, 33, 12, 12, 12, 12, 12, 12, 12, 13, 23, 33, 80, 67,
                12, 85, 47, 31, 17, 39, 31, 47, 77, 78, 77, 33, 33, 95, 82, 37, 37, 27, 85, 17, 17, 17, 17, 17, 17, 17,
                90, 90, 79, 78, 79, 77, 33, 33, 95, 87, 82, 27, 85, 37, 21, 7, 29, 21, 37, 77, 78, 77, 33, 33, 80, 72,
                12, 65, 13, 13, 33, 33, 80, 67, 22, 22, 12, 85, 37, 21, 7, 29, 21, 37, 77, 77, 33, 33, 33, 33, 33, 33,
                12, 12, 12, 12, 12, 12, 12, 13, 23, 33, 80, 72, 12, 85, 79, 78, 79, 77, 33, 33, 95, 82, 27, 85, 17, 17,
                17, 17, 17, 17, 17, 95, 95, 79, 78, 79, 77, 33, 33, 80, 67, 22, 22, 12, 65, 31, 31, 17, 33, 33, 80, 67,
                22, 22, 12, 65, 47, 31, 17, 31, 47, 33, 33, 95, 87, 27, 65, 31, 31, 17, 33, 33, 33, 33, 33, 33, 12, 12,
                12, 12, 12, 12, 12, 13, 23, 33, 95, 87, 85, 17, 17, 17, 17, 17, 17, 95, 95, 79, 78, 79, 77, 33, 33, 80,
                67, 12, 65, 17, 17, 17, 17, 17, 17, 17, 90, 90, 33, 33, 95, 82, 87, 27, 65, 17, 17, 17, 17, 17, 17, 17,
                90, 90, 33, 33, 80, 72, 22, 22, 12, 65, 13, 13, 33, 33, 95, 87, 27, 65, 33, 33, 33, 33, 33, 33, 12, 12,
                12, 12, 12, 12, 12, 13, 23, 33, 65, 13, 13, 33, 33, 80, 67, 22, 22, 12, 65, 47, 31, 17, 31, 47, 33, 33,
                95, 82, 37, 37, 85, 47, 31, 17, 39, 31, 47, 77, 77, 33, 33, 95, 82, 37, 37, 27, 85, 27, 11, -3, 19, 11,
                27, 78, 77, 78, 77, 33, 33, 80, 67, 72, 22, 22, 12, 65, 47, 31, 17, 31, 47, 33, 33, 12, 12, 12, 13, 23,
                33, 95, 37, 37, 27, 85, 31, 31, 17, 77, 77, 33, 23, 13, 34, 33, 11, 35, 84, 69, 27};
        objectAction = new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 9, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 7, 0,
                0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7,
                0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 2, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
                0, 0, 4, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 7, 0, 0, 2, 0, 0, 0, 0, 4, 1, 7, 0, 0, 2, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4,
                1, 7, 0, 0, 2, 0, 0, 0, 4, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 7, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 4, 1, 7, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 4, 1, 7, 0, 0, 2, 4, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 0, 0,
                4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0,
                2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4, 8, 0, 0, 0, 0, 3, 1, 0, 0,
                0, 0, 2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 1, 0, 0, 0, 5, 6};
        colorsMap = new byte[]{0, 1, 0, 0, 0, 3, 3, 2, 3, 3, 0, 3, 1, 2, 1, 0, 0, 0, 3, 1, 3, 2, 0, 3, 3, 1, 1, 2, 0, 1, 2, 2};
    }

    /**
     * Starts the repaint loop before switching to full-screen mode, so the first repaints may run
     * before the mode change.
     */
    public GameCanvas() {
        System.out.println("Main()");
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Creates the canvas on first use only; later calls return the same object and start no new
     * thread.
     */
    public static final GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public final void showNotify() {
        super.showNotify();
    }

    /**
     * Pauses when the canvas is hidden and undoes transient input state, the same steps the pause
     * key takes, then stops any playing sound.
     */
    public final void hideNotify() {
        super.hideNotify();
        paused = true;
        // A held walk command is turned into a stop so the player does not keep walking after the
        // key is missed.
        if (sceneId == 0 && (pendingCommand == 1 || pendingCommand == 2)) {
            pendingCommand = 0;
        }
        if (sceneId == 8) {
            enter_pressed = false;
        }
        SoundPlayer.stopCurrent();
    }

    /**
     * Endless repaint loop; each repaint ends in paintScreen, which for the in-game screen also
     * advances the simulation.
     */
    public final void run() {
        while (true) {
            repaint();
            try {
                Thread.yield();
                // The 50 ms sleep paces the game: with one world tick per paint, the simulation
                // runs at most about 20 ticks per second; any exception is printed and the loop
                // goes on.
                Thread.sleep(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the MIDlet to destroy itself unconditionally; a MIDletStateChangeException is ignored.
     */
    public static final void quitApp() {
        try {
            Midlet.instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

    /**
     * All drawing is delegated to the static paintScreen, so the state it reads is the shared
     * static state.
     */
    public final void paint(Graphics g) {
        paintScreen(g);
    }

    // assigns consecutive text indices to every text table
    public static final void assignTextIndices() {
        // Gives every text table a block of consecutive ids in a fixed order, so the ids match the
        // order of the loaded text lines: items 0..16, HUD 17..29 and names 30..50, then quest
        // texts, messages, item values and the item pool, with the pause text last.
        System.out.println("Start text read!");
        int index = 0;
        for (int i = 0; i < 17; i++) {
            Screens.itemIds[i] = index;
            index++;
        }
        for (int i = 0; i < 13; i++) {
            hudTextIds[i] = index;
            index++;
        }
        for (int i = 0; i < 21; i++) {
            nameTextIds[i] = index;
            index++;
        }
        for (int i = 0; i < Layout.itemTextCount; i++) {
            QuestHud.texts[i] = index;
            index++;
        }
        for (int i = 0; i < Layout.messageCount; i++) {
            messageTextIds[i] = index;
            index++;
        }
        for (int i = 0; i < Screens.itemTotal; i++) {
            // Two ids are skipped when the item loop reaches Layout.baseCount, so values from that
            // item on sit two ids further along.
            if (i == Layout.baseCount) {
                index += 2;
            }
            Screens.itemValues[i] = index;
            index++;
        }
        for (int i = 0; i < Screens.chosenCap; i++) {
            Screens.itemPool[i] = index;
            index++;
        }
        pauseTextId = index;
    }

    /**
     * Routes drawing on screenState; only state 3 reaches paintScene and so advances the world.
     */
    private static void paintScreen(Graphics g) {
        switch (screenState) {
            case 0:
                Screens.paintSplash(g);
                return;
            case 1:
                Screens.paintMenu(g);
                return;
            // State 2 starts a new game inside paint; startNewGame sets screenState to 3, so this
            // branch runs once per restart.
            case 2:
                restartAndPaint(g);
                return;
            case 3:
                paintScene(g);
                break;
            default:
                break;
        }
    }

    /**
     * Checks for a saved game, moves object rows into the play area, loads a table through
     * ImageUtil and loads the images; any exception is swallowed, leaving later images null, which
     * drawSprite tolerates.
     */
    public static final void loadSettings() {
        try {
            saveExists = ImageUtil.recordStoreExists("set");
            // Adds 16 to every object y so that rows line up with the play area, whose clip starts
            // at y 16; each call adds 16 again.
            for (int i = 0; i < slot_y.length; i++) {
                slot_y[i] += 16;
            }
            ImageUtil.loadGirlTable();
            loadImages();
        } catch (Exception e) {
        }
    }

    /**
     * One world tick, skipped entirely while paused; order matters because people act on the
     * elevator and door state updated before them, and the camera follows the position just
     * computed.
     */
    private static final void updateTick() {
        if (!paused) {
            // Counts 0..50, giving the 51-tick cycle over which each person's stats decay once.
            if (tickCounter == 50) {
                tickCounter = 0;
            } else {
                tickCounter++;
            }
            if (!elevatorHeld) {
                updateElevator();
            }
            updatePeople();
            updateActionState();
            // The camera follows the controlled person's x (field 3), centred in pair mode or
            // while they stand still.
            scrollCamera(people[people_mode * personFields + 3], facingRight, sceneId == 8 || cameraCentered);
            updateDoors();
        }
    }

    /**
     * Draws the in-game screen for the current sceneId; world-updating scenes tick first, then
     * share the map drawing with the frozen scenes.
     */
    private static final void paintScene(Graphics g) {
        // animFrame advances even in frozen scenes, so eating frames keep the same 6-frame rhythm
        // whichever scene is showing.
        animFrame++;
        if (animFrame == 6) {
            animFrame = 0;
        }
        switch (sceneId) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 10:
            case 11:
                // No break here: after the tick, control falls through into the drawing shared
                // with scenes 4..7 and 13.
                updateTick();
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
                // Scene 13 brings back one hidden sprite layer every third frame after a pair ends
                // and returns to scene 0 once all layers are visible.
                if (sceneId == 13) {
                    restoreLayers();
                }
                g.setClip(0, 16, 176, 128);
                paintBackground(g, current_map);
                paintObjects(g, current_map);
                // Runs from 1 to player_num - 1, plus one more pass when drawPlayer is 1, in which
                // index becomes 0, so the player is drawn after everyone else and a hidden player
                // is skipped.
                for (int i = 1; i < player_num + drawPlayer; i++) {
                    int index = i;
                    if (i == player_num) {
                        index = 0;
                    }
                    if (sceneId == 8 && index != people_mode && index != selectedPeopleIndex) {
                        paintPerson(g, index);
                    } else if (sceneId != 8) {
                        // While the player's animation state is 8, 9 or 10, every index is shifted
                        // down by one: i = 1 draws person 0 and the extra pass draws person
                        // player_num - 1, so the player is drawn first, behind the others.
                        if (people[0 * personFields + 9] != 8 && people[0 * personFields + 9] != 9
                                && people[0 * personFields + 9] != 10) {
                            paintPerson(g, index);
                        } else {
                            if (index != 0) {
                                index--;
                            } else {
                                index = player_num - 1;
                            }
                            paintPerson(g, index);
                        }
                    }
                    // In pair mode the two partners are left out above and drawn here after
                    // everyone else; for poses 3, 9, 13, 14 and 19 the player goes on top,
                    // otherwise the partner. This runs only on the pass where index is 0, so with
                    // drawPlayer 0 neither partner is drawn.
                    if (sceneId == 8 && index == 0) {
                        if (history[step_repeats] != 3 && history[step_repeats] != 9 && history[step_repeats] != 13
                                && history[step_repeats] != 14 && history[step_repeats] != 19) {
                            paintPerson(g, people_mode);
                            paintPerson(g, selectedPeopleIndex);
                        } else {
                            paintPerson(g, selectedPeopleIndex);
                            paintPerson(g, people_mode);
                        }
                    }
                }
                // HUD layers are drawn in a fixed order over the map; later calls paint over
                // earlier ones, and the pose list ends up on top.
                QuestHud.drawStatusBar(g);
                QuestHud.drawInventoryBar(g);
                QuestHud.drawNewItems(g);
                paintPeopleMenu(g, selectedPeopleIndex);
                paintPopup(g);
                paintRelationshipBar(g);
                paintBottomPanel(g);
                if (sceneId == 8) {
                    paintPairBars(g);
                }
                paintPoseList(g);
                break;
            case 3:
                paintMenu(g);
                break;
            case 9:
                QuestHud.drawStatusBar(g);
                QuestHud.drawTextPanel(g);
                QuestHud.drawInventoryBar(g);
                paintBottomPanel(g);
                break;
            case 12:
                g.setClip(0, 16, 176, 128);
                g.setColor(0);
                g.fillRect(0, 16, 176, 128);
                paintPerson(g, 0);
                g.setColor(-1);
                g.setClip(0, 16, 176, 128);
                font.drawLine(hudTextIds[8], g, 88, 105, 17);
                paintBottomPanel(g);
                break;
            case 14:
                Screens.paintSummary(g);
                break;
            default:
                break;
        }
        // The pause box is drawn last so it covers whatever the scene drew.
        if (paused) {
            paintPause(g);
        }
        if (refresh) {
            refresh = false;
        }
    }

    /**
     * Clips to a 16-pixel band at y 78, as wide as the pause text plus 6 and centred on x 88; the
     * taller fill rectangle is limited to that band by the clip.
     */
    private static final void paintPause(Graphics g) {
        g.setClip(88 - Screens.font.lineWidth[pauseTextId] / 2 - 3, 78, Screens.font.lineWidth[pauseTextId] + 6, 16);
        g.setColor(0);
        g.fillRect(88 - Screens.font.lineWidth[pauseTextId] / 2 - 3, 16, Screens.font.lineWidth[pauseTextId] + 6, 144);
        g.setColor(-1);
        Screens.font.drawLine(pauseTextId, g, 88, 80, 17);
        g.setFont(systemFont);
    }

    /**
     * Resets the session state, switches to the in-game screen and rebuilds people from the saved
     * record or from defaults; it must run before any map drawing because it fills groups.
     */
    private static final void startNewGame() {
        System.out.println("start_new_game");
        int offset = 0;
        // Running totals turn per-map counts into start indices: groups[0] = 0, groups[1] = 10,
        // groups[2] = 42 (10 + 32), groups[3] = 69.
        for (int i = 0; i < groups.length; i++) {
            groups[i] = offset;
            offset += objectCount[i];
        }
        peopleMenuOpen = false;
        popupOpen = false;
        relationshipShown = false;
        history_last = 0;
        pairActive = false;
        standingPose = false;
        listFocused = false;
        timer_state = false;
        delta_timer = 0L;
        scoreA = 0;
        scoreB = 0;
        scoreC = 0;
        scoreD = 0;
        facingRight = true;
        drawPlayer = 1;
        cameraCentered = false;
        resting = false;
        tickCounter = 0;
        menuChoice = false;
        selectedItem = -1;
        QuestHud.selectedIndex = 0;
        itemInfoShown = false;
        itemIsNew = false;
        screenState = 3;
        pendingCommand = 3;
        // Animation states are cleared here, and generatePeople then sets them again, or loadGame
        // overwrites them.
        for (int i = 0; i < player_num; i++) {
            people[i * personFields + 9] = 0;
        }
        generatePeople();
        // The shown map is taken from the controlled person's field 2 only after loading, so a
        // saved position is respected.
        current_map = (byte) people[people_mode * personFields + 2];
    }

    /**
     * Runs for screenState 2: starts the game and paints the background once; the next paint goes
     * through paintScene because screenState is now 3.
     */
    private static final void restartAndPaint(Graphics g) {
        startNewGame();
        g.setClip(0, 16, 176, 128);
        paintBackground(g, current_map);
    }

    /**
     * Elevator floor menu (scene 3): six 33x13 buttons stacked 14 pixels apart from y 51, each
     * holding one of the icons src_list[28..33], with an outline around button menu_index.
     */
    private static final void paintMenu(Graphics g) {
        g.setColor(11649234);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            g.fillRect(72, i * 14 + 51, 33, 13);
        }
        for (int i = 0; i < 6; i++) {
            drawSprite(g, objectsImage, src_list[28 + i], 88, i * 14 + 1 + 51, 17);
        }
        g.setColor(16777215);
        g.setClip(0, 0, 176, 220);
        g.drawRect(72, menu_index * 14 + 51, 33, 13);
    }

    /**
     * Eases the camera one seventh of the way toward putting the target x at a focus point: screen
     * x 88 when centred, 44 when facing right (more room ahead) and 132 when facing left. Example
     * facing right: cam 200, target 300, focus 244, step 56 / 7 = 8, so cam becomes 208.
     */
    private static final void scrollCamera(int targetX, boolean right, boolean centered) {
        int focus = cam_value;
        if (centered) {
            focus += 88;
        } else if (right) {
            focus += 44;
        } else {
            focus += 132;
        }
        // Integer division stops the camera up to 6 pixels short, since smaller gaps give a step
        // of 0.
        if (focus < targetX) {
            cam_value += (targetX - focus) / 7;
        } else if (focus > targetX) {
            cam_value -= (focus - targetX) / 7;
        }
        // The upper clamp comes first and the lower clamp last, so on a map narrower than 176
        // pixels the camera ends at 0.
        if (cam_value >= map_lenght[current_map] - 176) {
            cam_value = map_lenght[current_map] - 176;
        }
        if (cam_value <= 0) {
            cam_value = 0;
        }
    }

    /**
     * Fills the 176x128 play area for a map: map 1 gets a striped pattern, others a flat palette
     * of wall, floor band, bottom band and trim lines. paintObjects also calls it with another map
     * to show the view through the elevator doors.
     */
    private static final void paintBackground(Graphics g, int map) {
        if (map == 1) {
            g.setColor(1118578);
            g.fillRect(0, 16, 176, 128);
            g.setColor(4539759);
            g.fillRect(0, 119, 176, 25);
            // The striped block starts at map x 70, so it is drawn from screen x 70 - cam while
            // that edge is visible; e.g. cam 20 starts it at x 50.
            int left = cam_value < 70 ? 70 - cam_value : 0;
            g.setColor(1842204);
            g.fillRect(left, 38, 176, 96);
            g.setColor(11399167);
            g.fillRect(left, 43, 176, 58);
            g.setColor(3750201);
            g.drawLine(left, 38, 176, 38);
            g.drawLine(left, 42, 176, 42);
            g.drawLine(left, 56, 176, 56);
            g.drawLine(left, 72, 176, 72);
            g.drawLine(left, 89, 176, 89);
            g.drawLine(left, 101, 176, 101);
            g.drawLine(left, 105, 176, 105);
            g.setColor(6381921);
            g.drawLine(left, 41, 176, 41);
            g.drawLine(left, 58, 176, 58);
            g.drawLine(left, 74, 176, 74);
            g.drawLine(left, 91, 176, 91);
            g.drawLine(left, 104, 176, 104);
            g.setColor(8355711);
            g.drawLine(left, 40, 176, 40);
            g.drawLine(left, 57, 176, 57);
            g.drawLine(left, 73, 176, 73);
            g.drawLine(left, 90, 176, 90);
            g.drawLine(left, 103, 176, 103);
            g.setColor(12763584);
            g.drawLine(left, 39, 176, 39);
            g.drawLine(left, 102, 176, 102);
            return;
        }
        int palette;
        // Floor base maps (0, 4, 10, 16, 22, 28) use their floor number as palette; maps 30 and 31
        // use 13 and 14; other maps use 6 plus the current map's colour variant, which gives 6..9.
        if (roomBaseIndex(roomForIndex(map)) == map) {
            palette = roomForIndex(map);
        } else if (map == 1) {
            palette = 10;
        } else if (map == 2) {
            palette = 11;
        } else if (map == 3) {
            palette = 12;
        } else if (map == 30) {
            palette = 13;
        } else if (map == 31) {
            palette = 14;
        } else {
            palette = 6 + colorsMap[current_map];
        }
        // The bottom band overdraws the lower part of the floor band from y 119, and the trim
        // lines at 87 and 89 go on top.
        g.setColor(palet_lights[palette * 4]);
        g.fillRect(0, 16, 176, 86);
        g.setColor(palet_lights[palette * 4 + 1]);
        g.fillRect(0, 86, 176, 58);
        g.setColor(palet_lights[palette * 4 + 3]);
        g.fillRect(0, 119, 176, 128);
        g.setColor(palet_lights[palette * 4]);
        g.drawLine(0, 87, 176, 87);
        g.setColor(palet_lights[palette * 4 + 2]);
        g.drawLine(0, 89, 176, 89);
    }

    /**
     * Draws every object of a map in table order at slot_x - cam_value, adding door labels on
     * floor base maps and the elevator cabin with sliding doors.
     */
    private static final void paintObjects(Graphics g, byte map) {
        // The palette image is reloaded only when the map's colour variant changes, so the load
        // happens once per variant change.
        if (palet_index != colorsMap[current_map]) {
            objectsPaletteImage = ImageUtil.loadPaletteImage("ObjectsP", 550, colorsMap[current_map], 772);
            palet_index = colorsMap[current_map];
        }
        for (int i = 0; i < objectCount[map]; i++) {
            Image image;
            // Tiles 0, 7 and 10 come from the recoloured palette image, all others from the plain
            // object sheet.
            if (tile_list[groups[map] + i] == 10 || tile_list[groups[map] + i] == 7 || tile_list[groups[map] + i] == 0) {
                image = objectsPaletteImage;
            } else {
                image = objectsImage;
            }
            // Floor indicator above the elevator: a 36x9 strip centred on the object with a
            // 6-pixel marker per floor, e.g. floor 3 puts the marker 18 pixels from the left.
            if (tile_list[groups[map] + i] == 26) {
                g.setClip(slot_x[groups[map] + i] - cam_value - 18, slot_y[groups[map] + i], 36, 9);
                g.setColor(7818274);
                g.fillRect(slot_x[groups[map] + i] - cam_value - 18, slot_y[groups[map] + i], 36, 9);
                g.setColor(15901267);
                g.fillRect(slot_x[groups[map] + i] - cam_value - 18 + elevatorFloor * 6, slot_y[groups[map] + i], 6, 9);
            }
            drawSprite(g, image, src_list[tile_list[groups[map] + i]], slot_x[groups[map] + i] - cam_value,
                    slot_y[groups[map] + i], 17);
            // While resting, sprite 53 is drawn at the x of the action-6 object on map 31, one
            // pixel left, at a fixed y of 47.
            if (resting) {
                drawSprite(g, image, src_list[53], findActionX(31, 6) - cam_value - 1, 47, 17);
            }
            // Door labels on floor base maps: the number is floor * 10 + object index, e.g. floor
            // 2 object 3 shows 23. Only floor 0 gives values up to 4, and there objects 0..2 get
            // text labels instead of numbers.
            if (tile_list[groups[map] + i] == 0 && map == roomBaseIndex(roomForIndex(map))) {
                g.setClip(0, 16, 176, 128);
                g.setColor(0);
                if (roomForIndex(map) * 10 + i > 4) {
                    g.drawString("" + (roomForIndex(map) * 10 + i),
                            slot_x[groups[map] + i] - cam_value, slot_y[groups[map] + i] + 15, 17);
                } else {
                    if (i == 0) {
                        Screens.paintHighlight(g, hudTextIds[10], -1, slot_x[groups[map] + i] - cam_value,
                                slot_y[groups[map] + i] - 15, 17);
                        font.drawLine(hudTextIds[10], g, slot_x[groups[map] + i] - cam_value,
                                slot_y[groups[map] + i] - 15, 17);
                    }
                    if (i == 1) {
                        Screens.paintHighlight(g, hudTextIds[11], -1, slot_x[groups[map] + i] - cam_value,
                                slot_y[groups[map] + i] - 15, 17);
                        font.drawLine(hudTextIds[11], g, slot_x[groups[map] + i] - cam_value,
                                slot_y[groups[map] + i] - 15, 17);
                    }
                    if (i == 2) {
                        Screens.paintHighlight(g, hudTextIds[12], -1, slot_x[groups[map] + i] - cam_value,
                                slot_y[groups[map] + i] - 15, 17);
                        font.drawLine(hudTextIds[12], g, slot_x[groups[map] + i] - cam_value,
                                slot_y[groups[map] + i] - 15, 17);
                    }
                }
            }
            // The elevator is drawn as a frame (12-pixel top bar, two 12-pixel side posts) around
            // a 50-pixel opening, in which the other side is painted: the current floor's base map
            // when inside the cabin, otherwise map 30.
            if (tile_list[groups[map] + i] == elevatorTile) {
                g.setClip(slot_x[groups[map] + i] - cam_value - 37, slot_y[groups[map] + i], 74, 82);
                g.setColor(11854303);
                g.fillRect(slot_x[groups[map] + i] - cam_value - 37, slot_y[groups[map] + i], 74, 12);
                g.setColor(13558239);
                g.fillRect(slot_x[groups[map] + i] - cam_value - 37, slot_y[groups[map] + i] + 12, 12, 70);
                g.fillRect(slot_x[groups[map] + i] - cam_value + 25, slot_y[groups[map] + i] + 12, 12, 70);
                g.setClip(slot_x[groups[map] + i] - cam_value - 25, slot_y[groups[map] + i] + 12, 50, 70);
                paintBackground(g, current_map == 30 ? roomBaseIndex(elevatorFloor) : 30);
                byte doorOffset = 0;
                // Doors open only where the cabin actually is: on this floor, or when viewed from
                // inside map 30.
                if (elevatorFloor == roomForIndex(current_map) || current_map == 30) {
                    doorOffset = doorOpening;
                }
                g.setColor(12307145);
                // Each 25-pixel door panel slides outward by doorOffset (0..35), with two 1-pixel
                // edge lines on each panel that follow it.
                g.fillRect(slot_x[groups[map] + i] - cam_value - 25 - doorOffset, slot_y[groups[map] + i] + 12, 25, 70);
                g.fillRect(slot_x[groups[map] + i] - cam_value + doorOffset, slot_y[groups[map] + i] + 12, 25, 70);
                g.setColor(6189681);
                g.fillRect(slot_x[groups[map] + i] - cam_value - 2 - doorOffset, slot_y[groups[map] + i] + 12, 1, 70);
                g.fillRect(slot_x[groups[map] + i] - cam_value + 2 + doorOffset, slot_y[groups[map] + i] + 12, 1, 70);
                g.setColor(526601);
                g.fillRect(slot_x[groups[map] + i] - cam_value - 1 - doorOffset, slot_y[groups[map] + i] + 12, 1, 70);
                g.fillRect(slot_x[groups[map] + i] - cam_value + 1 + doorOffset, slot_y[groups[map] + i] + 12, 1, 70);
            }
        }
    }

    /**
     * Applies pendingCommand to the controlled person's movement fields once per tick.
     */
    private static final void updateActionState() {
        switch (pendingCommand) {
            case 0:
                // Stop: command 0 with argument 0 makes the person idle, and the animation state
                // is reduced to a standing frame.
                people[people_mode * personFields + 5] = 0;
                people[people_mode * personFields + 6] = 0;
                // Walking right uses states 0..3 and walking left 4..7, so this picks standing
                // frame 0 after walking right and 7 after walking left.
                if (people[people_mode * personFields + 9] < 4) {
                    people[people_mode * personFields + 9] = 0;
                }
                if (people[people_mode * personFields + 9] > 3) {
                    people[people_mode * personFields + 9] = 7;
                }
                pendingCommand = 3;
                return;
            case 1:
                // Walk right toward the map's full length; moveTowardTarget clamps x 20 pixels
                // short of that, so the player never counts as arrived and keeps walking until the
                // key release sets command 0.
                people[people_mode * personFields + 5] = 2;
                people[people_mode * personFields + 6] = map_lenght[current_map];
                // Walking while resting shows the player again and ends the rest.
                if (resting) {
                    drawPlayer = 1;
                    resting = false;
                    return;
                }
                break;
            case 2:
                people[people_mode * personFields + 5] = 1;
                people[people_mode * personFields + 6] = 0;
                if (resting) {
                    drawPlayer = 1;
                    resting = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests inclusive overlap by checking whether either endpoint of the shorter range falls
     * inside the longer one; this suffices because the shorter range cannot cover the longer one
     * entirely. Example: (90, 110) against (100, 200) gives true because 110 lies in 100..200, and
     * (0, 10) against (10, 20) gives true because the ends touch.
     */
    private static final boolean rangesOverlap(int range1_start, int range1_end, int range2_start, int range2_end) {
        if (range1_end - range1_start >= range2_end - range2_start) {
            if (range1_start <= range2_start && range2_start <= range1_end
                    || range1_start <= range2_end && range2_end <= range1_end) {
                return true;
            }
            return false;
        }
        if (range2_start <= range1_start && range1_start <= range2_end
                || range2_start <= range1_end && range1_end <= range2_end) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index within the current map (not the global index) of an interactive object
     * whose width overlaps the player's ±10 pixel box, or -1; when several overlap, the highest
     * index wins.
     */
    private static final byte findTouchedObject() {
        byte found = -1;
        for (byte i = 0; i < objectCount[current_map]; i++) {
            if (objectAction[groups[current_map] + i] != 0) {
                // Width of a seven-value sprite counts the caps plus every middle copy, e.g. {283,
                // 0, 64, 53, 20, 24, 3} gives 64 + 24 * 3 = 136, so the object spans x ± 68.
                int width = src_list[tile_list[groups[current_map] + i]].length == 4
                        ? src_list[tile_list[groups[current_map] + i]][2]
                        : src_list[tile_list[groups[current_map] + i]][2]
                                + src_list[tile_list[groups[current_map] + i]][5] * src_list[tile_list[groups[current_map] + i]][6];
                // The player's ±10 pixel box must overlap the object's span.
                if (rangesOverlap(people[people_mode * personFields + 3] - 10, people[people_mode * personFields + 3] + 10,
                        slot_x[groups[current_map] + i] - width / 2, slot_x[groups[current_map] + i] + width / 2)) {
                    found = i;
                }
            }
        }
        return found;
    }

    /**
     * Returns the highest index of another person on the player's map whose ±40 box overlaps the
     * player's ±10 box, or -1.
     */
    private static final byte findNearbyPerson() {
        byte found = -1;
        for (byte i = 0; i < player_num; i++) {
            if (people_mode != i && people[people_mode * personFields + 2] == people[i * personFields + 2]
                    && rangesOverlap(people[people_mode * personFields + 3] - 10, people[people_mode * personFields + 3] + 10,
                    people[i * personFields + 3] - 40, people[i * personFields + 3] + 40)) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Resolves the select key in scenes 0 and 1: an object alone triggers its action, a person
     * alone opens the person menu, both open a popup to choose, and neither does nothing.
     */
    private static final void handleSelect() {
        byte slot = findTouchedObject();
        byte person = -1;
        if (current_map != 31) {
            person = findNearbyPerson();
        }
        System.out.println("ObjId " + slot + " PeopleId " + person);
        // On map 31 the person search is skipped, so the object branch handles anything touched
        // there.
        if (person == -1 && slot != -1) {
            runObjectAction(slot);
            return;
        }
        // Opening a menu cancels any walk, since the menu scene stops key-driven movement.
        if (person != -1 && slot == -1) {
            if (sceneId == 0 && (pendingCommand == 1 || pendingCommand == 2)) {
                pendingCommand = 0;
            }
            peopleMenuOpen = true;
            selectedPeopleIndex = person;
            menu_state = 0;
            chosenOption = 0;
            peopleMenuMode = 0;
            return;
        }
        // Both found: the popup asks which one to use, and the popup scene later runs the object
        // action or opens the person menu.
        if (person != -1 && slot != -1) {
            if (sceneId == 0 && (pendingCommand == 1 || pendingCommand == 2)) {
                pendingCommand = 0;
            }
            popupOpen = true;
        }
    }

    /**
     * Dispatches on the object's action code from objectAction; slot is an index within the
     * current map.
     */
    private static final void runObjectAction(byte slot) {
        switch (objectAction[groups[current_map] + slot]) {
            case 0:
                return;
            case 1:
                setActionTarget(slot);
                return;
            case 2:
                scheduleSleep();
                return;
            case 3:
                useElevator();
                return;
            // Enters map 31 only when someone whose home map is the current map is somewhere other
            // than map 31; setActionTarget runs once for each such person.
            case 4:
                for (int i = 0; i < player_num; i++) {
                    if (people[i * personFields + 1] == current_map && people[i * personFields + 2] != 31) {
                        setActionTarget((byte) 31);
                    }
                }
                break;
            case 5:
                scheduleRest();
                return;
            case 6:
                scheduleMove();
                return;
            case 7:
                QuestHud.collectQuestThings(tile_list[groups[current_map] + slot]);
                return;
            case 8:
            case 9:
                tryDoor(slot);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a locked room only if someone other than the player is inside it, or if it is room 8
     * and item 9 is carried; otherwise message 4 is shown for 3 seconds.
     */
    private static final void tryDoor(byte slot) {
        // The room a door leads to is slot + current map + 1, e.g. object 3 on map 4 leads to map
        // 8.
        if (isSomeoneInRoom(slot + current_map + 1)) {
            setActionTarget(slot);
            return;
        }
        if (hasDoorItem() && slot + current_map + 1 == 8) {
            setActionTarget(slot);
            return;
        }
        messageId = 4;
        timer_state = true;
        delta_timer = System.currentTimeMillis();
    }

    /**
     * Scans the whole inventory for item 9 and reports whether it was found.
     */
    private static final boolean hasDoorItem() {
        boolean found = false;
        for (int i = 0; i < QuestHud.itemIds.length; i++) {
            if (QuestHud.itemIds[i] == 9) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Counts only people 1 and up, so the player's own position never unlocks a door.
     */
    private static final boolean isSomeoneInRoom(int map) {
        boolean found = false;
        for (int i = 1; i < player_num; i++) {
            if (people[i * personFields + 2] == map) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Object action 3. Inside the cabin it steps out once the doors are more than 10 open,
     * otherwise it opens the floor menu. On a floor it steps in when the cabin is here with the
     * doors more than 10 open, otherwise it clears any hold and calls the cabin.
     */
    private static final void useElevator() {
        if (current_map == 30) {
            if (doorOpening > 10) {
                setActionTarget(roomBaseIndex(elevatorFloor));
                return;
            }
            sceneId = 3;
            return;
        }
        // roomForIndex gives the floor of the current map, which is compared with the cabin's
        // floor.
        if (elevatorFloor == roomForIndex(current_map) && doorOpening > 10) {
            setActionTarget((byte) 30);
            return;
        }
        // A held cabin ignores calls, so the hold is released before calling.
        if (elevatorHeld) {
            elevatorHeld = !elevatorHeld;
        }
        callElevator(roomForIndex(current_map));
    }

    /**
     * Object action 2: runs action code 3 on the current map, so the player walks to the nearest
     * seat, sits, waits and then idles.
     */
    private static final void scheduleSleep() {
        people_actions[people_mode * actionFields] = 3;
        people_actions[people_mode * actionFields + 1] = 0;
        people_actions[people_mode * actionFields + 2] = people[people_mode * personFields + 2];
        people_actions[people_mode * actionFields + 3] = 0;
        applyActionState(people_mode);
    }

    /**
     * Object action 5: places the player 8 pixels left of the map-31 object with action 5 and
     * starts command 8, which refills stat 2 one per tick up to capacityC; action code 8 at phase
     * -1 then becomes a 100-tick wait.
     */
    private static final void scheduleRest() {
        people[people_mode * personFields + 3] = findActionX(31, 5) - 8;
        people[people_mode * personFields + 5] = 8;
        people[people_mode * personFields + 9] = 11;
        people_actions[people_mode * actionFields] = 8;
        people_actions[people_mode * actionFields + 1] = -1;
    }

    /**
     * Object action 6: hides the player and starts command 9, which refills stat 1 up to capacityB
     * while paintObjects shows the resting sprite at the map-31 action-6 object.
     */
    private static final void scheduleMove() {
        people[people_mode * personFields + 3] = findActionX(31, 6);
        people[people_mode * personFields + 5] = 9;
        people_actions[people_mode * actionFields] = 8;
        people_actions[people_mode * actionFields + 1] = -1;
        drawPlayer = 0;
    }

    /**
     * Converts the slot or map a player action points at into the map to jump to, then starts a
     * jump (command 3) with action code 8 at phase -1, so after the jump the phase becomes 0 and a
     * 100-tick wait follows.
     */
    private static final void setActionTarget(byte target) {
        // On a floor base map the argument is a door slot, turned into its room: slot + map + 1,
        // e.g. slot 2 on map 4 becomes map 7.
        if (current_map == roomBaseIndex(roomForIndex(current_map)) && target != 30) {
            target += current_map + 1;
        } else if (current_map == 31) {
            target = (byte) people[people_mode * personFields + 11];
        } else if (target == 31) {
            people[people_mode * personFields + 11] = current_map;
        } else if (target == 30) {
            people_actions[people_mode * actionFields + 2] = 30;
        } else if (current_map == 30) {
            people_actions[people_mode * actionFields + 2] = roomBaseIndex(roomForIndex(target));
        } else {
            // From inside a room any exit leads to that floor's base map.
            target = roomBaseIndex(roomForIndex(current_map));
        }
        // These four writes leave nothing of any previous action plan active, so the player's jump
        // cannot be overridden by an old phase.
        people[people_mode * personFields + 5] = 3;
        people[people_mode * personFields + 6] = target;
        people_actions[people_mode * actionFields] = 8;
        people_actions[people_mode * actionFields + 1] = -1;
    }

    /**
     * Draws one person when they are within 30 pixels of the view, on the shown map, in the same
     * map-31 instance as the player (matched by action target map), and in an animation state of
     * at least 0. The frame id comes from stateFrames, and layer sprites offset it by layerStep
     * per sprite.
     */
    private static final void paintPerson(Graphics g, int personIndex) {
        int[] clip = {0, 16, 176, 128};
        // State -1 (set by movement command 18) hides a person, and map 31 shows only people whose
        // action target map matches the player's, which keeps separate groups apart.
        if (rangesOverlap(cam_value, cam_value + 176, people[personIndex * personFields + 3] - 30,
                people[personIndex * personFields + 3] + 30)
                && people[personIndex * personFields + 2] == current_map
                && (current_map != 31 || current_map == 31
                && people_actions[people_mode * actionFields + 2] == people_actions[personIndex * actionFields + 2])
                && people[personIndex * personFields + 9] >= 0) {
            int layerStep;
            int frameBase;
            int stateBase;
            byte offsetY;
            byte offsetX;
            // Type 0 frames come from the first frame block with 31 frames per layer sprite;
            // others start at frame 186 with 36 per sprite and read stateFrames from index 54.
            if (people[personIndex * personFields] == 0) {
                layerStep = 31;
                frameBase = 0;
                stateBase = 0;
                offsetY = playerFrameY[stateFrames[people[personIndex * personFields + 9]]];
                offsetX = playerFrameX[stateFrames[people[personIndex * personFields + 9]]];
            } else {
                layerStep = 36;
                frameBase = 186;
                stateBase = 54;
                if (sceneId == 8) {
                    offsetY = playerFrameY[stateFrames[people[personIndex * personFields + 9]]];
                    offsetX = playerFrameX[stateFrames[people[personIndex * personFields + 9]]];
                } else {
                    offsetY = personFrameY[stateFrames[people[personIndex * personFields + 9] + 54]];
                    offsetX = personFrameX[stateFrames[people[personIndex * personFields + 9] + 54]];
                }
            }
            int x = people[personIndex * personFields + 3] - cam_value + offsetX;
            int y = people[personIndex * personFields + 4] + offsetY;
            // Base body frame first; the layers 1..8 drawn next stack over it.
            ImageUtil.drawFrame(g, stateFrames[people[personIndex * personFields + 9] + stateBase] + frameBase, x, y, 20, clip);
            // Layer 0 is skipped here; for type-1 people it is drawn after the others so that it
            // ends on top.
            for (int layer = 1; layer < 9; layer++) {
                byte sprite = layerSprites[personIndex * layerCount + layer];
                if (layerVisible[personIndex * layerCount + layer] && sprite != -1) {
                    ImageUtil.drawFrame(g, stateFrames[people[personIndex * personFields + 9] + stateBase]
                            + layerStep * sprite + frameBase, x, y, 20, clip);
                }
            }
            // Type-1 people draw layer 0 last, offset by layerStep times its sprite index.
            if (people[personIndex * personFields] == 1) {
                ImageUtil.drawFrame(g, stateFrames[people[personIndex * personFields + 9] + stateBase] + frameBase
                        + layerStep * layerSprites[personIndex * layerCount], x, y, 20, clip);
            }
            // Name labels are drawn only for type-1 people, above their sprite.
            if (people[personIndex * personFields] == 1) {
                paintStatBar(g, x, y, personIndex);
            }
        }
    }

    /**
     * Draws a name tag 20 pixels above the sprite, with the background colour chosen by whether
     * tier stat 6 is 0; it is skipped in pair mode. personIndex must be at least 1 because names
     * start at person 1.
     */
    private static final void paintStatBar(Graphics g, int x, int y, int personIndex) {
        if (sceneId != 8) {
            g.setClip(0, 16, 176, 128);
            if (people_st[personIndex * statCount + 6] == 0) {
                g.setColor(10658553);
            } else {
                g.setColor(16355215);
            }
            // The tag is as wide as the name plus 4 pixels and one font block plus 2 tall.
            g.fillRect(x - 2, y - 22, font.lineWidth[nameTextIds[personIndex - 1]] + 4, font.blockHeight + 2);
            font.drawLine(nameTextIds[personIndex - 1], g, x, y - 20, 20);
        }
    }

    /**
     * Builds default outfits: the player shows layers 0..5 with sprites 0..5, and others cycle
     * through patterns so neighbours differ. Every layer starts visible.
     */
    private static final void initLayers() {
        for (int i = 0; i < layerCount; i++) {
            // Layers 6..8 of the player get -1, so paintPerson skips them.
            layerSprites[0 * layerCount + i] = i < 6 ? (byte) i : (byte) -1;
        }
        byte baseLayer = 13;
        boolean alternate = true;
        byte everyFifth = 0;
        byte everyFourth = 0;
        // Person 1 gets base 13 and layers 2, 9, 3, 1, 5, 10, 7; person 2 gets base 14 and -1, 9,
        // -1, 1, 6, 10, 11. Base sprites cycle 13..18, and three counters alternate other layers
        // every 2, 5 and 4 people.
        for (int i = 1; i < player_num; i++) {
            layerSprites[i * layerCount + 0] = baseLayer;
            layerSprites[i * layerCount + 1] = (byte) (alternate ? 2 : -1);
            layerSprites[i * layerCount + 2] = (byte) (everyFifth < 2 ? 9 : -1);
            layerSprites[i * layerCount + 3] = (byte) (alternate ? 3 : -1);
            layerSprites[i * layerCount + 4] = (byte) (everyFifth < 2 ? 1 : -1);
            layerSprites[i * layerCount + 5] = (byte) (alternate ? 5 : 6);
            layerSprites[i * layerCount + 6] = (byte) (everyFourth < 3 ? 10 : 12);
            layerSprites[i * layerCount + 7] = (byte) (everyFourth == 0 ? 7 : (everyFourth == 1 ? 11 : (everyFourth == 2 ? 8 : -1)));
            layerSprites[i * layerCount + 8] = (byte) (i == 21 ? 4 : -1);
            if (++baseLayer == 19) {
                baseLayer = 13;
            }
            alternate = !alternate;
            if (++everyFifth == 5) {
                everyFifth = 0;
            }
            if (++everyFourth == 4) {
                everyFourth = 0;
            }
        }
        // Every layer starts visible; pair mode hides layers one at a time and scene 13 restores
        // them.
        for (int i = 0; i < player_num; i++) {
            for (int j = 0; j < layerCount; j++) {
                layerVisible[i * layerCount + j] = true;
            }
        }
    }

    /**
     * Picks the route code (phase included) that brings a person from their map toward
     * people_actions field 2: 0 through a door on the same floor, 2 via the elevator, 1 out of a
     * room, 4 out of map 31. Once at the target it runs the queued code or plans a new target.
     */
    private static final void applyActionCodeTarget(int personIndex) {
        int phase = 0;
        int code;
        // On a floor base map: same floor as the target gives a door walk, another floor gives an
        // elevator trip from phase 0.
        if (people[personIndex * personFields + 2] == roomBaseIndex(roomForIndex(people[personIndex * personFields + 2]))) {
            if (roomForIndex(people[personIndex * personFields + 2]) == roomForIndex(people_actions[personIndex * actionFields + 2])) {
                code = 0;
            } else {
                code = 2;
            }
        } else if (people[personIndex * personFields + 2] == 30) {
            code = 2;
            phase = 3;
        } else if (people[personIndex * personFields + 2] == 31) {
            code = 4;
            phase = 5;
        } else {
            // Any other map is a room, and code 1 walks to its first object and jumps to the floor
            // base.
            code = 1;
        }
        // At the target map the queued code (field 3) runs once and is cleared; with none queued,
        // chooseAction sets a new target and code 7 idles for a tick until the next plan.
        if (people_actions[personIndex * actionFields + 2] == people[personIndex * personFields + 2]) {
            if (people_actions[personIndex * actionFields + 3] == 0) {
                chooseAction(personIndex);
                code = 7;
            } else {
                code = people_actions[personIndex * actionFields + 3];
                people_actions[personIndex * actionFields + 3] = 0;
            }
        }
        people_actions[personIndex * actionFields] = code;
        people_actions[personIndex * actionFields + 1] = phase;
        applyActionState(personIndex);
    }

    /**
     * Picks the next target map and the code to run there from the lowest of stats 0..2 (ties keep
     * the lower stat). Above 35 the person goes home to code 3; otherwise stat 0 sends them to map
     * 1 or 2 to sit (code 3), stat 1 home to code 5 and stat 2 home to code 4.
     */
    private static final void chooseAction(int personIndex) {
        int nextCode = 3;
        int lowest = people_st[personIndex * statCount];
        int need = 0;
        // Starts at stat 1 because stat 0 already seeded lowest; only a strictly lower value moves
        // need.
        for (int i = 1; i < 3; i++) {
            if (people_st[personIndex * statCount + i] < lowest) {
                lowest = people_st[personIndex * statCount + i];
                need = i;
            }
        }
        // With all three stats above 35 the person just heads to field 1 and sits (nextCode stays
        // 3).
        if (lowest > 35) {
            need = people[personIndex * personFields + 1];
        } else {
            switch (need) {
                case 0:
                    // A coin flip picks map 2 or 1, and map 1 is swapped for map 2 when another
                    // person already targets map 1, so at most one newcomer heads there.
                    if ((need = ImageUtil.randomInt(0, 1) == 0 ? 2 : 1) == 1) {
                        for (int i = 1; i < player_num; i++) {
                            if (people_actions[i * actionFields + 2] == 1) {
                                need = 2;
                            }
                        }
                    }
                    nextCode = 3;
                    break;
                case 1:
                    need = people[personIndex * personFields + 1];
                    nextCode = 5;
                    break;
                case 2:
                    need = people[personIndex * personFields + 1];
                    nextCode = 4;
                    break;
                default:
                    break;
            }
        }
        people_actions[personIndex * actionFields + 2] = need;
        people_actions[personIndex * actionFields + 3] = nextCode;
    }

    /**
     * Sends a person away. With target -1 the route depends on the shown map: floor maps, the
     * cabin and map 31 start code 16 (walk to the map's far end) at once, maps 1..3 route to map 0
     * and then run 16, and rooms run code 17. Any other target routes there with code 3, or with
     * code 18 for target 30.
     */
    private static final void queueAction(int personIndex, int mode, int target) {
        boolean leaveMap = true;
        // Uses current_map, not the person's own map, so it assumes the person is on the shown
        // map.
        if (target == -1) {
            switch (current_map) {
                case 0:
                case 4:
                case 10:
                case 16:
                case 22:
                case 28:
                case 30:
                    {
                        byte map = current_map;
                        leaveMap = false;
                        people_actions[personIndex * actionFields] = 16;
                        people_actions[personIndex * actionFields + 1] = 0;
                        System.out.println("D" + map + "A" + 16);
                        applyActionState(personIndex);
                        break;
                    }
                // Maps 1..3 are not floor base maps, so the person is first routed to map 0 and
                // runs code 16 there.
                case 1:
                case 2:
                case 3:
                    leaveMap = false;
                    people_actions[personIndex * actionFields + 2] = 0;
                    people_actions[personIndex * actionFields + 3] = 16;
                    System.out.println("D" + 0 + "A" + 16);
                    applyActionCodeTarget(personIndex);
                    break;
                case 31:
                    {
                        byte map = current_map;
                        people_actions[personIndex * actionFields] = 16;
                        people_actions[personIndex * actionFields + 1] = 0;
                        System.out.println("D" + map + "A" + 16);
                        applyActionState(personIndex);
                        leaveMap = false;
                        break;
                    }
                default:
                    break;
            }
            // Only room maps reach here; code 17 leads out through map 31 and then walks away.
            if (leaveMap) {
                byte map = current_map;
                people_actions[personIndex * actionFields + 2] = map;
                people_actions[personIndex * actionFields + 3] = 17;
                System.out.println("D" + map + "A" + 17);
                applyActionCodeTarget(personIndex);
                return;
            }
        } else {
            int map;
            int code;
            // Target 30 goes to the person's own floor base map with code 18, which steps into the
            // cabin; other targets sit down at the target with code 3.
            if (target == 30) {
                map = roomBaseIndex(roomForIndex(people[personIndex * personFields + 2]));
                code = 18;
            } else {
                map = target;
                code = 3;
            }
            people_actions[personIndex * actionFields + 2] = map;
            people_actions[personIndex * actionFields + 3] = code;
            System.out.println("D" + map + "A" + code);
            applyActionCodeTarget(personIndex);
        }
    }

    /**
     * Returns the x of the seat object (tiles 7, 8, 9 or 50) nearest to nearX, plus an offset by
     * type: 11 for the player, -35 for types 1 and 2, 0 otherwise. With no seat on the map, object
     * 0's x is used.
     */
    private static final int findSlotX(int map, int personType, int nearX) {
        int best = 0;
        int offset = 0;
        // The offset places the body relative to the seat sprite; type -1 passes through with
        // offset 0.
        if (personType == 0) {
            offset = 11;
        } else if (personType == 1 || personType == 2) {
            offset = -35;
        }
        for (int i = 0; i < objectCount[map]; i++) {
            if (tile_list[groups[map] + i] == 7 || tile_list[groups[map] + i] == 9
                    || tile_list[groups[map] + i] == 50 || tile_list[groups[map] + i] == 8) {
                if (best > 0) {
                    // On map 2, people of types 1 and 2 also skip a seat whose seating x is
                    // already held by another person, which spreads people over the seats.
                    if (map == 2 && (personType == 1 || personType == 2)) {
                        if (Math.abs(slot_x[groups[map] + best] - nearX) > Math.abs(slot_x[groups[map] + i] - nearX)
                                || isTargetXUsed(slot_x[groups[map] + best] + offset)) {
                            best = i;
                        }
                    } else if (Math.abs(slot_x[groups[map] + best] - nearX) > Math.abs(slot_x[groups[map] + i] - nearX)) {
                        best = i;
                    }
                } else {
                    best = i;
                }
            }
        }
        // With no seat found, best stays 0 and object 0 of the map is used.
        return slot_x[groups[map] + best] + offset;
    }

    /**
     * True when any person other than the player has exactly this x; positions must match exactly.
     */
    private static final boolean isTargetXUsed(int x) {
        boolean used = false;
        for (int i = 1; i < player_num; i++) {
            if (people[i * personFields + 3] == x) {
                used = true;
            }
        }
        return used;
    }

    /**
     * X of the first tile-42 object on the map, or of object 0 if there is none.
     */
    private static final int findSlotXByType(int map) {
        int found = 0;
        for (int i = 0; i < objectCount[map]; i++) {
            if (tile_list[groups[map] + i] == 42) {
                found = i;
                break;
            }
        }
        return slot_x[groups[map] + found];
    }

    /**
     * Turns a person's action code and phase into a movement command (field 5) with its argument
     * (field 6). When that command finishes, updatePeople calls advanceActionPhase, which
     * increments the phase and re-enters here. Commands: 1/2 walk left/right to x, 3 jump to a
     * map, 4 sit, 5 count ticks down, 6 wait for the cabin, 7 ride to a floor, 0 idle and replan;
     * a phase with no case leaves the command unchanged.
     */
    private static final void applyActionState(int personIndex) {
        switch (people_actions[personIndex * actionFields]) {
            // Code 0, entering a room: walk to the door for the target map, jump into it, idle.
            case 0:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = doorX(people_actions[personIndex * actionFields + 2]);
                        // Walk left when already right of the target x, otherwise right; every
                        // walking phase below picks its direction this way.
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = people_actions[personIndex * actionFields + 2];
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 1, leaving a room: walk to the room's first object, jump to the floor base map,
            // idle.
            case 1:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = slot_x[groups[people[personIndex * personFields + 2]]];
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = roomBaseIndex(roomForIndex(people[personIndex * personFields + 2]));
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 2, taking the elevator: walk to the cabin, wait for it, step into map 30, ride
            // to the target's floor, step out onto that floor's base map, idle.
            case 2:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findElevatorX(people[personIndex * personFields + 2]);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 6;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 3:
                        people[personIndex * personFields + 5] = 7;
                        people[personIndex * personFields + 6] = roomForIndex(people_actions[personIndex * actionFields + 2]);
                        break;
                    case 4:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = roomBaseIndex(roomForIndex(people_actions[personIndex * actionFields + 2]));
                        break;
                    case 5:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 3, sitting: walk to the nearest seat, sit, eat on maps 1 and 2, wait, idle.
            case 3:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findSlotX(people[personIndex * personFields + 2],
                                people[personIndex * personFields], people[personIndex * personFields + 3]);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 4;
                        break;
                    // Off maps 1 and 2 the sit command stays set, so the next tick sits again and
                    // advances straight to phase 3.
                    case 2:
                        if (people[personIndex * personFields + 2] != 2 && people[personIndex * personFields + 2] != 1) {
                            break;
                        }
                        people[personIndex * personFields + 5] = 11;
                        break;
                    // The wait lasts 100 ticks in rooms but only 1 on maps 1 and 2, where eating
                    // already took its time.
                    case 3:
                        people[personIndex * personFields + 5] = 5;
                        if (people[personIndex * personFields + 2] != 2 && people[personIndex * personFields + 2] != 1) {
                            people[personIndex * personFields + 6] = 100;
                            break;
                        }
                        people[personIndex * personFields + 6] = 1;
                        break;
                    case 4:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 4: walk to the action-4 object, enter map 31, walk to a seat, sit, refill stat
            // 2 (command 8), walk to the first object, jump to the target map, idle.
            case 4:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findActionX(people[personIndex * personFields + 2], 4);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = 31;
                        break;
                    case 2:
                        people[personIndex * personFields + 6] = findSlotX(people[personIndex * personFields + 2], -1,
                                people[personIndex * personFields + 3]);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 3:
                        people[personIndex * personFields + 5] = 4;
                        break;
                    case 4:
                        people[personIndex * personFields + 5] = 8;
                        break;
                    case 5:
                        people[personIndex * personFields + 6] = slot_x[groups[people[personIndex * personFields + 2]]];
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 6:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = people_actions[personIndex * actionFields + 2];
                        break;
                    case 7:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 5: like code 4, but the stop is the tile-42 object and command 9 refills stat
            // 1.
            case 5:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findActionX(people[personIndex * personFields + 2], 4);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = 31;
                        break;
                    case 2:
                        people[personIndex * personFields + 6] = findSlotXByType(people[personIndex * personFields + 2]);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 3:
                        people[personIndex * personFields + 5] = 9;
                        break;
                    case 4:
                        people[personIndex * personFields + 6] = slot_x[groups[people[personIndex * personFields + 2]]];
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 5:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = people_actions[personIndex * actionFields + 2];
                        break;
                    case 6:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 6: walk to a seat with offset 0, sit, then command 10, which advances
            // immediately, then idle.
            case 6:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findSlotX(people[personIndex * personFields + 2], -1,
                                people[personIndex * personFields + 3]);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 4;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 10;
                        break;
                    case 3:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 7: idle for one tick, so that applyActionCodeTarget replans after chooseAction
            // has set a new target.
            case 7:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 8: a 100-tick wait and then idle; set by the player's own actions, starting at
            // phase -1 so that the phase bump after a jump lands on 0.
            case 8:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 100;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 9: interaction kind 0 through command 13, then a 30-tick wait, then idle.
            case 9:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 13;
                        people[personIndex * personFields + 6] = 0;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 11: interaction kind 2 (the ten-step sequence in interact), then a 40-tick
            // wait, then idle.
            case 11:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 13;
                        people[personIndex * personFields + 6] = 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 40;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 12: clears the chosen item and starts command 14, which runs givePresent every
            // tick until it reports done.
            case 12:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        selectedItem = -1;
                        people[personIndex * personFields + 5] = 14;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 20;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 13: command 15 tries to start pair mode, then a 20-tick wait, then idle.
            case 13:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 15;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 20;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 14, used for the menu's target person: command 16 has no case in updatePeople,
            // so the person waits until the player's side advances them.
            case 14:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 16;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 15: command 19 shows message 5 and advances at once, then a 30-tick wait, then
            // idle.
            case 15:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 5] = 19;
                        people[personIndex * personFields + 6] = 5;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 16: walk to 30 pixels before the shown map's end, then command 20, which
            // animates for 30 ticks and then ends.
            case 16:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = map_lenght[current_map] - 30;
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 20;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 2:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    case 5:
                        people[personIndex * personFields + 6] = map_lenght[current_map] - 30;
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 6:
                        people[personIndex * personFields + 5] = 20;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 7:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 17: walk to the action-4 object, enter map 31 with the current map stored in
            // field 11, then do what code 16 does.
            case 17:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findActionX(people[personIndex * personFields + 2], 4);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 1:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = 31;
                        people[personIndex * personFields + 11] = people[personIndex * personFields + 2];
                        break;
                    case 2:
                        people[personIndex * personFields + 6] = map_lenght[current_map] - 30;
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        break;
                    case 3:
                        people[personIndex * personFields + 5] = 20;
                        people[personIndex * personFields + 6] = 30;
                        break;
                    case 4:
                        people[personIndex * personFields + 5] = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Code 18: reach the cabin, step into map 30, show message 26 during an 80-tick wait,
            // idle.
            case 18:
                switch (people_actions[personIndex * actionFields + 1]) {
                    case 0:
                        people[personIndex * personFields + 6] = findElevatorX(people[personIndex * personFields + 2]);
                        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
                        return;
                    case 1:
                        people[personIndex * personFields + 5] = 6;
                        return;
                    case 2:
                        people[personIndex * personFields + 5] = 3;
                        people[personIndex * personFields + 6] = 30;
                        return;
                    case 3:
                        messageId = 26;
                        timer_state = true;
                        delta_timer = System.currentTimeMillis();
                        people[personIndex * personFields + 5] = 5;
                        people[personIndex * personFields + 6] = 80;
                        return;
                    case 4:
                        people[personIndex * personFields + 5] = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * X of the last object on the map with this action code, or 0 when there is none.
     */
    private static final int findActionX(int map, int action) {
        int x = 0;
        for (int i = 0; i < objectCount[map]; i++) {
            if (objectAction[groups[map] + i] == action) {
                x = slot_x[groups[map] + i];
            }
        }
        return x;
    }

    /**
     * X of the last elevator tile on the map, or of object 0 when there is none.
     */
    private static final int findElevatorX(int map) {
        int found = 0;
        for (int i = 0; i < objectCount[map]; i++) {
            if (tile_list[groups[map] + i] == elevatorTile) {
                found = i;
            }
        }
        return slot_x[groups[map] + found];
    }

    /**
     * First map index of a floor: floor 0 is map 0 and floor f is 4 + (f - 1) * 6, i.e. 4, 10, 16,
     * 22, 28 for floors 1..5.
     */
    private static final byte roomBaseIndex(int floor) {
        byte base;
        if (floor == 0) {
            base = 0;
        } else {
            base = (byte) (4 + (floor - 1) * 6);
        }
        return base;
    }

    /**
     * Floor of a map: 0..3 is floor 0, then six maps per floor; 28 and above, maps 30 and 31
     * included, count as floor 5.
     */
    private static final int roomForIndex(int map) {
        return map < 4 ? 0 : map < 10 ? 1 : map < 16 ? 2 : map < 22 ? 3 : map < 28 ? 4 : 5;
    }

    /**
     * X of the door object for a room: object (map - base - 1) on the floor base map, e.g. map 6
     * uses object 1 of map 4.
     */
    private static final int doorX(int map) {
        byte base = roomBaseIndex(roomForIndex(map));
        return slot_x[groups[base] + (map - base) - 1];
    }

    /**
     * Rebuilds all per-person arrays, resets the inventory to item 14, and then either fills
     * default records (no save) or reads the saved game over them.
     */
    private static final void generatePeople() {
        System.out.println("Generated People");
        // The arrays are allocated again here, and loadGame fills these same arrays, so their
        // sizes must match the saved counts.
        people = new int[player_num * personFields];
        people_actions = new int[player_num * actionFields];
        people_st = new int[player_num * statCount];
        // Item 14 is the starting item; givePresent treats picking it as cancel.
        QuestHud.itemIds = new byte[1];
        QuestHud.itemIds[0] = 14;
        QuestHud.itemTextIds = new byte[1];
        QuestHud.itemTextIds[0] = (byte) (Layout.itemTextCount - 1);
        QuestHud.questThings = null;
        // The quest data is loaded only for a new game; a load error is printed and setup
        // continues.
        if (!saveExists) {
            try {
                QuestHud.loadQuestThings();
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < player_num; i++) {
                people[i * personFields] = i == 0 ? 0 : 1;
                people[i * personFields + 1] = homeRooms[i];
                people[i * personFields + 2] = people[i * personFields + 1];
                people[i * personFields + 3] = 128;
                people[i * personFields + 4] = floorY;
                people[i * personFields + 5] = 0;
                people[i * personFields + 6] = 0;
                people[i * personFields + 7] = 0;
                people[i * personFields + 8] = 0;
                people[i * personFields + 9] = 0;
                people[i * personFields + 10] = ImageUtil.randomInt(5, 10);
                people[i * personFields + 11] = ImageUtil.randomInt(5, 10);
                people_actions[i * actionFields] = 3;
                people_actions[i * actionFields + 1] = 0;
                people_actions[i * actionFields + 2] = people[i * personFields + 2];
                people_actions[i * actionFields + 3] = 0;
                // Stats start 150 below each capacity, e.g. person 5 begins stat 0 at 250 - 150 =
                // 100; person 3 starts at 20 instead.
                people_st[i * statCount] = i == 3 ? 20 : capacityA(i) - 150;
                people_st[i * statCount + 1] = capacityB(i) - 150;
                people_st[i * statCount + 2] = capacityC(i) - 150;
                people_st[i * statCount + 3] = 0;
                people_st[i * statCount + 4] = 0;
                people_st[i * statCount + 5] = 0;
                // Tier stat 6: person 16 gets 4, person 21 gets 0, persons 0, 2, 6, 12 and 17 get
                // 1, and everyone else gets 2.
                people_st[i * statCount + 6] = i != 1 && i != 7 && i != 9 && i != 10 && i != 15 && i != 18 && i != 19
                        && i != 3 && i != 4 && i != 5 && i != 8 && i != 11 && i != 13 && i != 14 && i != 20
                        ? i == 16 ? 4 : i == 21 ? 0 : 1 : 2;
            }
            // The player starts with code 8 at phase 0, a 100-tick wait, after which the keys take
            // over.
            people_actions[0 * actionFields] = 8;
            people_actions[0 * actionFields + 1] = 0;
            people_actions[0 * actionFields + 2] = 0;
            people_actions[0 * actionFields + 3] = 0;
            // Fixed starting scenes: person 21 on map 3 and person 18 seated there (state 9,
            // seated y); person 21 runs code 15 toward their home map.
            people[21 * personFields + 2] = 3;
            people[0 * personFields + 3] += 18;
            people[0 * personFields + 9] = 7;
            people[18 * personFields + 2] = 3;
            people[18 * personFields + 9] = 9;
            people[18 * personFields + 3] = findSlotX(people[18 * personFields + 2], 1, 350);
            people[18 * personFields + 4] = personSitY;
            people_actions[21 * actionFields] = 15;
            people_actions[21 * actionFields + 1] = 0;
            people_actions[21 * actionFields + 2] = people[21 * personFields + 1];
            people_actions[21 * actionFields + 3] = 0;
            // Converts each non-player code and phase into a first movement command; the player's
            // command comes from the keys.
            for (int i = 1; i < player_num; i++) {
                applyActionState(i);
            }
            energy = 30;
            // The player starts with full stats 0..2, unlike the others.
            people_st[0 * statCount] = capacityA(0);
            people_st[0 * statCount + 1] = capacityB(0);
            people_st[0 * statCount + 2] = capacityC(0);
            sceneId = 0;
            initLayers();
            return;
        }
        loadGame();
    }

    /**
     * Upper limit for stat 0 refilled by eating; grows 10 per person index, e.g. 200 for person 0
     * and 410 for person 21.
     */
    public static final int capacityA(int personIndex) {
        return 200 + personIndex * 10;
    }

    public static final int capacityB(int personIndex) {
        return 300 + personIndex * 10;
    }

    public static final int capacityC(int personIndex) {
        return 250 + personIndex * 10;
    }

    /**
     * Constant 200.
     */
    public static final int defaultSleep() {
        return 200;
    }

    /**
     * Runs one tick for every person: executes their movement command (field 5), advancing the
     * action phase when it finishes, and applies the stat decay on the person's turn. Person 18 is
     * skipped while their tier is 2 or more.
     */
    public static final void updatePeople() {
        for (int i = 0; i < player_num; i++) {
            if (i == people_mode) {
                // Marked centred before the command runs; a walk command clears it again within
                // the same tick.
                cameraCentered = true;
            }
            if (i != 18 || i == 18 && people_st[i * statCount + 6] < 2) {
                switch (people[i * personFields + 5]) {
                    case 0:
                        // Command 0 replans others every tick, but the player only in scene 11
                        // (forced exit); otherwise the player stays idle under key control.
                        if (i == people_mode && (i != people_mode || sceneId != 11)) {
                            break;
                        }
                        applyActionCodeTarget(i);
                        break;
                    case 1:
                        // Arrival is within ±7 pixels, which step sizes of up to 10 can still hit;
                        // the phase then advances.
                        if (people[i * personFields + 6] - 7 <= people[i * personFields + 3]
                                && people[i * personFields + 6] + 7 >= people[i * personFields + 3]) {
                            advanceActionPhase(i);
                            break;
                        }
                        if (i == people_mode) {
                            facingRight = false;
                            cameraCentered = false;
                        }
                        moveTowardTarget(i, false);
                        break;
                    case 2:
                        if (people[i * personFields + 6] - 7 <= people[i * personFields + 3]
                                && people[i * personFields + 6] + 7 >= people[i * personFields + 3]) {
                            advanceActionPhase(i);
                            break;
                        }
                        if (i == people_mode) {
                            facingRight = true;
                            cameraCentered = false;
                        }
                        moveTowardTarget(i, true);
                        break;
                    // Command 3, jump to the map in field 6. While the player is heading to map
                    // 31, the player may go only if someone whose home map is the shown map is not
                    // on map 31, and others only when the player is not on map 31 or targets a map
                    // other than theirs.
                    case 3:
                        {
                            boolean canMove = false;
                            if (people[people_mode * personFields + 6] != 31) {
                                canMove = true;
                            } else if (i == people_mode) {
                                for (int j = 0; j < player_num; j++) {
                                    if (people[j * personFields + 1] == current_map && people[j * personFields + 2] != 31) {
                                        canMove = true;
                                    }
                                }
                            } else if (people[people_mode * personFields + 2] != 31) {
                                canMove = true;
                            } else if (people[people_mode * personFields + 2] == 31
                                    && people_actions[people_mode * actionFields + 2] != people[i * personFields + 2]) {
                                canMove = true;
                            }
                            // The entry x depends on where the person comes from: from map 31 the
                            // action-4 object of the remembered map, from the cabin the elevator
                            // on the destination, into a floor base map the door of the room just
                            // left, otherwise the destination's first object.
                            if (canMove) {
                                if (people[i * personFields + 6] == 30) {
                                    people[i * personFields + 3] = slot_x[groups[30]];
                                }
                                if (people[i * personFields + 2] == 31) {
                                    if (i == people_mode) {
                                        people[i * personFields + 3] = findActionX(people[i * personFields + 11], 4);
                                    } else {
                                        people[i * personFields + 3] = findActionX(people_actions[i * actionFields + 2], 4);
                                    }
                                } else if (people[i * personFields + 2] == 30) {
                                    people[i * personFields + 3] = findElevatorX(people[i * personFields + 6]);
                                } else if (people[i * personFields + 6] == roomBaseIndex(roomForIndex(people[i * personFields + 2]))) {
                                    people[i * personFields + 3] = doorX(people[i * personFields + 2]);
                                } else {
                                    people[i * personFields + 3] = slot_x[groups[people[i * personFields + 6]]];
                                }
                                // The map changes only after the position lookups, which still
                                // need the old map.
                                people[i * personFields + 2] = people[i * personFields + 6];
                                // Lands 10 pixels left of the chosen object.
                                people[i * personFields + 3] -= 10;
                                // The camera snaps to the player's new x and scrollCamera eases
                                // from there.
                                if (i == people_mode) {
                                    cam_value = people[i * personFields + 3];
                                    current_map = (byte) people[i * personFields + 2];
                                }
                                advanceActionPhase(i);
                            }
                            break;
                        }
                    // Command 4 sits at once and advances, so sitting takes a single tick.
                    case 4:
                        if (i == people_mode) {
                            facingRight = false;
                        }
                        sitDown(i);
                        advanceActionPhase(i);
                        break;
                    // Command 5 waits field 6 ticks, e.g. 100 gives about 5 seconds at 20 ticks
                    // per second.
                    case 5:
                        if (people[i * personFields + 6] > 0) {
                            people[i * personFields + 6]--;
                            break;
                        }
                        advanceActionPhase(i);
                        break;
                    // Waits until the cabin is on the person's floor, stopped (motion 0 or 3),
                    // with the doors more than 25 of 35 open; otherwise it keeps calling, and
                    // callElevator keeps the first call time.
                    case 6:
                        if (elevatorFloor == roomForIndex(people[i * personFields + 2]) && (elevatorMotion == 3 || elevatorMotion == 0)
                                && doorOpening > 25) {
                            advanceActionPhase(i);
                            break;
                        }
                        callElevator(roomForIndex(people[i * personFields + 2]));
                        break;
                    // Rides until the cabin reaches the floor in field 6 with the doors more than
                    // 25 open.
                    case 7:
                        if (elevatorFloor == people[i * personFields + 6] && doorOpening > 25) {
                            advanceActionPhase(i);
                            break;
                        }
                        callElevator(people[i * personFields + 6]);
                        break;
                    // Refills stat 2 by 1 per tick up to capacityC, e.g. 290 for person 4, and
                    // then stands the person in frame 7.
                    case 8:
                        if (people_st[i * statCount + 2] < capacityC(i)) {
                            people_st[i * statCount + 2]++;
                            break;
                        }
                        advanceActionPhase(i);
                        people[i * personFields + 9] = 7;
                        break;
                    // Refills stat 1 up to capacityB; for the player it also keeps resting set,
                    // which draws the resting sprite and later shows the player again.
                    case 9:
                        if (people_st[i * statCount + 1] < capacityB(i)) {
                            people_st[i * statCount + 1]++;
                            if (i == people_mode) {
                                resting = true;
                            }
                            break;
                        }
                        if (i == people_mode) {
                            resting = false;
                            drawPlayer = 1;
                        }
                        advanceActionPhase(i);
                        break;
                    case 10:
                        advanceActionPhase(i);
                        break;
                    // Eating: stat 0 rises by 1 per tick up to capacityA, scoreB counts the player
                    // passing exactly 20, and the frame alternates at animFrame 2 and 5, with the
                    // player shifting 2 pixels and back.
                    case 11:
                        if (people_st[i * statCount] < capacityA(i)) {
                            if (i == people_mode && people_st[i * statCount] == 20) {
                                scoreB++;
                            }
                            people_st[i * statCount]++;
                            if (animFrame == 2) {
                                people[i * personFields + 9] = people[i * personFields] == 0 ? 9 : 10;
                                if (people[i * personFields] == 0) {
                                    people[i * personFields + 3] += 2;
                                }
                            }
                            if (animFrame == 5) {
                                people[i * personFields + 9] = people[i * personFields] == 0 ? 10 : 11;
                                if (people[i * personFields] == 0) {
                                    people[i * personFields + 3] -= 2;
                                }
                            }
                            break;
                        }
                        advanceActionPhase(i);
                        break;
                    case 12:
                        advanceActionPhase(i);
                        break;
                    // Runs one interaction step per tick with the kind stored in field 6; interact
                    // advances both people when it finishes.
                    case 13:
                        interact(people[i * personFields + 6]);
                        break;
                    // givePresent keeps the inventory open each tick until an item is chosen or
                    // giving is cancelled.
                    case 14:
                        if (givePresent()) {
                            advanceActionPhase(i);
                        }
                        break;
                    // Checked once; startLoveState either enters pair mode or advances both sides.
                    case 15:
                        startLoveState();
                        break;
                    // Pair mode, run for the player: places both partners for the current pose,
                    // fills or drains the two bars and pays out energy when bar 2 stays full.
                    case 17:
                        System.out.println("PosNow=" + history[step_repeats]);
                        // Replays the intro sound at most once per 17000 ms.
                        if (System.currentTimeMillis() - musicStartedAt > 17000L) {
                            soundIntro.play();
                            musicStartedAt = System.currentTimeMillis();
                        }
                        // Poses 0, 1, 2, 6, 12, 17 and 18 stay at floor height, other standing
                        // poses use liftY, and in both cases x snaps to the seat minus 11 minus
                        // the pose shift; without standingPose only y is reset.
                        if (standingPose && (history[step_repeats] == 0 || history[step_repeats] == 1 || history[step_repeats] == 2
                                || history[step_repeats] == 6 || history[step_repeats] == 12 || history[step_repeats] == 17
                                || history[step_repeats] == 18)) {
                            people[i * personFields + 4] = floorY;
                            people[i * personFields + 3] = findSlotX(current_map, 0, people[i * personFields + 3]) - 11
                                    - poseShiftX[history[step_repeats]];
                        } else if (standingPose) {
                            people[i * personFields + 4] = liftY;
                            people[i * personFields + 3] = findSlotX(current_map, 0, people[i * personFields + 3]) - 11
                                    - poseShiftX[history[step_repeats]];
                        } else {
                            people[i * personFields + 4] = floorY;
                        }
                        // During the cool-down only poses 0..3 accept input (except with person
                        // 21): holding is cancelled and message 24 shows.
                        if (pairRest > 0 && selectedPeopleIndex != 21 && history[step_repeats] != 0 && history[step_repeats] != 1
                                && history[step_repeats] != 2 && history[step_repeats] != 3) {
                            enter_pressed = false;
                            messageId = 24;
                            timer_state = true;
                            delta_timer = System.currentTimeMillis();
                        }
                        // Holding alternates the frame each tick. Counter 1 rises except on poses
                        // 3..6 and counter 3 rises except on poses 0..2; reaching the partner's
                        // field 10 or 11 raises bar 0 or bar 2 by one and resets the counter.
                        if (enter_pressed) {
                            poseToggle = !poseToggle;
                            if (history[step_repeats] != 3 && history[step_repeats] != 4 && history[step_repeats] != 5
                                    && history[step_repeats] != 6) {
                                sprite_states[1]++;
                            }
                            if (history[step_repeats] != 0 && history[step_repeats] != 1 && history[step_repeats] != 2) {
                                sprite_states[3]++;
                            }
                            // With field 10 = 7, bar 0 gains one level every 7 held ticks on
                            // eligible poses.
                            if (sprite_states[1] >= people[selectedPeopleIndex * personFields + 10]) {
                                sprite_states[0]++;
                                sprite_states[1] = 0;
                            }
                            if (sprite_states[3] >= people[selectedPeopleIndex * personFields + 11]) {
                                sprite_states[2]++;
                                sprite_states[3] = 0;
                            }
                            // Success needs bar 0 at 20 or more with counter 1 at 4 or more; it
                            // sets the flag endPair checks and empties bar 0.
                            if (sprite_states[0] >= 20 && sprite_states[1] >= 4) {
                                sprite_states[0] = 0;
                                sprite_states[5] = 1;
                            }
                        } else {
                            // Releasing drains both counters; when one runs out its bar drops by 1
                            // and the counter reloads with twice the partner's threshold, e.g. 2 *
                            // 7 = 14 ticks.
                            sprite_states[1]--;
                            sprite_states[3]--;
                            if (sprite_states[1] <= 0) {
                                if (sprite_states[0] > 0) {
                                    sprite_states[0]--;
                                }
                                // Reloaded as a byte, so thresholds above 63 wrap when doubled.
                                sprite_states[1] = (byte) people[selectedPeopleIndex * personFields + 10];
                                sprite_states[1] += sprite_states[1];
                            }
                            if (sprite_states[3] <= 0) {
                                if (sprite_states[2] > 0) {
                                    sprite_states[2]--;
                                }
                                sprite_states[3] = (byte) people[selectedPeopleIndex * personFields + 11];
                                sprite_states[3] += sprite_states[3];
                            }
                        }
                        // Both partners share the frame state history * 2 + 12 (plus 1 for the
                        // second frame), and the partner is placed at the player's position plus
                        // that frame's offset pair from poseOffsets.
                        if (poseToggle) {
                            people[i * personFields + 9] = history[step_repeats] * 2 + 12;
                            people[selectedPeopleIndex * personFields + 9] = history[step_repeats] * 2 + 12;
                            people[selectedPeopleIndex * personFields + 3] = people[i * personFields + 3] + poseOffsets[history[step_repeats] * 4];
                            people[selectedPeopleIndex * personFields + 4] = people[i * personFields + 4] + poseOffsets[history[step_repeats] * 4 + 1];
                        } else {
                            people[i * personFields + 9] = history[step_repeats] * 2 + 12 + 1;
                            people[selectedPeopleIndex * personFields + 9] = history[step_repeats] * 2 + 12 + 1;
                            people[selectedPeopleIndex * personFields + 3] = people[i * personFields + 3] + poseOffsets[history[step_repeats] * 4 + 2];
                            people[selectedPeopleIndex * personFields + 4] = people[i * personFields + 4] + poseOffsets[history[step_repeats] * 4 + 3];
                        }
                        // Bar 2 full for 5 ticks pays out: the bar resets, energy rises by 50
                        // (capped at 200) and the cool-down starts at 10.
                        if (sprite_states[2] == 20) {
                            sprite_states[4]++;
                            if (sprite_states[4] == 5) {
                                sprite_states[2] = 0;
                                sprite_states[4] = 0;
                                energy += 50;
                                if (energy > 200) {
                                    energy = 200;
                                }
                                pairRest = 10;
                            }
                        }
                        break;
                    // State -1 hides the person from paintPerson.
                    case 18:
                        people[i * personFields + 9] = -1;
                        break;
                    case 19:
                        timer_state = true;
                        messageId = 5;
                        delta_timer = System.currentTimeMillis();
                        advanceActionPhase(i);
                        break;
                    // Walk-out animation: 30 ticks alternating frames 52 and 53, showing message
                    // 17 when someone else shares the map; at the end scoreA and energy rise and
                    // scene 0 resumes.
                    case 20:
                        if (people[i * personFields + 6] > 0) {
                            people[i * personFields + 6]--;
                            if (people[i * personFields + 9] == 52) {
                                people[i * personFields + 9] = 53;
                            } else {
                                people[i * personFields + 9] = 52;
                            }
                            // flagConflicts also sets everyone else on the map to relationship
                            // -100.
                            if (flagConflicts()) {
                                timer_state = true;
                                messageId = 17;
                                delta_timer = System.currentTimeMillis();
                            }
                            break;
                        }
                        // The energy gain here has no cap, unlike the pair-mode payout.
                        scoreA++;
                        energy += 50;
                        sceneId = 0;
                        people[i * personFields + 9] = 7;
                        advanceActionPhase(i);
                        break;
                    default:
                        break;
                }
            }
            // Each person's turn comes when tickCounter equals their index, so stats 0..2 fall by
            // 1 every 51 ticks.
            if (i == tickCounter) {
                people_st[i * statCount]--;
                people_st[i * statCount + 1]--;
                people_st[i * statCount + 2]--;
                if (i == people_mode) {
                    pairRest--;
                    if (sceneId != 8) {
                        energy--;
                        // Below -10 energy in scene 0 the player is forced out (scene 11, stop,
                        // end resting) by queueAction with target -1.
                        if (energy < -10 && sceneId == 0) {
                            sceneId = 11;
                            pendingCommand = 3;
                            relationshipShown = false;
                            if (resting) {
                                resting = false;
                                drawPlayer = 1;
                            }
                            queueAction(people_mode, 0, -1);
                        }
                    }
                    // Stat 0 below -30 for the player ends the game.
                    if (people_st[i * statCount] < -30) {
                        gameOver();
                    }
                }
                // Stat 2 below -10 refills stat 2 to its capacity at the cost of setting stat 1 to
                // -50.
                if (people_st[i * statCount + 2] < -10) {
                    people_st[i * statCount + 1] = -50;
                    people_st[i * statCount + 2] = capacityC(i);
                }
            }
        }
    }

    /**
     * Shows frame 22 for the player, message 19 and the black game-over scene 12.
     */
    private static final void gameOver() {
        people[people_mode * personFields + 9] = 22;
        messageId = 19;
        timer_state = true;
        delta_timer = System.currentTimeMillis();
        sceneId = 12;
    }

    /**
     * Sets relationship field 7 to -100 for every other person on the player's map unless that map
     * is 31, and reports whether any was found.
     */
    private static final boolean flagConflicts() {
        boolean found = false;
        for (int i = 1; i < player_num; i++) {
            if (people[i * personFields + 2] == people[people_mode * personFields + 2] && people[people_mode * personFields + 2] != 31) {
                people[i * personFields + 7] = -100;
                found = true;
            }
        }
        return found;
    }

    /**
     * The single way phases move on: bump the phase, then recompute the movement command.
     */
    private static final void advanceActionPhase(int personIndex) {
        people_actions[personIndex * actionFields + 1]++;
        applyActionState(personIndex);
    }

    /**
     * One walking step: advances the walk frame (0..3 right, 4..7 left), moves by the step for
     * that frame and type, stands a seated person up, clamps x and re-picks the direction toward
     * field 6.
     */
    private static final void moveTowardTarget(int personIndex, boolean forward) {
        // Steps per frame: frames 0..3 move the player 10, 2, 10, 2 pixels and frames 4..7 move
        // 10, 7, 10, 7; other people use the second table, e.g. 4, 6, 2, 7 going right.
        byte[] playerSteps = {10, 2, 10, 2, 10, 7, 10, 7};
        byte[] personSteps = {4, 6, 2, 7, 2, 7, 2, 6};
        if (forward) {
            // Walking right wraps 3 back to 0; walking left enters the 4..7 range at 4 and wraps 7
            // back to 4.
            if (people[personIndex * personFields + 9] >= 3) {
                people[personIndex * personFields + 9] = 0;
            } else {
                people[personIndex * personFields + 9]++;
            }
            if (people[personIndex * personFields] == 0) {
                people[personIndex * personFields + 3] += playerSteps[people[personIndex * personFields + 9]];
            }
            if (people[personIndex * personFields] == 1) {
                people[personIndex * personFields + 3] += personSteps[people[personIndex * personFields + 9]];
            }
        } else {
            if (people[personIndex * personFields + 9] < 7 && people[personIndex * personFields + 9] >= 4) {
                people[personIndex * personFields + 9]++;
            } else {
                people[personIndex * personFields + 9] = 4;
            }
            if (people[personIndex * personFields] == 0) {
                people[personIndex * personFields + 3] -= playerSteps[people[personIndex * personFields + 9]];
            }
            if (people[personIndex * personFields] == 1) {
                people[personIndex * personFields + 3] -= personSteps[people[personIndex * personFields + 9]];
            }
        }
        // Seated y values become floorY again on the first step.
        if (people[personIndex * personFields + 4] == playerSitY || people[personIndex * personFields + 4] == personSitY) {
            people[personIndex * personFields + 4] = floorY;
        }
        // x is kept within 10..map length - 20 of the person's own map.
        if (people[personIndex * personFields + 3] < 10) {
            people[personIndex * personFields + 3] = 10;
        }
        if (people[personIndex * personFields + 3] > map_lenght[people[personIndex * personFields + 2]] - 20) {
            people[personIndex * personFields + 3] = map_lenght[people[personIndex * personFields + 2]] - 20;
        }
        // The direction is recomputed every step, so overshooting turns the person around.
        people[personIndex * personFields + 5] = people[personIndex * personFields + 3] > people[personIndex * personFields + 6] ? 1 : 2;
    }

    /**
     * Enters pair mode if every check in canStartLove passes; otherwise shows the refusal message
     * for 3 seconds and moves both people on.
     */
    private static final void startLoveState() {
        System.out.println("love_state");
        if (canStartLove()) {
            beginLove();
            return;
        }
        timer_state = true;
        delta_timer = System.currentTimeMillis();
        advanceActionPhase(people_mode);
        advanceActionPhase(selectedPeopleIndex);
    }

    /**
     * Checks the conditions in order, and the first failure sets a reason that later checks never
     * overwrite because each runs only while the reason is 0. The reason becomes messageId (0 when
     * everything passes). Example: capacityB(0) is 300, so the player's stat 1 below 100 gives
     * reason 1.
     */
    private static final boolean canStartLove() {
        int reason = 0;
        boolean allowed;
        // This check alone also counts the refusal in scoreC.
        if (people_st[people_mode * statCount + 1] < capacityB(people_mode) / 3) {
            allowed = false;
            reason = 1;
            scoreC++;
        } else {
            allowed = true;
        }
        // Reason 2 when the room cannot host a pair (see isPlaceable); reason 3 when energy is 190
        // or more.
        if (reason == 0) {
            if (!isPlaceable()) {
                allowed = false;
                reason = 2;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (energy < 190) {
                allowed = true;
            } else {
                allowed = false;
                reason = 3;
            }
        }
        if (reason == 0) {
            if (selectedPeopleIndex != 1 && selectedPeopleIndex != 7 && selectedPeopleIndex != 15 && selectedPeopleIndex != 19
                    || people_st[selectedPeopleIndex * statCount + 6] != 2) {
                allowed = true;
            } else {
                allowed = false;
                reason = 9;
            }
        }
        if (reason == 0) {
            if (selectedPeopleIndex == 18 && people_st[selectedPeopleIndex * statCount + 6] == 2) {
                allowed = false;
                reason = 10;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (selectedPeopleIndex == 10 && people_st[selectedPeopleIndex * statCount + 6] == 2) {
                allowed = false;
                reason = 11;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (selectedPeopleIndex == 9 && people_st[selectedPeopleIndex * statCount + 6] == 2) {
                allowed = false;
                reason = 12;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (selectedPeopleIndex != 3 && selectedPeopleIndex != 4 && selectedPeopleIndex != 5 && selectedPeopleIndex != 8
                    && selectedPeopleIndex != 11 && selectedPeopleIndex != 13 && selectedPeopleIndex != 14
                    && selectedPeopleIndex != 16 && selectedPeopleIndex != 20
                    || people_st[selectedPeopleIndex * statCount + 6] <= 1) {
                allowed = true;
            } else {
                allowed = false;
                reason = 13;
            }
        }
        if (reason == 0) {
            if (selectedPeopleIndex == 21 && history_last < 20) {
                allowed = false;
                reason = 5;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (people_st[people_mode * statCount] < 0) {
                allowed = false;
                reason = 21;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (people_st[people_mode * statCount + 2] < 5) {
                allowed = false;
                reason = 23;
            } else {
                allowed = true;
            }
        }
        if (reason == 0) {
            if (findPose() == -1) {
                allowed = false;
                reason = 26;
            } else {
                allowed = true;
            }
        }
        // The reason doubles as a message id, and 0 lands in the default branch of
        // paintBottomPanel, which draws no lines.
        messageId = reason;
        // The forced-exit scene refuses pairing even when all checks pass, though the reason is
        // still set.
        if (sceneId == 11) {
            return false;
        }
        return allowed;
    }

    /**
     * Picks the history index of the starting pose. On a seat other than an action-2 object,
     * partners other than those at index 1, 2, 3, 7, 13, 18 and 19 take the newest slot; for those
     * seven it scans back for the latest pose outside 0, 1, 2, 17 and 18, and partners 7 and 13
     * find none. On an action-2 object everyone takes the newest slot. -1 means no pose.
     */
    private static final int findPose() {
        int index = -1;
        // findTouchedObject gives an index within the map, added to groups to reach the global
        // action table.
        if (objectAction[groups[current_map] + findTouchedObject()] != 2) {
            if (selectedPeopleIndex - 1 != 0 && selectedPeopleIndex - 1 != 1 && selectedPeopleIndex - 1 != 6
                    && selectedPeopleIndex - 1 != 2 && selectedPeopleIndex - 1 != 17 && selectedPeopleIndex - 1 != 12
                    && selectedPeopleIndex - 1 != 18) {
                // history_last is the slot beginLove is about to fill; with all 20 slots used it
                // falls back to the last one.
                index = history_last < 20 ? history_last : history_last - 1;
            }
            if (index == -1) {
                for (int i = history_last - 1; i >= 0; i--) {
                    if (history[i] != 0 && history[i] != 1 && history[i] != 2 && selectedPeopleIndex - 1 != 6
                            && selectedPeopleIndex - 1 != 12 && history[i] != 17 && history[i] != 18) {
                        index = i;
                        break;
                    }
                }
            }
        } else {
            index = history_last < 20 ? history_last : history_last - 1;
        }
        // A tier-0 partner adds no entry, so a pick of history_last is moved back to the last
        // existing entry.
        if (people_st[selectedPeopleIndex * statCount + 6] == 0 && index == history_last) {
            index = history_last - 1;
        }
        return index;
    }

    /**
     * Pairing is not allowed on floor base maps, maps 1..3 or the cabin; only rooms and map 31
     * qualify.
     */
    private static final boolean isPlaceable() {
        boolean placeable = true;
        if (current_map == roomBaseIndex(roomForIndex(current_map))) {
            placeable = false;
        }
        if (current_map == 1) {
            placeable = false;
        }
        if (current_map == 2) {
            placeable = false;
        }
        if (current_map == 3) {
            placeable = false;
        }
        if (current_map == 30) {
            placeable = false;
        }
        return placeable;
    }

    /**
     * Switches to pair mode: sets standing or seated by the touched object, records a new pose for
     * a tier-1 partner, selects the starting pose and gives the player command 17 and the partner
     * command 16.
     */
    private static final void beginLove() {
        pairActive = true;
        sceneId = 8;
        // An action-2 object makes the pair use standing poses.
        if (objectAction[groups[current_map] + findTouchedObject()] == 2) {
            standingPose = true;
        } else {
            standingPose = false;
        }
        // A tier-1 partner unlocks the pose numbered by their index minus one; findPose runs
        // before history_last is incremented, so it can return the new entry.
        if (people_st[selectedPeopleIndex * statCount + 6] == 1) {
            history[history_last] = (byte) (selectedPeopleIndex - 1);
            step_repeats = (byte) findPose();
            current_step = step_repeats;
            history_last++;
        } else {
            step_repeats = (byte) findPose();
            current_step = step_repeats;
        }
        // Only the player's command 17 drives the pair; the partner's command 16 has no handler,
        // so the partner just follows.
        people[people_mode * personFields + 5] = 17;
        people[selectedPeopleIndex * personFields + 5] = 16;
    }

    /**
     * Leaves pair mode: clears the bars and flags, stands both at floor height and advances both
     * phases. Result 1 is success; anything else undoes a new pose and lowers relationship to -90.
     */
    private static final void endPair(byte result) {
        enter_pressed = false;
        sprite_states[0] = 0;
        sprite_states[1] = 0;
        sprite_states[2] = 0;
        sprite_states[3] = 0;
        sprite_states[4] = 0;
        sprite_states[5] = 0;
        pairActive = false;
        people[people_mode * personFields + 4] = floorY;
        people[selectedPeopleIndex * personFields + 4] = floorY;
        people[people_mode * personFields + 9] = 7;
        people[selectedPeopleIndex * personFields + 9] = 0;
        // Success lowers a tier-1 partner to tier 0, so the pose unlocked at the start stays in
        // history.
        if (result == 1) {
            if (people_st[selectedPeopleIndex * statCount + 6] == 1) {
                people_st[selectedPeopleIndex * statCount + 6] = 0;
            }
            messageId = 7;
        } else {
            // A failed first pair with a tier-1 partner removes the pose beginLove added.
            if (people_st[selectedPeopleIndex * statCount + 6] == 1) {
                history_last--;
            }
            people[selectedPeopleIndex * personFields + 7] = -90;
            messageId = 8;
            scoreD++;
        }
        timer_state = true;
        delta_timer = System.currentTimeMillis();
        // Every pair costs the player 2 points of stat 1, win or lose.
        people_st[people_mode * statCount + 1] -= 2;
        advanceActionPhase(people_mode);
        advanceActionPhase(selectedPeopleIndex);
        SoundPlayer.stopCurrent();
        // A successful pair with person 21 opens the summary scene; the key handler checks for
        // this and then skips scene 13.
        if (selectedPeopleIndex == 21 && result == 1) {
            sceneId = 14;
            Screens.buildSummary();
        }
    }

    /**
     * Scene 13 restores hidden layers for the player and partner one step every third frame; on
     * the first pass where no layer changes it returns to scene 0 and saves.
     */
    private static final void restoreLayers() {
        boolean changed = false;
        if (spritePhase == 2) {
            spritePhase = 0;
        } else {
            spritePhase++;
        }
        // Only the middle phase of the 0, 1, 2 cycle does work, giving the one-in-three rate.
        if (spritePhase == 1) {
            for (int i = 0; i < layerCount; i++) {
                if (!layerVisible[people_mode * layerCount + i]) {
                    layerVisible[people_mode * layerCount + i] = true;
                    changed = true;
                }
                if (!layerVisible[selectedPeopleIndex * layerCount + i]) {
                    layerVisible[selectedPeopleIndex * layerCount + i] = true;
                    changed = true;
                }
                // Returns right after the first layer index where either person had a hidden
                // layer, so at most two layers come back per step.
                if (changed) {
                    return;
                }
                // Reaching the last layer with nothing changed means all layers are visible, so
                // the scene ends and the game is saved.
                if (i == layerCount - 1) {
                    sceneId = 0;
                    saveGame();
                }
            }
        }
    }

    /**
     * Runs each tick during command 14. It opens the inventory once, then checks the chosen item
     * against gift rules per person; a match shows a message, removes the item and sets tier to 1
     * unless it is 0, and item 14 cancels. Returns true when giving ends.
     */
    private static final boolean givePresent() {
        boolean done = false;
        boolean matched = false;
        System.out.println("present_state");
        // cycleMode from scene 0 opens the inventory (scene 5) and sets menuChoice, so this
        // happens once until an item is chosen.
        if (!menuChoice) {
            cycleMode();
        }
        // Gifts that show message 16 and match.
        if (selectedItem == 5 && selectedPeopleIndex == 11 || selectedItem == 10 && selectedPeopleIndex == 14
                || selectedItem == 0 && selectedPeopleIndex == 3 || selectedItem == 12 && selectedPeopleIndex == 8
                || selectedItem == 13 && selectedPeopleIndex == 20 || selectedItem == 1 && selectedPeopleIndex == 4
                || selectedItem == 8 && selectedPeopleIndex == 13 || selectedItem == 7 && selectedPeopleIndex == 5) {
            matched = true;
            messageId = 16;
            timer_state = true;
            delta_timer = System.currentTimeMillis();
        }
        // Gifts that show message 14 and match; item 3 works for persons 1, 7, 15 and 19.
        if (selectedItem == 3 && selectedPeopleIndex == 1 || selectedItem == 3 && selectedPeopleIndex == 7
                || selectedItem == 3 && selectedPeopleIndex == 15 || selectedItem == 3 && selectedPeopleIndex == 19
                || selectedItem == 11 && selectedPeopleIndex == 9 || selectedItem == 6 && selectedPeopleIndex == 10
                || selectedItem == 9 && selectedPeopleIndex == 18) {
            matched = true;
            messageId = 14;
            timer_state = true;
            delta_timer = System.currentTimeMillis();
        }
        // Item 4 for person 16 lowers their tier by one while it is above 1; this removes the item
        // without ending giving, so the next tick checks again.
        if (selectedItem == 4 && selectedPeopleIndex == 16) {
            if (people_st[selectedPeopleIndex * statCount + 6] > 1) {
                people_st[selectedPeopleIndex * statCount + 6]--;
                QuestHud.removeItem(selectedItem);
                messageId = 16;
                timer_state = true;
                delta_timer = System.currentTimeMillis();
            } else {
                matched = true;
                messageId = 16;
                timer_state = true;
                delta_timer = System.currentTimeMillis();
            }
        }
        // A match forces tier 1 unless the tier is already 0.
        if (matched) {
            done = true;
            if (people_st[selectedPeopleIndex * statCount + 6] == 0) {
                people_st[selectedPeopleIndex * statCount + 6] = 0;
            } else {
                people_st[selectedPeopleIndex * statCount + 6] = 1;
            }
            QuestHud.removeItem(selectedItem);
        }
        // Item 14 (the starting item, also chosen by KEY_NUM9) cancels: the inventory closes and
        // only the receiver advances, while the giver advances because done is returned.
        if (selectedItem == 14) {
            done = true;
            selectedItem = -1;
            cycleMode();
            advanceActionPhase(selectedPeopleIndex);
        }
        return done;
    }

    /**
     * One interaction tick in scene 10; kind 0 raises the target's relationship, and kind 2 runs a
     * fixed ten-step sequence. When done, both people advance and scene 0 resumes.
     */
    private static final boolean interact(int kind) {
        boolean done = false;
        sceneId = 10;
        // Kind 0 climbs by 1 per tick and finishes at 40 (moving to 41) and again on reaching 80;
        // from 80 on, every call finishes. Example: 39 becomes 40, then the next call sees 40,
        // finishes and sets 41.
        if (kind == 0) {
            if (people[selectedPeopleIndex * personFields + 7] > 40 && people[selectedPeopleIndex * personFields + 7] < 80) {
                people[selectedPeopleIndex * personFields + 7]++;
            } else if (people[selectedPeopleIndex * personFields + 7] >= 80) {
                done = true;
                people[selectedPeopleIndex * personFields + 7]++;
            }
            // The second check runs after the first, so a value just raised to 40 still waits one
            // more call before it finishes.
            if (people[selectedPeopleIndex * personFields + 7] < 40) {
                people[selectedPeopleIndex * personFields + 7]++;
            } else if (people[selectedPeopleIndex * personFields + 7] == 40) {
                done = true;
                people[selectedPeopleIndex * personFields + 7]++;
            }
        }
        // interactStep is shared state across ticks: steps 0 and 1 move the player beside the
        // target, steps 2..6 wait, step 7 adds 10 relationship (only below 90), step 8 steps back
        // and step 9 finishes and resets.
        if (kind == 2) {
            switch (interactStep) {
                case 0:
                    people[people_mode * personFields + 3] = people[selectedPeopleIndex * personFields + 3] + 10;
                    people[people_mode * personFields + 9] = 4;
                    interactStep++;
                    break;
                case 1:
                    people[people_mode * personFields + 3] = people[selectedPeopleIndex * personFields + 3] + 5;
                    people[people_mode * personFields + 9] = 5;
                    interactStep++;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    interactStep++;
                    break;
                // The cap check is before the add, so values from 80 to 89 can reach 99.
                case 7:
                    if (people[selectedPeopleIndex * personFields + 7] < 90) {
                        people[selectedPeopleIndex * personFields + 7] += 10;
                    }
                    people[people_mode * personFields + 3] = people[selectedPeopleIndex * personFields + 3] + 10;
                    people[people_mode * personFields + 9] = 4;
                    interactStep++;
                    break;
                case 8:
                    people[people_mode * personFields + 3] = people[selectedPeopleIndex * personFields + 3] + 18;
                    people[people_mode * personFields + 9] = 7;
                    interactStep++;
                    break;
                case 9:
                    done = true;
                    interactStep = 0;
                    break;
                default:
                    break;
            }
        }
        // The relationship bar shows while an interaction is running.
        relationshipShown = !done;
        if (done) {
            advanceActionPhase(selectedPeopleIndex);
            advanceActionPhase(people_mode);
            sceneId = 0;
        }
        return done;
    }

    /**
     * Stamps the floor's call time only once, so repeated calls every tick keep their place in the
     * earliest-first order; an idle cabin is woken into the dispatch state.
     */
    private static final void callElevator(int floor) {
        if (elevatorCalls[floor] == 0L) {
            elevatorCalls[floor] = System.currentTimeMillis();
        }
        if (elevatorMotion == 0) {
            elevatorMotion = 3;
        }
    }

    /**
     * Sits a person on the nearest seat: the player with frame 8 and offset +11, others with frame
     * 9 (frame 10 on maps 1 and 2) and offset -35, each at their own seated y.
     */
    private static final void sitDown(int personIndex) {
        if (people[personIndex * personFields] == 0) {
            people[personIndex * personFields + 9] = 8;
            people[personIndex * personFields + 3] = findSlotX(people[personIndex * personFields + 2], 0, people[personIndex * personFields + 3]);
            people[personIndex * personFields + 4] = playerSitY;
            return;
        }
        // Maps 1 and 2 use a different seated frame, the same maps where sitting leads to eating.
        people[personIndex * personFields + 9] = people[personIndex * personFields + 2] != 1
                && people[personIndex * personFields + 2] != 2 ? 9 : 10;
        people[personIndex * personFields + 3] = findSlotX(people[personIndex * personFields + 2], 1, people[personIndex * personFields + 3]);
        people[personIndex * personFields + 4] = personSitY;
    }

    /**
     * Runs a person-menu choice. Options 1, 2, 3 and 5 pair the target with code 14 and the player
     * with codes 9, 11, 13 and 12; option 4 sends the target home with a message; option 0 does
     * nothing.
     */
    private static final void runPeopleMenuOption(int personIndex, int option) {
        // The extra button shown for tier people with relationship above 90 is the last one, so
        // choosing it becomes option 5 whatever its position.
        if (people[personIndex * personFields + 7] > 90 && (isFirstTier(personIndex) || isSecondTier(personIndex))
                && option == buttonCount - 1) {
            option = 5;
        }
        switch (option) {
            case 0:
                return;
            case 1:
                people_actions[personIndex * actionFields] = 14;
                people_actions[personIndex * actionFields + 1] = 0;
                applyActionState(personIndex);
                people_actions[people_mode * actionFields] = 9;
                people_actions[people_mode * actionFields + 1] = 0;
                applyActionState(people_mode);
                return;
            case 2:
                people_actions[personIndex * actionFields] = 14;
                people_actions[personIndex * actionFields + 1] = 0;
                applyActionState(personIndex);
                people_actions[people_mode * actionFields] = 11;
                people_actions[people_mode * actionFields + 1] = 0;
                applyActionState(people_mode);
                return;
            case 3:
                people_actions[personIndex * actionFields] = 14;
                people_actions[personIndex * actionFields + 1] = 0;
                applyActionState(personIndex);
                people_actions[people_mode * actionFields] = 13;
                people_actions[people_mode * actionFields + 1] = 0;
                applyActionState(people_mode);
                return;
            // Sends the target to their field-1 map, where queueAction gives code 3; person 18
            // below tier 1... shows message 10, everyone else 20.
            case 4:
                queueAction(selectedPeopleIndex, 0, people[selectedPeopleIndex * personFields + 1]);
                if (selectedPeopleIndex == 18 && people_st[selectedPeopleIndex * statCount + 6] != 1) {
                    messageId = 10;
                } else {
                    messageId = 20;
                }
                timer_state = true;
                delta_timer = System.currentTimeMillis();
                return;
            case 5:
                people_actions[personIndex * actionFields] = 14;
                people_actions[personIndex * actionFields + 1] = 0;
                applyActionState(personIndex);
                people_actions[people_mode * actionFields] = 12;
                people_actions[people_mode * actionFields + 1] = 0;
                applyActionState(people_mode);
                break;
            default:
                break;
        }
    }

    /**
     * Lines the player up with the menu's target each frame: 18 pixels to the right in frame 7,
     * with a seated target shown in frame 10 and a standing one in frame 0.
     */
    private static final void syncTargetState() {
        if (people[selectedPeopleIndex * personFields + 4] == personSitY) {
            people[selectedPeopleIndex * personFields + 9] = 10;
            if (people[people_mode * personFields + 4] == floorY) {
                people[people_mode * personFields + 3] = people[selectedPeopleIndex * personFields + 3] + 18;
                people[people_mode * personFields + 9] = 7;
            }
        }
        if (people[selectedPeopleIndex * personFields + 4] == floorY) {
            people[people_mode * personFields + 3] = people[selectedPeopleIndex * personFields + 3] + 18;
            people[selectedPeopleIndex * personFields + 9] = 0;
            people[people_mode * personFields + 9] = 7;
        }
    }

    /**
     * Draws the two pair bars as 5x40 frames at x 5 and 166; each fill is twice its level (0..20),
     * growing up from y 80, and a full bar switches colour.
     */
    private static final void paintPairBars(Graphics g) {
        g.setClip(0, 16, 176, 80);
        if (sprite_states[0] == 20) {
            g.setColor(16777215);
        } else {
            g.setColor(16512056);
        }
        g.drawRect(5, 39, 5, 40);
        g.fillRect(5, 80 - sprite_states[0] * 2, 5, sprite_states[0] * 2);
        if (sprite_states[2] == 20) {
            g.setColor(16777215);
        } else {
            g.setColor(16512056);
        }
        g.drawRect(166, 39, 5, 40);
        g.fillRect(166, 80 - sprite_states[2] * 2, 5, sprite_states[2] * 2);
    }

    /**
     * Lists up to five pose entries around current_step (two before, two after, limited to
     * 0..history_last - 1) as numbered rows 14 pixels apart. Poses 0, 1, 2, 6, 12, 17 and 18 get
     * their own colour while seated, the same set the select key refuses to switch to.
     */
    private static final void paintPoseList(Graphics g) {
        if (pairActive && listFocused) {
            g.setClip(0, 16, 176, 128);
            if (current_step - 2 >= 0) {
                // The rows below are numbered from 1, so current_step - 2 shows as current_step -
                // 1.
                if (!standingPose && (history[current_step - 2] == 0 || history[current_step - 2] == 1
                        || history[current_step - 2] == 2 || history[current_step - 2] == 6 || history[current_step - 2] == 12
                        || history[current_step - 2] == 17 || history[current_step - 2] == 18)) {
                    g.setColor(15889524);
                } else {
                    g.setColor(7635954);
                }
                g.setClip(0, 16, 176, 128);
                g.fillRect(8, 51, font.lineWidth[hudTextIds[9]] + 18, font.blockHeight + 2);
                font.drawLine(hudTextIds[9], g, 10, 52, 20);
                font.advanceStep();
                font.drawNumber(g, current_step - 2 + 1);
            }
            if (current_step - 1 >= 0) {
                if (!standingPose && (history[current_step - 1] == 0 || history[current_step - 1] == 1
                        || history[current_step - 1] == 2 || history[current_step - 1] == 6 || history[current_step - 1] == 12
                        || history[current_step - 1] == 17 || history[current_step - 1] == 18)) {
                    g.setColor(15889524);
                } else {
                    g.setColor(7635954);
                }
                g.setClip(0, 16, 176, 128);
                g.fillRect(8, 65, font.lineWidth[hudTextIds[9]] + 18, font.blockHeight + 2);
                font.drawLine(hudTextIds[9], g, 10, 66, 20);
                font.advanceStep();
                font.drawNumber(g, current_step - 1 + 1);
            }
            if (!standingPose && (history[current_step] == 0 || history[current_step] == 1 || history[current_step] == 2
                    || history[current_step] == 6 || history[current_step] == 12 || history[current_step] == 17
                    || history[current_step] == 18)) {
                g.setColor(15889524);
            } else {
                g.setColor(11137652);
            }
            g.setClip(0, 16, 176, 128);
            g.fillRect(8, 79, font.lineWidth[hudTextIds[9]] + 18, font.blockHeight + 2);
            font.drawLine(hudTextIds[9], g, 10, 80, 20);
            font.advanceStep();
            font.drawNumber(g, current_step + 1);
            // Rows after the current one appear only when that history entry exists.
            if (current_step + 1 <= history_last - 1) {
                if (!standingPose && (history[current_step + 1] == 0 || history[current_step + 1] == 1
                        || history[current_step + 1] == 2 || history[current_step + 1] == 6 || history[current_step + 1] == 12
                        || history[current_step + 1] == 17 || history[current_step + 1] == 18)) {
                    g.setColor(15889524);
                } else {
                    g.setColor(7635954);
                }
                g.setClip(0, 16, 176, 128);
                g.fillRect(8, 93, font.lineWidth[hudTextIds[9]] + 18, font.blockHeight + 2);
                font.drawLine(hudTextIds[9], g, 10, 94, 20);
                font.advanceStep();
                font.drawNumber(g, current_step + 1 + 1);
            }
            if (current_step + 2 <= history_last - 1) {
                if (!standingPose && (history[current_step + 2] == 0 || history[current_step + 2] == 1
                        || history[current_step + 2] == 2 || history[current_step + 2] == 6 || history[current_step + 2] == 12
                        || history[current_step + 2] == 17 || history[current_step + 2] == 18)) {
                    g.setColor(15889524);
                } else {
                    g.setColor(7635954);
                }
                g.setClip(0, 16, 176, 128);
                g.fillRect(8, 107, font.lineWidth[hudTextIds[9]] + 18, font.blockHeight + 2);
                font.drawLine(hudTextIds[9], g, 10, 108, 20);
                font.advanceStep();
                font.drawNumber(g, current_step + 2 + 1);
            }
        }
    }

    /**
     * Draws the bottom text panel: a 3-second message taken from Layout.menuTable rows {first
     * line, line count}, or else four hint lines chosen by the mode. Layouts for 1 to 4 lines are
     * stacked with BOTTOM|HCENTER anchors (33).
     */
    private static final void paintBottomPanel(Graphics g) {
        int[] lines = {-1, -1, -1, -1};
        // Messages 1..3 show the lines of menuTable row 0 first and then their own; ids without a
        // case leave every line -1, so only the coloured panel shows.
        switch (messageId) {
            case 1:
            case 2:
            case 3:
                {
                    int count = 0;
                    // lines has four slots, so the two rows together must give at most four lines.
                    for (int i = 0; i < Layout.menuTable[0][1]; i++) {
                        lines[count] = messageTextIds[Layout.menuTable[0][0] + i];
                        count++;
                    }
                    for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                        lines[count] = messageTextIds[Layout.menuTable[messageId][0] + i];
                        count++;
                    }
                    break;
                }
            case 4:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 5:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 14:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 16:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 17:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 19:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 20:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 21:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 23:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 24:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            case 26:
                for (int i = 0; i < Layout.menuTable[messageId][1]; i++) {
                    lines[i] = messageTextIds[Layout.menuTable[messageId][0] + i];
                }
                break;
            default:
                break;
        }
        // The panel background colour marks whether a timed message is active.
        g.setClip(0, 160, 176, 60);
        g.setColor(1746241);
        g.fillRect(0, 160, 176, 60);
        if (timer_state) {
            g.setColor(16381790);
        } else {
            g.setColor(11202770);
        }
        g.fillRect(3, 163, 170, 54);
        // The expiry check runs before drawing, so the last frame of a message still shows it.
        if (timer_state) {
            if (System.currentTimeMillis() - delta_timer > 3000L) {
                delta_timer = 0L;
                timer_state = false;
            }
            // The line layout is picked by how many leading slots are filled: 1 line at y 199, 2
            // at 190 and 209, 3 at 180, 198 and 215, 4 at 178 to 216.
            if (lines[0] != -1 && lines[1] == -1 && lines[2] == -1 && lines[3] == -1) {
                font.drawLine(lines[0], g, 88, 199, 33);
                return;
            }
            if (lines[0] != -1 && lines[1] != -1 && lines[2] == -1 && lines[3] == -1) {
                font.drawLine(lines[0], g, 88, 190, 33);
                font.drawLine(lines[1], g, 88, 209, 33);
                return;
            }
            if (lines[0] != -1 && lines[1] != -1 && lines[2] != -1 && lines[3] == -1) {
                font.drawLine(lines[0], g, 88, 180, 33);
                font.drawLine(lines[1], g, 88, 198, 33);
                font.drawLine(lines[2], g, 88, 215, 33);
                return;
            }
            if (lines[0] != -1 && lines[1] != -1 && lines[2] != -1 && lines[3] != -1) {
                font.drawLine(lines[0], g, 88, 178, 33);
                font.drawLine(lines[1], g, 88, 190, 33);
                font.drawLine(lines[2], g, 88, 203, 33);
                font.drawLine(lines[3], g, 88, 216, 33);
                return;
            }
        } else {
            // Without a message the panel shows hints: one set in the inventory, one in pair mode
            // and one otherwise.
            if (menuChoice) {
                lines[0] = Screens.itemValues[Layout.groupIconsA[0]];
                lines[1] = Screens.itemValues[Layout.groupIconsA[1]];
                lines[2] = Screens.itemValues[Layout.groupIconsA[2]];
                lines[3] = Screens.itemValues[Layout.groupIconsA[3]];
            } else if (sceneId == 8) {
                lines[0] = Screens.itemValues[Layout.groupIconsC[0]];
                lines[1] = Screens.itemValues[Layout.groupIconsC[1]];
                lines[2] = Screens.itemValues[Layout.groupIconsC[2]];
                lines[3] = Screens.itemValues[Layout.groupIconsC[3]];
            } else {
                lines[0] = Screens.itemValues[Layout.groupIconsB[0]];
                lines[1] = Screens.itemValues[Layout.groupIconsB[1]];
                lines[2] = Screens.itemValues[Layout.groupIconsB[2]];
                lines[3] = Screens.itemValues[Layout.groupIconsB[3]];
            }
            font.drawLine(lines[0], g, 88, 178, 33);
            font.drawLine(lines[1], g, 88, 190, 33);
            font.drawLine(lines[2], g, 88, 203, 33);
            font.drawLine(lines[3], g, 88, 216, 33);
        }
    }

    /**
     * Deletes the saved game if it exists and marks it missing, so the menu no longer offers it.
     */
    private static final void deleteRecord() {
        try {
            if (ImageUtil.recordStoreExists("set")) {
                RecordStore.deleteRecordStore("set");
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        saveExists = false;
    }

    /**
     * Draws the target's relationship as a bar 4 pixels high under the status bar; a negative
     * value uses another colour and its magnitude, e.g. -90 draws 90 pixels.
     */
    private static final void paintRelationshipBar(Graphics g) {
        int sign = 1;
        if (relationshipShown) {
            g.setClip(43, 16, 91, 128);
            if (people[selectedPeopleIndex * personFields + 7] < 0) {
                g.setColor(16711680);
                sign = -1;
            } else {
                g.setColor(65280);
            }
            g.drawRect(43, QuestHud.statusBarHeight + 10, 90, 4);
            // The fill width is the raw value, and the clip keeps it within the 91-pixel frame.
            g.fillRect(43, QuestHud.statusBarHeight + 10, people[selectedPeopleIndex * personFields + 7] * sign, 4);
        }
    }

    /**
     * While open, the popup forces scene 7 every frame and draws two rows with the choiceIndex row
     * outlined.
     */
    private static final void paintPopup(Graphics g) {
        if (popupOpen) {
            // The scene is set during painting, so opening the popup takes effect on the next
            // paint.
            sceneId = 7;
            g.setClip(0, 16, 176, 128);
            g.setColor(-1);
            g.fillRect(58, 64, 60, 32);
            g.setColor(16711680);
            g.drawRect(58, 66 + choiceIndex * 14 - 1, 60, 13);
            g.setColor(0);
            font.drawLine(hudTextIds[6], g, 88, 66, 17);
            font.drawLine(hudTextIds[7], g, 88, 80, 17);
        }
    }

    /**
     * Sizes and draws the person menu: 2 buttons, 3 above relationship 80, 4 above 90 for
     * non-first-tier people, 5 when such a person is also away from home, plus one extra for tier
     * people above 90. Example: person 2 at home with 95 gets 4 buttons.
     */
    private static final void paintPeopleMenu(Graphics g, int personIndex) {
        boolean extraOption = false;
        if (peopleMenuOpen) {
            // Keeps the player lined up with the target every frame while the menu is open.
            syncTargetState();
            sceneId = 6;
            // Recomputed from scratch each frame, so relationship changes update the menu at once.
            buttonCount = 2;
            if (people[personIndex * personFields + 7] > 80) {
                buttonCount = 3;
            }
            if (people[personIndex * personFields + 7] > 90 && !isFirstTier(personIndex)) {
                buttonCount = 4;
            }
            if (people[personIndex * personFields + 7] > 90 && !isFirstTier(personIndex)
                    && people[personIndex * personFields + 1] != people[personIndex * personFields + 2]) {
                buttonCount = 5;
            }
            // The extra button is always last and uses label hudTextIds[5]; runPeopleMenuOption
            // maps it to option 5.
            if (people[personIndex * personFields + 7] > 90 && (isFirstTier(personIndex) || isSecondTier(personIndex))) {
                extraOption = true;
                buttonCount++;
            }
            // Centres the list on y 80: each button adds 6 pixels of lift, e.g. 4 buttons start at
            // y 56 with a box 60 pixels tall.
            int top = 80 - buttonCount * 6;
            g.setClip(0, 16, 176, 128);
            g.setColor(-1);
            g.fillRect(88 - (menuWidth >> 1), top - 2, menuWidth, buttonCount * 14 + 4);
            g.setColor(16711680);
            g.drawRect(88 - (menuWidth >> 1), top + menu_state * 14 - 1, menuWidth, 13);
            g.setColor(0);
            for (int i = 0; i < buttonCount; i++) {
                if (extraOption && i == buttonCount - 1) {
                    font.drawLine(hudTextIds[5], g, 88, top + i * 14, 17);
                } else {
                    font.drawLine(hudTextIds[i], g, 88, top + i * 14, 17);
                }
            }
        }
    }

    /**
     * True for persons 3, 4, 5, 8, 11, 13, 14, 16 and 20 while their tier stat is above 1.
     */
    private static final boolean isFirstTier(int personIndex) {
        boolean result = false;
        if (people_st[personIndex * statCount + 6] > 1 && (personIndex == 3 || personIndex == 4 || personIndex == 5
                || personIndex == 8 || personIndex == 11 || personIndex == 13 || personIndex == 14
                || personIndex == 16 || personIndex == 20)) {
            result = true;
        }
        return result;
    }

    /**
     * True for persons 1, 7, 9, 10, 15, 18 and 19 while their tier stat is exactly 2.
     */
    private static final boolean isSecondTier(int personIndex) {
        boolean result = false;
        if (people_st[personIndex * statCount + 6] == 2 && (personIndex == 1 || personIndex == 7 || personIndex == 15
                || personIndex == 19 || personIndex == 9 || personIndex == 10 || personIndex == 18)) {
            result = true;
        }
        return result;
    }

    /**
     * Moves the cabin one floor per 400 ms while motion is 1 (up) or 2 (down), and in state 3
     * hands over to updateElevatorStop.
     */
    private static final void updateElevator() {
        switch (elevatorMotion) {
            case 0:
                return;
            case 1:
                // elevatorMovedAt must be more than 400 ms in the past, so the cabin passes
                // uncalled floors at that rate.
                if (elevatorMovedAt < System.currentTimeMillis() - 400L) {
                    elevatorFloor++;
                    reachFloor();
                    return;
                }
                break;
            case 2:
                if (elevatorMovedAt < System.currentTimeMillis() - 400L) {
                    elevatorFloor--;
                    reachFloor();
                    return;
                }
                break;
            case 3:
                updateElevatorStop();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the floor timer, and stops the cabin when this floor has a pending call.
     */
    private static final void reachFloor() {
        elevatorMovedAt = System.currentTimeMillis();
        if (elevatorCalls[elevatorFloor] != 0L) {
            elevatorMotion = 3;
        }
    }

    /**
     * At a floor: opens the doors for a pending call, clears the call once the doors are mostly
     * open, and when the doors are shut again heads for the earliest pending call.
     */
    private static final void updateElevatorStop() {
        // Opening starts only from fully closed doors, so a call here does not restart doors that
        // are already moving.
        if (elevatorCalls[elevatorFloor] != 0L && doorOpening <= 0) {
            doorsOpening = true;
        }
        // The call is cleared once the doors are more than 30 of 35 open, so riders waiting for
        // more than 25 are served first.
        if (doorOpening > 30) {
            elevatorCalls[elevatorFloor] = 0L;
        }
        // Dispatch waits until the doors have closed completely.
        if (!doorsOpening && doorOpening <= 0) {
            int direction = 3;
            long earliest = 0L;
            // Earliest-first: the smallest non-zero time wins. Example: at floor 2 with calls at
            // floor 4 (t = 1000) and floor 0 (t = 900), the cabin goes down. With no calls,
            // direction stays 3 and the cabin keeps checking.
            for (int i = 0; i < elevatorCalls.length; i++) {
                if (elevatorCalls[i] > 0L) {
                    if (earliest > 0L) {
                        if (elevatorCalls[i] < earliest) {
                            direction = i > elevatorFloor ? 1 : 2;
                            earliest = elevatorCalls[i];
                        }
                    } else {
                        direction = i > elevatorFloor ? 1 : 2;
                        earliest = elevatorCalls[i];
                    }
                }
            }
            // Any direction, 3 included, restarts the move timer.
            elevatorMotion = (byte) direction;
            if (elevatorMotion != 0) {
                elevatorMovedAt = System.currentTimeMillis();
                return;
            }
            elevatorMovedAt = 0L;
        }
    }

    /**
     * Moves the doors 3 pixels per tick toward open or closed, clamped to 0..35; full opening
     * flips the flag, so the doors close again after about 12 ticks each way.
     */
    private static final void updateDoors() {
        if (doorsOpening) {
            doorOpening += 3;
        } else {
            doorOpening -= 3;
        }
        // Reaching the top starts closing at once; updateElevatorStop reopens the doors only for a
        // new call at this floor.
        if (doorOpening >= 35) {
            doorOpening = 35;
            doorsOpening = false;
        }
        if (doorOpening <= 0) {
            doorOpening = 0;
        }
    }

    /**
     * Shared toggle: scenes 0 and 4 open the inventory (scene 5), scene 5 closes it, and in pair
     * mode it hides the partner's topmost visible layer.
     */
    private static final void cycleMode() {
        switch (sceneId) {
            case 0:
            case 4:
                sceneId = 5;
                menuChoice = true;
                return;
            case 5:
                sceneId = 0;
                menuChoice = false;
                return;
            // Searches down from layer 8 and stops at layer 1, so the base layer 0 is never
            // hidden.
            case 8:
                for (int i = layerCount - 1; i > 0; i--) {
                    if (layerVisible[selectedPeopleIndex * layerCount + i] && layerSprites[selectedPeopleIndex * layerCount + i] != -1) {
                        layerVisible[selectedPeopleIndex * layerCount + i] = false;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key handling for the in-game screen; other screens except the menu ignore keys. While paused
     * only the pause key works. Most keys only set commands or indices that the next tick or paint
     * acts on.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == 3) {
            if (!paused) {
                switch (keyCode) {
                    // Right soft key: pages the summary in scene 14, otherwise toggles pause and
                    // drops held input like hideNotify.
                    case -7:
                        if (sceneId == 14) {
                            Screens.pageIndex++;
                            if (Screens.pageIndex == Screens.pageTotal) {
                                Screens.pageIndex = 0;
                            }
                        } else {
                            paused = !paused;
                            if (sceneId == 0 && (pendingCommand == 1 || pendingCommand == 2)) {
                                pendingCommand = 0;
                            }
                            if (sceneId == 8) {
                                enter_pressed = false;
                            }
                        }
                        SoundPlayer.stopCurrent();
                        break;
                    // Left soft key returns to the menu, saving the game unless it is over (scene
                    // 12) or finished (scene 14), in which case the save is deleted.
                    case -6:
                        screenState = 1;
                        // A held walk is cancelled before saving so the saved command is not a
                        // walk.
                        if (sceneId != 12 && sceneId != 14) {
                            if (sceneId == 0 && (pendingCommand == 1 || pendingCommand == 2)) {
                                pendingCommand = 0;
                            }
                            saveGame();
                            Screens.selectedIndex = 0;
                            saveExists = ImageUtil.recordStoreExists("set");
                            break;
                        }
                        deleteRecord();
                        break;
                    // Select: its meaning depends on the scene (act, pick a floor, pick an item,
                    // run a menu option, resolve the popup, change pose or hold).
                    case -5:
                    case KEY_NUM5:
                        switch (sceneId) {
                            case 0:
                            case 1:
                                handleSelect();
                                break;
                            case 3:
                                // Choosing a floor overwrites its call time with now; if the cabin
                                // is already there, reachFloor restarts its timer.
                                if (menu_index < 6) {
                                    elevatorCalls[menu_index] = System.currentTimeMillis();
                                    if (elevatorFloor == menu_index) {
                                        reachFloor();
                                    }
                                }
                                if (menu_index == 6 && people_st[10 * statCount + 6] < 2) {
                                    elevatorHeld = true;
                                }
                                if (menu_index == 7 && people_st[10 * statCount + 6] < 2) {
                                    elevatorHeld = false;
                                }
                                // Forcing state 3 makes the cabin replan from its current floor on
                                // the next tick.
                                elevatorMotion = 3;
                                menu_index = 0;
                                refresh = true;
                                sceneId = 0;
                                break;
                            // Closes the inventory with the highlighted item chosen; item 2 opens
                            // its text panel in scene 9 instead, marked new when its text id is 0.
                            case 5:
                                sceneId = 0;
                                selectedItem = QuestHud.itemIds[QuestHud.selectedIndex];
                                if (selectedItem == 2) {
                                    itemInfoShown = true;
                                    sceneId = 9;
                                    if (QuestHud.itemTextIds[QuestHud.selectedIndex] == 0) {
                                        itemIsNew = true;
                                    } else {
                                        itemIsNew = false;
                                    }
                                }
                                menuChoice = false;
                                break;
                            // Runs the highlighted person-menu option and closes the menu.
                            case 6:
                                chosenOption = menu_state;
                                runPeopleMenuOption(selectedPeopleIndex, chosenOption);
                                sceneId = 0;
                                peopleMenuOpen = false;
                                break;
                            // Row 0 runs the touched object's action, row 1 opens the person menu
                            // for the nearby person.
                            case 7:
                                sceneId = 0;
                                if (choiceIndex == 0) {
                                    runObjectAction(findTouchedObject());
                                } else if (choiceIndex == 1) {
                                    peopleMenuOpen = true;
                                    menu_state = 0;
                                    selectedPeopleIndex = findNearbyPerson();
                                }
                                popupOpen = false;
                                choiceIndex = 0;
                                break;
                            // In pair mode select either switches to the highlighted pose or, on
                            // the current one, starts holding.
                            case 8:
                                // Seated pairs cannot switch to poses 0, 1, 2, 6, 12, 17 or 18;
                                // standing pairs can switch to any.
                                if (current_step != step_repeats) {
                                    if (!standingPose && history[current_step] != 0 && history[current_step] != 1
                                            && history[current_step] != 6 && history[current_step] != 2
                                            && history[current_step] != 12 && history[current_step] != 17
                                            && history[current_step] != 18) {
                                        step_repeats = current_step;
                                        listFocused = false;
                                        break;
                                    }
                                    if (standingPose) {
                                        step_repeats = current_step;
                                        listFocused = false;
                                        break;
                                    }
                                    listFocused = false;
                                    break;
                                }
                                // Holding lasts until the key is released; keyReleased clears
                                // enter_pressed in scene 8.
                                enter_pressed = true;
                                listFocused = false;
                                break;
                            case 9:
                                if (itemInfoShown) {
                                    itemInfoShown = false;
                                    sceneId = 5;
                                    menuChoice = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Right and left start walking in scene 0 only; updateActionState applies the
                    // command on the next tick.
                    case -4:
                    case KEY_NUM6:
                        switch (sceneId) {
                            case 0:
                                pendingCommand = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        switch (sceneId) {
                            case 0:
                                pendingCommand = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Down moves the highlight in the elevator menu (wrapping 0..5), the
                    // inventory, the person menu and the popup.
                    case -2:
                    case KEY_NUM8:
                        switch (sceneId) {
                            case 3:
                                menu_index++;
                                if (menu_index > 5) {
                                    menu_index = 0;
                                }
                                break;
                            case 5:
                                if (QuestHud.selectedIndex < QuestHud.itemIds.length - 1) {
                                    QuestHud.selectedIndex++;
                                }
                                break;
                            case 6:
                                if (menu_state < buttonCount - 1 && peopleMenuMode == 0) {
                                    menu_state++;
                                }
                                if (menu_state < 1 && peopleMenuMode == 1) {
                                    menu_state++;
                                }
                                break;
                            case 7:
                                if (choiceIndex < 1) {
                                    choiceIndex++;
                                }
                                break;
                            // The first down press in pair mode only gives the pose list focus;
                            // later presses move within the history.
                            case 8:
                                if (!listFocused) {
                                    listFocused = true;
                                    break;
                                }
                                if (current_step < history_last - 1) {
                                    current_step++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        switch (sceneId) {
                            case 3:
                                menu_index--;
                                if (menu_index < 0) {
                                    menu_index = 5;
                                }
                                break;
                            case 5:
                                if (QuestHud.selectedIndex > 0) {
                                    QuestHud.selectedIndex--;
                                }
                                break;
                            case 6:
                                if (menu_state > 0) {
                                    menu_state--;
                                }
                                break;
                            case 7:
                                if (choiceIndex > 0) {
                                    choiceIndex--;
                                }
                                break;
                            case 8:
                                if (!listFocused) {
                                    listFocused = true;
                                    break;
                                }
                                if (current_step > 0) {
                                    current_step--;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Key 0 ends the pair with the success flag, then restores layers in scene 13
                    // unless endPair opened the summary.
                    case KEY_NUM0:
                        switch (sceneId) {
                            case 8:
                                endPair(sprite_states[5]);
                                if (sceneId != 14) {
                                    sceneId = 13;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Key 7 hides the player's topmost visible layer, searching from layer 8 down
                    // to 1.
                    case KEY_NUM7:
                        switch (sceneId) {
                            case 8:
                                {
                                    int layer = layerCount - 1;
                                    while (true) {
                                        if (layer <= 0) {
                                            break;
                                        }
                                        if (layerVisible[people_mode * layerCount + layer] && layerSprites[people_mode * layerCount + layer] != -1) {
                                            layerVisible[people_mode * layerCount + layer] = false;
                                            break;
                                        }
                                        layer--;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    // Key 9 selects item 14 and calls cycleMode, which in scene 5 closes the
                    // inventory and in pair mode hides a partner layer; givePresent reads item 14
                    // as cancel.
                    case KEY_NUM9:
                        selectedItem = 14;
                        cycleMode();
                        break;
                    default:
                        break;
                }
                return;
            }
            // While paused the pause key is the only one handled, resuming play with the same
            // input reset as pausing.
            if (keyCode == -7) {
                paused = !paused;
                if (sceneId == 0 && (pendingCommand == 1 || pendingCommand == 2)) {
                    pendingCommand = 0;
                }
                if (sceneId == 8) {
                    enter_pressed = false;
                    return;
                }
            }
        } else if (screenState == 1) {
            Screens.handleKey(keyCode);
        }
    }

    /**
     * Releases end holds: select always clears the command to 3 and ends holding in pair mode,
     * left and right stop walking in scene 0, and up and down end holding in pair mode.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -5:
            case KEY_NUM5:
                switch (sceneId) {
                    case 8:
                        enter_pressed = false;
                        break;
                    default:
                        break;
                }
                // Any select release resets the command, whatever the scene.
                pendingCommand = 3;
                break;
            case -4:
            case KEY_NUM6:
                switch (sceneId) {
                    case 0:
                        pendingCommand = 0;
                        break;
                    default:
                        break;
                }
                return;
            case -3:
            case KEY_NUM4:
                switch (sceneId) {
                    case 0:
                        pendingCommand = 0;
                        break;
                    default:
                        break;
                }
                return;
            case -2:
            case KEY_NUM8:
                switch (sceneId) {
                    case 8:
                        enter_pressed = false;
                        break;
                    default:
                        break;
                }
                return;
            case -1:
            case KEY_NUM2:
                switch (sceneId) {
                    case 8:
                        enter_pressed = false;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Repeats are ignored; held walking is driven by the press and release pair.
     */
    public final void keyRepeated(int keyCode) {
    }

    // src entries with more than 4 values are drawn as left part, repeated middle part and right part
    public static final void drawSprite(Graphics g, Image image, int[] src, int x, int y, int anchor) {
        // A missing image (failed load) is skipped quietly.
        if (image == null) {
            return;
        }
        // Seven-value entries are drawn as a left cap, src[6] copies of the middle and a right
        // cap, each as a plain four-value draw placed left to right from the anchored left edge.
        if (src.length > 4) {
            // The anchor offset uses the drawn width, src[2] + src[5] * (src[6] - 1), because the
            // stored width already includes one middle copy; e.g. {345, 83, 25, 8, 7, 11, 5} draws
            // 69 pixels.
            int left = x + ImageUtil.mirrorOffsetX(src[2] + src[5] * (src[6] - 1), anchor);
            int top = y + ImageUtil.mirrorOffsetY(src[3], anchor);
            int[] part = {src[0], src[1], src[4], src[3]};
            drawSprite(g, image, part, left, top, 0);
            // The middle copies read from just past the left cap and are placed end to end.
            int partX = left + src[4];
            part[0] = src[0] + src[4];
            part[2] = src[5];
            for (int i = 0; i < src[6]; i++) {
                drawSprite(g, image, part, partX, top, 0);
                partX += src[5];
            }
            // The right cap starts after the cap and one middle copy in the sheet and is src[2] -
            // (cap + middle) wide, e.g. 25 - 18 = 7.
            part[0] = src[0] + src[4] + src[5];
            part[2] = src[2] - (src[4] + src[5]);
            drawSprite(g, image, part, partX, top, 0);
            return;
        }
        // Resets the clip to the whole screen, which replaces any clip the caller set, before
        // limiting it to the destination rectangle.
        g.setClip(0, 0, 176, 220);
        int left = x + ImageUtil.mirrorOffsetX(src[2], anchor);
        int top = y + ImageUtil.mirrorOffsetY(src[3], anchor);
        // Shifting the sheet by the source position and clipping to the destination rectangle
        // shows only that sprite.
        g.clipRect(left, top, src[2], src[3]);
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawImage(image, left - src[0], top - src[1], 0);
        }
    }

    // draws only the lowest visibleHeight rows of the sprite
    public static final void drawClippedSprite(Graphics g, Image image, int[] src, int x, int y, int visibleHeight, int anchor) {
        // Copies src into part before changing it, so the shared src_list entry is not modified.
        int[] part;
        (part = new int[4])[0] = src[0];
        part[1] = src[1];
        part[2] = src[2];
        part[3] = src[3];
        if (image == null) {
            return;
        }
        // Moves the source window and the draw position down by the hidden rows, e.g. height 38
        // with 10 visible starts 28 rows lower in both.
        part[1] += part[3] - visibleHeight;
        int shiftedY = y + (part[3] - visibleHeight);
        part[3] = visibleHeight;
        g.setClip(0, 0, 176, 220);
        int left = x + ImageUtil.mirrorOffsetX(part[2], anchor);
        int top = shiftedY + ImageUtil.mirrorOffsetY(part[3], anchor);
        g.clipRect(left, top, part[2], part[3]);
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawImage(image, left - part[0], top - part[1], 0);
        }
    }

    /**
     * Loads the sheets used by the menu, map objects, HUD and inventory, plus seven numbered
     * images.
     */
    private static void loadImages() {
        Screens.backgroundSheet = ImageUtil.loadImage("/menu.png");
        objectsImage = ImageUtil.loadImage("/Objects.png");
        objectsPaletteImage = ImageUtil.loadImage("/ObjectsP.png");
        QuestHud.statusIcons = ImageUtil.loadImage("/panel.png");
        QuestHud.itemsImage = ImageUtil.loadImage("/Bag.png");
        for (int i = 0; i < 7; i++) {
            loadedImages[i] = ImageUtil.loadImage("/girl_" + i + ".png");
        }
    }

    /**
     * Replaces the single saved record: deletes the store, rebuilds it and writes every array
     * (each preceded by its length) and then the scalar state, in an order loadGame reads back
     * exactly. Errors are printed and the save is left incomplete.
     */
    public static final void saveGame() {
        System.out.println("SAVING");
        try {
            try {
                // Deleting first keeps the store at exactly one record, which loadGame reads as
                // record id 1.
                if (ImageUtil.recordStoreExists("set")) {
                    RecordStore.deleteRecordStore("set");
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // Only the buffer's starting capacity; ByteArrayOutputStream grows as needed.
            int size = (personFields + statCount + actionFields + layerCount) * 2 * player_num
                    + QuestHud.itemIds.length + QuestHud.itemTextIds.length + QuestHud.questThings.length + 100;
            RecordStore store = RecordStore.openRecordStore("set", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(size);
            DataOutputStream out = new DataOutputStream(stream);
            // Each array is prefixed with its length so the loader knows how many values follow.
            out.writeInt(people.length);
            for (int i = 0; i < people.length; i++) {
                out.writeInt(people[i]);
            }
            out.writeInt(people_actions.length);
            for (int i = 0; i < people_actions.length; i++) {
                out.writeInt(people_actions[i]);
            }
            out.writeInt(people_st.length);
            for (int i = 0; i < people_st.length; i++) {
                out.writeInt(people_st[i]);
            }
            out.writeInt(layerSprites.length);
            for (int i = 0; i < layerSprites.length; i++) {
                out.writeByte(layerSprites[i]);
            }
            out.writeInt(layerVisible.length);
            for (int i = 0; i < layerVisible.length; i++) {
                out.writeBoolean(layerVisible[i]);
            }
            out.writeInt(QuestHud.itemIds.length);
            for (int i = 0; i < QuestHud.itemIds.length; i++) {
                out.writeByte(QuestHud.itemIds[i]);
            }
            out.writeInt(QuestHud.itemTextIds.length);
            for (int i = 0; i < QuestHud.itemTextIds.length; i++) {
                out.writeByte(QuestHud.itemTextIds[i]);
            }
            out.writeInt(QuestHud.questThings.length);
            for (int i = 0; i < QuestHud.questThings.length; i++) {
                out.writeByte(QuestHud.questThings[i]);
            }
            out.writeInt(history.length);
            for (int i = 0; i < history.length; i++) {
                out.writeByte(history[i]);
            }
            out.writeByte(history_last);
            out.writeInt(energy);
            out.writeByte(selectedPeopleIndex);
            out.writeByte(sceneId);
            out.writeByte(scoreA);
            out.writeByte(scoreB);
            out.writeByte(scoreC);
            out.writeByte(scoreD);
            out.writeBoolean(pairActive);
            out.writeBoolean(standingPose);
            out.writeBoolean(listFocused);
            out.writeBoolean(timer_state);
            out.writeLong(delta_timer);
            out.writeBoolean(facingRight);
            out.writeByte(drawPlayer);
            out.writeBoolean(cameraCentered);
            out.writeBoolean(resting);
            out.writeByte(tickCounter);
            out.writeBoolean(menuChoice);
            out.writeByte(QuestHud.selectedIndex);
            out.writeByte(selectedItem);
            out.writeBoolean(itemInfoShown);
            out.writeBoolean(itemIsNew);
            out.writeBoolean(peopleMenuOpen);
            out.writeByte(menu_state);
            out.writeBoolean(popupOpen);
            out.writeByte(choiceIndex);
            // The whole state goes into one record; the store is closed only when no exception
            // occurred.
            store.addRecord(stream.toByteArray(), 0, stream.size());
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("SAVING END");
    }

    /**
     * Reads the single saved record in the order saveGame writes it. People arrays are filled in
     * place, so they must already have the saved length (generatePeople allocates them);
     * inventory, quest and history arrays are reallocated to the saved counts.
     */
    private static final void loadGame() {
        System.out.println("Load start");
        RecordStore store = null;
        try {
            if (ImageUtil.recordStoreExists("set")) {
                store = RecordStore.openRecordStore("set", false);
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(stream);
                // The loops trust the stored counts, which must match the arrays generatePeople
                // allocated.
                int peopleCount = in.readInt();
                for (int i = 0; i < peopleCount; i++) {
                    people[i] = in.readInt();
                }
                int actionCount = in.readInt();
                for (int i = 0; i < actionCount; i++) {
                    people_actions[i] = in.readInt();
                }
                int statsCount = in.readInt();
                for (int i = 0; i < statsCount; i++) {
                    people_st[i] = in.readInt();
                }
                int spriteCount = in.readInt();
                for (int i = 0; i < spriteCount; i++) {
                    layerSprites[i] = in.readByte();
                }
                int visibleCount = in.readInt();
                for (int i = 0; i < visibleCount; i++) {
                    layerVisible[i] = in.readBoolean();
                }
                // Inventory arrays take the saved lengths, since items come and go during play.
                int kindCount = in.readInt();
                QuestHud.itemIds = new byte[kindCount];
                for (int i = 0; i < kindCount; i++) {
                    QuestHud.itemIds[i] = in.readByte();
                }
                int valueCount = in.readInt();
                QuestHud.itemTextIds = new byte[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    QuestHud.itemTextIds[i] = in.readByte();
                }
                int thingCount = in.readInt();
                QuestHud.questThings = new byte[thingCount];
                for (int i = 0; i < thingCount; i++) {
                    QuestHud.questThings[i] = in.readByte();
                }
                int historyCount = in.readInt();
                history = new byte[historyCount];
                for (int i = 0; i < historyCount; i++) {
                    history[i] = in.readByte();
                }
                // Scalars follow in exactly the order saveGame writes them; changing one side
                // requires the same change on the other.
                history_last = in.readByte();
                energy = in.readInt();
                selectedPeopleIndex = in.readByte();
                sceneId = in.readByte();
                scoreA = in.readByte();
                scoreB = in.readByte();
                scoreC = in.readByte();
                scoreD = in.readByte();
                pairActive = in.readBoolean();
                standingPose = in.readBoolean();
                listFocused = in.readBoolean();
                timer_state = in.readBoolean();
                delta_timer = in.readLong();
                facingRight = in.readBoolean();
                drawPlayer = in.readByte();
                cameraCentered = in.readBoolean();
                resting = in.readBoolean();
                tickCounter = in.readByte();
                menuChoice = in.readBoolean();
                QuestHud.selectedIndex = in.readByte();
                selectedItem = in.readByte();
                itemInfoShown = in.readBoolean();
                itemIsNew = in.readBoolean();
                peopleMenuOpen = in.readBoolean();
                menu_state = in.readByte();
                popupOpen = in.readBoolean();
                choiceIndex = in.readByte();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException closeError) {
            }
            e.printStackTrace();
        }
        System.out.println("Loaded");
    }
}
