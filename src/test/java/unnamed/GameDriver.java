package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import Engine.Midlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real game MIDlet (Engine.Midlet) inside this JVM in MicroEmulator's Headless mode and
 * drives it with key presses.
 *
 * <p>Headless.main builds the emulator (NoUiDisplayComponent, a 240x320 resizable device, record
 * stores in memory), calls startApp on the calling thread and returns; the game's Timer and the
 * emulator's "event-thread" keep running. "--appclassloader system" makes MicroEmulator load the
 * MIDlet with the class loader that loaded MicroEmulator (here: the test class path), so
 * Engine.Midlet.canvas and every other static seen from a test is the game's own. Without it a
 * MIDletClassLoader would load a second copy of every game class.
 *
 * <p>The emulator can only be started once per JVM (Engine.Midlet.startApp creates the canvas
 * once, and MicroEmulator keeps its state in statics), so every test class shares one game.
 */
final class GameDriver {

    /** Key codes of MicroEmulator's device; GameCanvas.getGameAction maps them to game actions. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Milliseconds a pressed key is held: a bit more than two 41 ms frames. */
    static final long HOLD = 100;

    /**
     * Guarded by the class lock in start(). It is set before Headless.main, so a second caller
     * never starts a second emulator.
     */
    private static boolean started;

    private GameDriver() {
    }

    /** Starts the game once per JVM; later calls return at once. The game is not yet loaded then. */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // Set first, before the emulator touches AWT, so no window is opened.
        System.setProperty("java.awt.headless", "true");
        // "--rms memory" keeps record stores in memory, so nothing saved by one run is read by the
        // next.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "game.jad", "--appclassloader", "system", "Engine.Midlet"});
    }

    /**
     * Starts the game, waits for the title's sound prompt and answers it with the right soft key
     * (sound off); returns the canvas once the main menu takes keys.
     */
    static GameCanvas toMainMenu() {
        start();
        // The title takes keys once the game is the current scene, its state is the pause scene
        // and no transition runs.
        if (!waitUntil(() -> GameCanvas.getCurrentScene(Midlet.canvas) == Midlet.canvas.rpgGame
                && field(Midlet.canvas.rpgGame, "currentState") == Midlet.canvas.pauseScene
                && !(Boolean) field(Midlet.canvas.rpgGame, "transitioning"), 30000)) {
            throw new AssertionError("title not reached");
        }
        // The right soft key answers the sound prompt. screenState 1 then marks the main menu.
        press(SOFT_RIGHT);
        if (!waitUntil(() -> (Byte) field(Midlet.canvas.pauseScene, "screenState") == 1, 30000)) {
            throw new AssertionError("main menu not reached");
        }
        return Midlet.canvas;
    }

    /** From the main menu: "new game" (its first entry); returns once the player can walk the map. */
    static RpgGame newGame() {
        press(FIRE);
        RpgGame game = Midlet.canvas.rpgGame;
        // stateIndex 2 is the map. idle() also waits out the opening script and any dialog.
        if (!waitUntil(() -> (Byte) field(game, "stateIndex") == 2 && idle(game), 30000)) {
            throw new AssertionError("map not reached");
        }
        return game;
    }

    /** True when no switch, loading screen, dialog, effect or script holds the game. */
    static boolean idle(RpgGame game) {
        return !(Boolean) field(game, "transitioning") && !(Boolean) field(Midlet.canvas, "active")
                && game.busyCount == 0 && game.dialogBox.isClosed();
    }

    /** Polls the condition every 10 ms; true once it holds, false when timeoutMs has passed. */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the deadline test, so a timeout of 0 still checks it
        // once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // A misspelt name in field() throws IllegalArgumentException, which is caught
                // below as well, so such a wait just runs out its timeout.
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // state read mid-update (e.g. a field still null): try again
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
    }

    /**
     * Presses and releases one key through the emulator's display, so the game gets keyPressed and
     * keyReleased on the emulator's event thread as on a phone.
     */
    static void press(int keyCode) {
        DisplayAccess display = display();
        // The key is held for HOLD ms so that at least one 41 ms frame sees it down. The second
        // sleep lets the release be handled before the next press.
        display.keyPressed(keyCode);
        sleep(HOLD);
        display.keyReleased(keyCode);
        sleep(HOLD);
    }

    /**
     * Holds the key down until the condition holds or timeoutMs has passed, then releases it (a
     * walk of the player, one step a frame while held); true when the condition held.
     */
    static boolean holdUntil(int keyCode, BooleanSupplier condition, long timeoutMs) {
        DisplayAccess display = display();
        // The key stays down while polling and is released even when the condition never holds.
        display.keyPressed(keyCode);
        boolean met = waitUntil(condition, timeoutMs);
        display.keyReleased(keyCode);
        sleep(HOLD);
        return met;
    }

    /** Presses the key count times. */
    static void press(int keyCode, int count) {
        for (int i = 0; i < count; i++) {
            press(keyCode);
        }
    }

    /** A copy of the last painted 240x320 screen. */
    static BufferedImage screen() {
        // The game keeps painting into the display image, so the caller gets a copy instead.
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage shown = (BufferedImage) image.getImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    /** Writes the current screen as a PNG, for looking at a failing test. */
    static void saveScreen(String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(screen(), "png", file);
    }

    /** Reads a field of the game, private ones too, by name (searched up the class chain). */
    static Object field(Object owner, String name) {
        // Searches from the runtime class up to Object. The first class declaring the name wins,
        // so a subclass field hides a superclass field of the same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(owner.getClass().getName() + " has no field " + name);
    }

    static DisplayAccess display() {
        // Keys go through the running MIDlet's display access, as a device's keys would.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access.getDisplayAccess();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of throwing, so the caller carries on with
            // the flag still set.
            Thread.currentThread().interrupt();
        }
    }
}
