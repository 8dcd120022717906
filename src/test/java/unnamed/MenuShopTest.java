/*
 * Buys iron swords (201) in the merchant's shop, with two tests that share one game in name order,
 * so test b spends the money test a left. talkToTheMerchant walks the player to NPC 15, talks to
 * it and waits for shop state 35. sword selects item 201 and sets the count in state 36, and each
 * test then presses FIRE to buy. Test a buys one sword and is refused three; test b buys two with
 * the 200 left, which is exactly all the money, then leaves the shop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.LEFT;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.GameDriver.UP;
import static unnamed.MenuSteps.key;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Engine.Midlet;

/**
 * The shop (script command 46) of the merchant, NPC 15 at tile (3,8): `46 301 302 201 202. Buying
 * pays price x count from the money; a purchase that costs more than the money is refused and
 * runs the "no money" event; one that costs exactly the money goes through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuShopTest {

    private static RpgGame game;
    private static BattleScreen menu;

    @BeforeClass
    public static void talkToTheMerchant() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        menu = MenuSteps.menu(game);
        Actor player = Midlet.canvas.level.player;
        // Left to x <= 64, then up to y <= 128, brings the player beside the merchant; LEFT is
        // pressed again, at most 10 times, until facingId reports NPC 15.
        assertTrue(GameDriver.holdUntil(LEFT, () -> player.x <= 64, 5000));
        assertTrue(GameDriver.holdUntil(UP, () -> player.y <= 128, 5000));
        for (int i = 0; i < 10 && player.facingId != 15; i++) {
            GameDriver.press(LEFT);
        }
        assertEquals("at the merchant", 15, player.facingId);
        GameDriver.press(FIRE);
        assertEquals("欢迎光临，看看需要什么。", MenuSteps.message(game));
        MenuSteps.close(game);
        // State 35 is the shop list; the greeting box must also be closed before keys go to the
        // shop.
        assertTrue("shop open", GameDriver.waitUntil(() -> menu.state == 35 && game.dialogBox.isClosed(), 5000));
    }

    /** Picks the sword (third in the shop), opens the quantity prompt and sets the count. */
    private static void sword(int count) {
        Item selected = (Item) menu.shopPanel.selectedItem;
        // The first visit starts on the first listed item, 301, so two RIGHT presses reach the
        // third, 201; later calls find 201 still selected and skip this.
        if (selected.id != 201) {
            key(game, RIGHT, 35);
            key(game, RIGHT, 35);
        }
        assertEquals(201, ((Item) menu.shopPanel.selectedItem).id);
        key(game, FIRE, 36);
        // The amount starts at 1 and each DOWN adds one; each value is awaited before the next
        // press so that no press is lost, so count 3 means two presses.
        for (int i = 1; i < count; i++) {
            int n = i + 1;
            GameDriver.press(DOWN);
            assertTrue(GameDriver.waitUntil(() -> (Short) GameDriver.field(menu, "amount") == n, 2000));
        }
    }

    @Test
    public void a_buysWithMoneyAndIsRefusedWhenMoneyIsShort() {
        assertEquals(300, game.money);
        sword(1);
        GameDriver.press(FIRE);
        assertEquals(GameUtil.descriptionTable[5] + "铁剑1" + GameUtil.descriptionTable[23], MenuSteps.message(game));
        MenuSteps.close(game);
        // One sword takes 300 down to 200, so the price is 100; the stock goes from 1 to 2.
        assertEquals(200, game.money);
        assertEquals(2, MenuSteps.held(201));
        assertEquals(35, menu.state);

        // Three swords cost 300 > 200, so the buy is refused with text 17, then the no-money
        // event's message shows; money and stock stay as they were and the prompt stays at 36.
        sword(3);   // 300 > 200
        GameDriver.press(FIRE);
        assertEquals(GameUtil.descriptionTable[17], MenuSteps.message(game));
        MenuSteps.close(game);
        assertEquals("钱不够了，去打怪物赚钱吧。", MenuSteps.message(game));
        MenuSteps.close(game);
        assertTrue(GameDriver.waitUntil(() -> game.busyCount == 1, 2000));
        assertEquals(0, game.lastResult);
        assertEquals(200, game.money);
        assertEquals(2, MenuSteps.held(201));
        assertEquals("the amount can be changed again", 36, menu.state);
        // Back to the list (35), so test b starts in the shop with 201 still selected.
        key(game, SOFT_RIGHT, 35);
    }

    @Test
    public void b_aPurchaseCostingExactlyTheMoneyGoesThrough() {
        // Two swords cost 200, equal to the money, and the purchase goes through, leaving 0.
        sword(2);   // 200 = money
        GameDriver.press(FIRE);
        MenuSteps.message(game);
        MenuSteps.close(game);
        assertEquals(0, game.money);
        assertEquals(4, MenuSteps.held(201));
        // Leaving the shop lets the merchant's script go on to its farewell, with the menu in
        // state 34.
        GameDriver.press(SOFT_RIGHT);   // leaves the shop; the merchant's script goes on
        assertEquals("欢迎再来！", MenuSteps.message(game));
        assertEquals(34, menu.state);
    }
}
