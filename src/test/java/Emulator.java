import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game in MicroEmulator with no screen, once per JVM, and plays it
 * by sending keys through the emulator's display, the way the device does.
 */
public final class Emulator {

    /**
     * These are the codes the device gives the canvas. The joypad and soft keys are negative, and
     * the digit keys are their ASCII codes ('0' is 48, '7' is 55, '9' is 57).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57;

    /**
     * Headless.main starts the emulator, and it may only run once per JVM. The ready flag means
     * the main menu was reached once, so later start() calls return without waiting.
     */
    private static boolean launched;
    private static boolean ready;

    private Emulator() {
    }

    public static synchronized void launch() {
        if (!launched) {
            launched = true;
            // The system class loader loads the MIDlet, so the GameCanvas statics the tests read
            // and write are the game's own.
            Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
        }
    }

    // starts the MIDlet and waits for the main menu
    public static void start() {
        launch();
        if (!ready) {
            await("main menu", () -> GameCanvas.screenState == 1 && Screens.selectedIndex == 1, 20000);
            ready = true;
        }
    }

    /**
     * Polls every 10 ms. The condition is checked before the deadline, so one that already holds
     * returns at once. A timeout throws AssertionError, so it fails the test like an assert.
     */
    public static void await(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void await(String what, BooleanSupplier condition) {
        await(what, condition, 10000);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
    }

    public static void press(int... keys) {
        for (int key : keys) {
            DisplayAccess display = display();
            display.keyPressed(key);
            // Tests assert game state as soon as press returns, so both pauses must outlast the
            // game's handling of the key.
            sleep(60);
            display.keyReleased(key);
            sleep(120);
        }
    }

    // holds a key down until the condition holds
    public static void holdUntil(int key, String what, BooleanSupplier condition) {
        DisplayAccess display = display();
        display.keyPressed(key);
        try {
            await(what, condition);
        } finally {
            // Released in finally, so a timeout doesn't leave the key held into the next test.
            display.keyReleased(key);
            sleep(150);
        }
    }

    // the RGB colour at (x, y) of the screen as the emulator last painted it, after a few more frames
    private static int pixel(int x, int y) {
        // Waits so frames painted after the last change reach the display image. The mask drops
        // the alpha byte.
        sleep(200);
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // whether the screen shows about this colour at (x, y): the display keeps fewer bits of each colour
    public static boolean shows(int x, int y, int rgb) {
        return near(pixel(x, y), rgb);
    }

    // whether the colour shows anywhere from x0 to x1 on row y
    public static boolean rowShows(int y, int x0, int x1, int rgb) {
        sleep(200);
        // x1 is exclusive. With x1 == x0 the row is empty and the method returns false.
        int[] row = new int[x1 - x0];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(row, 0, row.length, x0, y, row.length, 1);
        for (int colour : row) {
            if (near(colour, rgb)) {
                return true;
            }
        }
        return false;
    }

    private static boolean near(int colour, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three channels may differ by at most 8. For example, 0xF8F458 matches
            // 0xF9F55E, with differences of 1, 1 and 6.
            if (Math.abs((colour >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    public static void assertShows(int x, int y, int rgb) {
        if (!shows(x, y, rgb)) {
            // Reads the pixel a second time, 200 ms later, so the colour reported may not be the
            // one that failed.
            throw new AssertionError("expected " + Integer.toHexString(rgb) + " at " + x + "," + y + " but the screen shows "
                    + Integer.toHexString(pixel(x, y)));
        }
    }

    public static int person(int index, int field) {
        // People are packed personFields ints each. Field 2 is the map and field 3 the x.
        return GameCanvas.people[index * GameCanvas.personFields + field];
    }

    public static void setPerson(int index, int field, int value) {
        GameCanvas.people[index * GameCanvas.personFields + field] = value;
    }

    public static int need(int index, int stat) {
        return GameCanvas.people_st[index * GameCanvas.statCount + stat];
    }

    public static void setNeed(int index, int stat, int value) {
        GameCanvas.people_st[index * GameCanvas.statCount + stat] = value;
    }

    // from wherever the game is, goes back to the main menu and starts a new game
    public static void newGame() {
        start();
        // In the game (screenState 3), the left soft key is pressed only after unpausing. It saves
        // and returns to the menu.
        if (GameCanvas.screenState == 3) {
            if (GameCanvas.paused) {
                press(RIGHT_SOFT);
            }
            press(LEFT_SOFT);
        }
        // Backs out of a submenu first.
        if (Screens.screenState != 0) {
            press(LEFT_SOFT);
        }
        while (Screens.selectedIndex != 1) {
            press(Screens.selectedIndex < 1 ? DOWN : UP);
        }
        press(SELECT);
        await("a new game", () -> GameCanvas.screenState == 3 && GameCanvas.sceneId == 0);
    }

    // select at an object; if a person stands there too, the popup's first choice
    public static void selectObject() {
        press(SELECT);
        // Scene 7 is the popup shown when a person shares the spot with an object.
        if (GameCanvas.sceneId == 7) {
            press(SELECT);
        }
    }

    // saves with the left soft key and continues the saved game from the menu
    public static void saveAndContinue() {
        press(LEFT_SOFT);
        // With a save, the menu comes back on entry 0, which continues the game.
        if (GameCanvas.saveExists && Screens.selectedIndex == 0) {
            press(SELECT);
        }
        await("the saved game", () -> GameCanvas.screenState == 3);
    }

    public static void walkTo(int x) {
        // The direction is chosen once. The key is held until x is reached or passed, so the
        // player may end a step beyond it.
        int key = person(0, 3) < x ? RIGHT : LEFT;
        holdUntil(key, "the player at " + x, () -> key == RIGHT ? person(0, 3) >= x : person(0, 3) <= x);
    }

    // puts the player, paused, in another room; people standing in for a long walk
    public static void teleport(int map, int x) {
        // The game is paused around the writes, so the map, x and current_map change together
        // between frames.
        press(RIGHT_SOFT);
        setPerson(0, 2, map);
        setPerson(0, 3, x);
        GameCanvas.current_map = (byte) map;
        press(RIGHT_SOFT);
    }

    // puts a person, waiting, next to the player
    public static void bring(int index, int x) {
        press(RIGHT_SOFT);
        GameCanvas.people_actions[index * GameCanvas.actionFields] = 8;
        GameCanvas.people_actions[index * GameCanvas.actionFields + 1] = 0;
        // The person gets the player's map, so both are in one room.
        setPerson(index, 2, person(0, 2));
        setPerson(index, 3, x);
        setPerson(index, 5, 5);
        setPerson(index, 4, GameCanvas.floorY);
        setPerson(index, 6, 10000);
        press(RIGHT_SOFT);
    }
}
