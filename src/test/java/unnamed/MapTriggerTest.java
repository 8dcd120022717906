package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sign trigger of scene 1 (id 1, kind 2 = the player's centre inside cell (10,13), script
 * `76 with a two-line message), three cells below the player's start (10,10).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTriggerTest {

    /**
     * The tests share one game and run in name order: b starts where a left the player, on the
     * sign just after its message closed.
     */
    private static RpgGame game;
    private static Level level;
    private static Actor player;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        level = game.owner.level;
        player = level.player;
    }

    @Test
    public void a_steppingOnTheSignShowsItsMessage() {
        assertTrue("message shown", GameDriver.holdUntil(GameDriver.DOWN, () -> !game.dialogBox.isClosed(), 3000));
        assertEquals(1, level.lastTriggerId);
        // The centre is startY + 8, and cell row 13 spans pixels 13 * 16 = 208 up to 223, so this
        // checks the centre is in the sign's row.
        assertTrue("centre on the sign cell", player.startY + 8 >= 208 && player.startY + 8 < 224);
        assertEquals("这里是测试村\\n欢迎你的到来", game.dialogBox.text);
        // The message is still open, so the held DOWN key must not move the player during these
        // 200 ms.
        int y = player.y;
        GameDriver.sleep(200);
        assertEquals("the message holds the player", y, player.y);

        assertTrue("closed", close());
    }

    @Test
    public void b_theTriggerFiresOnceUntilThePlayerStepsOff() {
        // walking on across the sign: no second message; off it the last trigger is forgotten
        GameDriver.holdUntil(GameDriver.DOWN, () -> player.y >= 236 || !game.dialogBox.isClosed(), 3000);
        assertTrue("no second message", game.dialogBox.isClosed());
        assertTrue(player.y >= 236);
        // Once the player is off the sign the id goes back to -1, which lets the same trigger fire
        // again.
        assertEquals(-1, level.lastTriggerId);

        // back onto it: the message again
        assertTrue(GameDriver.holdUntil(GameDriver.UP, () -> !game.dialogBox.isClosed(), 3000));
        assertEquals(1, level.lastTriggerId);
        assertTrue(close());
    }

    /** FIRE shows the rest of the text, then closes the box. */
    private static boolean close() {
        return GameDriver.waitUntil(() -> {
            // FIRE is pressed again on each poll, because the first press may only finish typing
            // the text.
            GameDriver.press(GameDriver.FIRE);
            return GameDriver.idle(game);
        }, 5000);
    }
}
