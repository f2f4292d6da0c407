/*
 * Entry point of the MIDlet: the constructor stores itself in instance and fetches its Display,
 * and startApp shows a new MainCanvas only when no screen is current yet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {

    public static RPGMIDlet instance;
    private static Display display;

    public RPGMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        if (display.getCurrent() == null) {
            display.setCurrent(new MainCanvas());
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean flag) {
        notifyDestroyed();
    }
}
