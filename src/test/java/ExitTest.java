/*
 * Starts the game and moves the main-menu cursor four steps down, from entry 1 to entry 5.
 * Selecting that entry destroys the MIDlet, which the emulator shows by returning no MIDlet
 * context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        Emulator.start();
        assertNotNull(MIDletBridge.getMIDletContext(Midlet.instance));
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(5, Screens.selectedIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Midlet.instance) == null);
        assertNull(MIDletBridge.getMIDletContext(Midlet.instance));
    }
}
