/**
 * Layout
 *
 * Defines the static menu structure, reward configuration, and UI layout
 * constants for the game.
 */
public final class Layout {

    public static byte maxItems = 99;                           // number of text IDs in the text list screen
    public static byte baseCount = 7;
    /**
     * Screens.paintHelp uses the first two values as they are and the last four minus 2, so the
     * centred rows are 0, 1, 7, 13, 20 and 26.
     */
    public static byte[] selectionOffsets = {0, 1, 9, 15, 22, 28};                  // rows drawn centred in the text list screen
    /**
     * In itemPool, slots 0–5 are base and slot 6 is the separator. Then come A at 7–9, B at 10–14,
     * C at 15–19, D at 20–27, the closing group at 28–30, and the low-score block at 31–35. These
     * sizes sum to 36, so resizing one group shifts every later one.
     */
    public static byte chosenCapacity = 36;                          // capacity of the source item pool
    public static byte baseSlots = 6;                           // always-present slots in chosenItems
    public static byte separatorIndex = 6;                           // itemPool slot appended after each score
    public static byte firstGroupSize = 3;                           // items when GameCanvas.scoreA > 2
    public static byte secondGroupSize = 5;                           // items when GameCanvas.scoreB > 2
    public static byte thirdGroupSize = 5;                           // items when GameCanvas.scoreC > 2
    public static byte fourthGroupSize = 8;                           // items when GameCanvas.scoreD > 5
    public static byte fallbackGroupSize = 3;                           // closing items used when any score is high
    public static byte fallbackCount = 5;                           // closing items used when all scores are low
    public static byte[] blankPair = {0, 1};                      // summary rows drawn centred

    public static byte noteText = 17;
    public static byte firstNoteLines = 4;
    public static byte secondNoteLines = 5;

    public static byte itemTextCount = 27;
    public static byte messageCount = 29;
    /**
     * The last row, {28, 1}, ends at 29, which equals messageCount.
     */
    public static byte[][] menuTable = {
        {0, 1},
        {1, 1},
        {2, 1},
        {3, 1},
        {4, 1},
        {5, 2},
        new byte[0],
        {7, 1},
        {8, 1},
        {9, 1},
        {10, 1},
        {11, 1},
        {12, 2},
        {14, 1},
        {15, 2},
        new byte[0],
        {17, 1},
        {18, 2},
        new byte[0],
        {20, 1},
        {21, 1},
        {22, 2},
        new byte[0],
        {24, 1},
        {25, 3},
        new byte[0],
        {28, 1}
    };

    static {
        // This runs when Layout is first used; Screens triggers it while initialising its own
        // statics from these fields.
        GameCanvas.menuWidth = 60;
    }
    public static byte[] groupIconsA = {4, 5, 6, 21};
    public static byte[] groupIconsB = {22, 23, 24, 25};
    public static byte[] groupIconsC = {15, 17, 19, 18};
}
