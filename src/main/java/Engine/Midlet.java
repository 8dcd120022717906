/*
 * Holds the running MIDlet and its one canvas in static fields, so other code can quit, restart
 * the game or read application properties. quit and reset need startApp to have run first, or
 * canvas is still null.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start: creates the game's canvas, shows it and starts its frame loop.
 */
public final class Midlet extends MIDlet {

    public static Midlet instance;

    public static GameCanvas canvas;

    public Midlet() {
        instance = this;
    }

    protected final void startApp() {
        // The application manager calls startApp again after a pause, and this check keeps the
        // first canvas and its loop.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        canvas.stopLoop();
        instance.notifyDestroyed();
    }

    public static void reset() {
        canvas.restartRpgGame();
    }

    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }
}
