/*
 * Starts the game headless and answers the sound prompt with the left soft key, so music is on,
 * unlike the right-key answer in the start test. The music overlay's private Player is swapped for
 * a proxy that records method names. Showing another Displayable must pause the game on phase 3
 * with one stop call, and showing the canvas again must keep it paused. The first key only
 * resumes, giving phase 4 and a start call; the second key reaches the menu. The proxy is removed
 * at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;

import Engine.Midlet;

/**
 * Pause: when another Displayable is shown the host calls the canvas's hideNotify; the game
 * pauses its music and shows "press any key" (phase 3); back on screen, a key resumes (phase 4).
 */
public class TitlePauseTest {

    @Test
    public void hidingPausesAndAKeyResumes() throws Exception {
        GameDriver.start();
        assertTrue("sound prompt", GameDriver.waitUntil(() -> GameCanvas.getCurrentScene(Midlet.canvas) == Midlet.canvas.rpgGame
                && GameDriver.field(Midlet.canvas.rpgGame, "currentState") == Midlet.canvas.pauseScene
                && !(Boolean) GameDriver.field(Midlet.canvas.rpgGame, "transitioning"), 30000));
        GameCanvas canvas = Midlet.canvas;
        HomeScreen title = canvas.pauseScene;
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("main menu", GameDriver.waitUntil(() -> (Byte) GameDriver.field(title, "screenState") == 1, 30000));
        assertFalse("sound on", canvas.music.muted);

        // No MIDI line here: a recording Player stands for the host's.
        Vector<String> calls = new Vector<>();
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.addElement(method.getName());
                    // Player methods that return int get 0, since a null for a primitive return
                    // type would throw while unboxing; every other method gets null.
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
        Field playing = Overlay.class.getDeclaredField("player");
        playing.setAccessible(true);
        playing.set(canvas.music, player);

        Display display = Display.getDisplay(Midlet.instance);
        // Any other Displayable will do; an empty Canvas makes the host call hideNotify on the
        // game canvas.
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        assertTrue("paused", GameDriver.waitUntil(() -> GameCanvas.getPhase(canvas) == 3, 5000));
        assertEquals("music paused", "[stop]", calls.toString());
        display.setCurrent(canvas);
        assertTrue("shown again", GameDriver.waitUntil(() -> GameCanvas.isRunning(canvas), 5000));
        // Frames run for a while after the canvas is shown again, and the phase must stay 3 until
        // a key comes.
        GameDriver.sleep(200);
        assertEquals("still paused until a key", 3, GameCanvas.getPhase(canvas));

        int row = (Integer) GameDriver.field(title, "selectedIndex");
        GameDriver.press(GameDriver.DOWN);
        assertEquals("resumed", 4, GameCanvas.getPhase(canvas));
        assertEquals("music resumed", "[stop, start]", calls.toString());
        assertEquals("the key only resumes", row, GameDriver.field(title, "selectedIndex"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the menu runs again", row + 1, GameDriver.field(title, "selectedIndex"));
        // Clears the proxy so later code on the shared overlay does not keep calling it.
        playing.set(canvas.music, null);
    }
}
