/*
 * MIDlet entry point: the constructor stores the instance and its Display, startApp shows the game
 * canvas, and pause and destroy only report the new state back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {

    public static Midlet instance = null;
    private static Display display = null;

    public Midlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        try {
            // Any failure is printed and swallowed, so startApp never throws.
            display.setCurrent(GameCanvas.getInstance());

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
