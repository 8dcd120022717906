package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The mage (id 14, cell (12,5)) puts on a show: `9 60 8 1 1 (flash, held), `38 1 / `38 0 (shake
 * for `18 30 frames), `9 60 0 and `9 60 1 (fade out and in, held), then `116 1 45 -100 120 0 70
 * 120 0 0 0 5 (window 1 slides from x -100 to 70 at 5 px a frame and stays), `18 40, `116 1
 * (closes it), and a last message. Every effect and the window must end for that message to come.
 */
public class MapEffectTest {

    @Test
    public void theMagesEffectsShakeAndWindowShowAndEnd() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        Level level = game.owner.level;
        Actor player = level.player;
        // Walks up to y 84, then right until the player faces actor 14.
        assertTrue(GameDriver.holdUntil(GameDriver.UP, () -> player.y <= 84, 3000));
        assertTrue("on the mage", GameDriver.holdUntil(GameDriver.RIGHT, () -> player.facingId == 14, 3000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitUntil(() -> "看我的魔法！".equals(game.dialogBox.text), 3000));

        Vector effects = (Vector) GameDriver.field(game, "effects");
        boolean[] seen = new boolean[5]; // flash, fade out, fade in, shake, window at rest
        // Each poll also drives the scene. It presses FIRE to page through the messages and
        // records every effect seen on the way.
        assertTrue("last message", GameDriver.waitUntil(() -> {
            // No FIRE on the last message, so the box stays open for the checks below.
            if (!game.dialogBox.isClosed() && !"表演结束。".equals(game.dialogBox.text)) {
                GameDriver.press(GameDriver.FIRE);
            }
            for (int i = 0; i < effects.size(); i++) {
                Animation a = (Animation) effects.elementAt(i);
                // id 60 with kind 8 is the flash; kinds 0 and 1 are the fades. Kind 8 maps to
                // seen[0], kind 0 to seen[1] and kind 1 to seen[2].
                if (a.id == 60 && (a.kind <= 1 || a.kind == 8)) {
                    seen[a.kind == 8 ? 0 : a.kind + 1] = true;
                }
            }
            seen[3] |= game.shaking;
            // The window counts only once it rests at x 70, the end of its slide.
            seen[4] |= level.windows.size() == 1 && ((Window) level.windows.elementAt(0)).id == 1
                    && (Integer) GameDriver.field(level.windows.elementAt(0), "x") == 70;
            return "表演结束。".equals(game.dialogBox.text) && !game.dialogBox.isClosed();
        }, 15000));
        assertTrue("flash", seen[0]);
        assertTrue("fade out", seen[1]);
        assertTrue("fade in", seen[2]);
        assertTrue("shake", seen[3]);
        assertTrue("window at its end", seen[4]);

        // By the last message, every effect, the shake and the window must have ended.
        assertEquals("effects ended", 0, effects.size());
        assertFalse("shake ended", game.shaking);
        assertEquals("window closed", 0, level.windows.size());
        assertNull("no portrait for -1", game.dialogBox.iconImage);
    }
}
