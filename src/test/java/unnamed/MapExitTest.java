package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import Engine.Midlet;

/**
 * The exit trigger (id 2, cell (18,18)) asks 离开|留下; "离开" runs `69, which ends the program
 * through Midlet.quit(): the frame loop stops and MIDlet.notifyDestroyed is called. In
 * MicroEmulator that calls destroyApp and shows its launcher; it calls System.exit only when
 * started with --quit, which the driver does not pass, so the JVM lives on and MIDlet's own
 * "destroyed" flag tells that the MIDlet ended.
 */
public class MapExitTest {

    @Test
    public void stayKeepsTheGameAndLeaveEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        Level level = game.owner.level;
        Actor player = level.player;
        // x 288 is column 18 with 16 px cells. Walking down from there reaches the trigger cell.
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> player.x == 288, 3000));
        assertTrue("asked", GameDriver.holdUntil(GameDriver.DOWN, () -> !game.dialogBox.isClosed(), 3000));
        // lastTriggerId is the trigger the player stands on.
        assertEquals(2, level.lastTriggerId);

        choose(game, 1); // 留下
        assertTrue(GameDriver.waitUntil(() -> GameDriver.idle(game), 3000));
        // Leaves time for the frame loop to stop, in case the second choice had ended the program.
        GameDriver.sleep(300);
        assertFalse(destroyed());
        assertTrue("loop runs", (Boolean) GameDriver.field(Midlet.canvas, "running"));

        // off the tile and back: asked again
        assertTrue(GameDriver.holdUntil(GameDriver.UP, () -> level.lastTriggerId == -1, 3000));
        assertTrue("asked again", GameDriver.holdUntil(GameDriver.DOWN, () -> !game.dialogBox.isClosed(), 3000));
        choose(game, 0); // 离开
        assertTrue("MIDlet destroyed", GameDriver.waitUntil(MapExitTest::destroyed, 5000));
        assertFalse("loop stopped", (Boolean) GameDriver.field(Midlet.canvas, "running"));
        // Ending the program through quit() also clears the canvas timer.
        assertNull(GameDriver.field(Midlet.canvas, "timer"));
    }

    private static void choose(RpgGame game, int choice) {
        DialogBox box = game.dialogBox;
        assertTrue(GameDriver.waitUntil(() -> !box.finished, 3000));
        // Presses DOWN choice times from the first entry, then FIRE picks that entry.
        GameDriver.press(GameDriver.DOWN, choice);
        GameDriver.press(GameDriver.FIRE);
    }

    private static boolean destroyed() {
        try {
            // MIDlet's private flag is read by reflection, since the JVM keeps running after the
            // MIDlet ends.
            java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(Midlet.instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
