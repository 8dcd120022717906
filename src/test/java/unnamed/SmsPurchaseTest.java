package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.LEFT;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.UP;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.waitUntil;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Engine.Midlet;
import billing.BillingDialog;

/**
 * SMS purchase (command 67) through the seller, NPC 16 at tile (16,8): its script runs `67 1 1
 * and then says one line for lastResult 1, another for 0. The billing stand-in answers unpaid;
 * only this test's own BillingDialog.paid makes it answer paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsPurchaseTest {

    /**
     * These are compared word for word with the dialog text.
     */
    private static final String OFFER = "这里可以购买“勇者之证”。", BOUGHT = "购买成功，感谢支持！", FAILED = "购买没有成功。";

    /**
     * Shared by both tests. NAME_ASCENDING runs a_ before b_, and b_ counts on a_ having bought
     * nothing.
     */
    private static RpgGame game;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
    }

    /** Walks onto the seller's row and into it, talks, closes the offer; returns the line said after `67. */
    private static String buy() {
        Actor player = Midlet.canvas.level.player;
        // y 128 is row 8 (8*16), the seller's row.
        while (player.y > 128) {
            press(UP);
        }
        while (player.y < 128) {
            press(DOWN);
        }
        // Walks toward x 256 (tile 16) until facing the seller. The 20-press cap ends the loop if
        // that never happens.
        for (int i = 0; i < 20 && player.facingId != 16; i++) {
            press(player.x < 256 ? RIGHT : LEFT);
        }
        assertEquals("facing the seller", 16, player.facingId);
        press(FIRE);
        assertTrue("offer", waitUntil(() -> game.dialogBox.active && OFFER.equals(game.dialogBox.text), 5000));
        // The first FIRE may only finish the typing; the next closes the line.
        for (int i = 0; i < 5 && OFFER.equals(game.dialogBox.text); i++) {
            press(FIRE);
        }
        assertTrue("answer line", waitUntil(() -> game.dialogBox.active && !OFFER.equals(game.dialogBox.text), 5000));
        return game.dialogBox.text;
    }

    private static void close() {
        // Up to five FIREs dismiss whatever lines remain before waiting for idle.
        for (int i = 0; i < 5 && !GameDriver.idle(game); i++) {
            press(FIRE);
        }
        assertTrue(waitUntil(() -> GameDriver.idle(game), 5000));
    }

    @Test
    public void a_unpaidSaysSoAndTheGameGoesOn() {
        assertEquals(FAILED, buy());
        GlobalState pay = GlobalState.instance;
        assertEquals(0, game.lastResult);
        // Bit 1 of itemIds is the one a script reads back as `67[1].
        assertFalse(GameUtil.getBit(pay.itemIds, 1));
        assertEquals(0, pay.purchaseCount);
        close();
        assertFalse(pay.active);
        Actor player = Midlet.canvas.level.player;
        int y = player.y;
        // Moving shows a refused purchase leaves the map playable.
        press(DOWN);
        assertTrue("player walks", player.y > y);

        // The billing's "don't pause when hidden" ends with it: hiding the game (a call) shows the
        // "press any key" page again.
        assertFalse("pause on hide is back", Midlet.canvas.isFocused());
        Display display = Display.getDisplay(Midlet.instance);
        // Showing another Displayable makes the host hide the canvas. Phase 3 is the pause page,
        // and FIRE brings it back to phase 4.
        display.setCurrent(new Form("call"));
        GameDriver.sleep(300);
        display.setCurrent(Midlet.canvas);
        assertTrue("pause page", waitUntil(() -> GameCanvas.getPhase(Midlet.canvas) == 3, 3000));
        press(FIRE);
        assertTrue(waitUntil(() -> GameCanvas.getPhase(Midlet.canvas) == 4, 3000));
    }

    @Test
    public void b_paidSetsTheBitAndAnOwnedItemIsNotChargedAgain() {
        // A static flag that stays set until it is cleared below.
        BillingDialog.paid = true;
        assertEquals(BOUGHT, buy());
        GlobalState pay = GlobalState.instance;
        assertEquals(1, game.lastResult);
        assertTrue(GameUtil.getBit(pay.itemIds, 1));
        assertEquals(1, pay.purchaseCount);
        assertFalse("pause on hide is back", Midlet.canvas.isFocused());
        close();

        // A script reads the bit as `67[id].
        game.queueScript(new String[] {"`1", "`13[0]=`67[1]"}, false);
        // The script runs on the frame loop, so the test waits for the variable.
        assertTrue("`67[1] is 1", waitUntil(() -> ((int[]) GameDriver.field(game, "variables"))[0] == 1, 3000));

        // Owned: `67 1 1 answers 1 without billing (billed now, the stand-in would refuse).
        BillingDialog.paid = false;
        // Cleared so that only the owned check can report success.
        game.lastResult = 0;
        assertEquals(BOUGHT, buy());
        // Still 1: no second charge.
        assertEquals(1, pay.purchaseCount);
        close();
    }
}
