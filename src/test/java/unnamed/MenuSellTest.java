/*
 * Sells items from the items page, with two tests that share one game in name order.
 * openConsumables opens the menu through states 1, 8, 9, 10 and 13 and leaves the cursor on the
 * herb grid. Test a sells two herbs and checks the money and the stock; test b then moves to the
 * key items tab and tries to sell the old key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_LEFT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.MenuSteps.key;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Selling on the items page: each unit brings its price / 5 (herb 301: 20 -> 4); a key item
 * whose statsCoords[2] is 0 (the old key 601) is not for sale.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSellTest {

    private static RpgGame game;

    @BeforeClass
    public static void openConsumables() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        key(game, SOFT_LEFT, 1);
        key(game, RIGHT, 8);
        key(game, FIRE, 9);
        key(game, RIGHT, 10);
        key(game, FIRE, 13);
    }

    @Test
    public void a_sellsTwoHerbsForAFifthOfTheirPriceEach() {
        assertEquals(300, game.money);
        // FIRE opens use/sell (17), DOWN moves to sell (18), and FIRE opens the quantity prompt
        // (19) at 1; one DOWN raises the amount to 2.
        key(game, FIRE, 17);
        key(game, DOWN, 18);   // sell
        key(game, FIRE, 19);   // quantity, from 1
        BattleScreen menu = MenuSteps.menu(game);
        GameDriver.press(DOWN);
        assertTrue(GameDriver.waitUntil(() -> (Short) GameDriver.field(menu, "amount") == 2, 2000));
        GameDriver.press(FIRE);
        assertTrue(MenuSteps.message(game).startsWith("出售药草2个"));
        MenuSteps.close(game);
        assertEquals(13, menu.state);
        // Two herbs at 20 / 5 = 4 each add 8 to the 300, and the stock falls from 3 to 1.
        assertEquals(2 * (20 / 5), game.money - 300);
        assertEquals(1, MenuSteps.held(301));
    }

    @Test
    public void b_theOldKeyIsNotForSale() {
        // Goes back from the grid to the tab row (10), moves to key items (11), and takes the same
        // use/sell path down to sell (18).
        key(game, SOFT_RIGHT, 10);
        key(game, RIGHT, 11);
        key(game, FIRE, 14);
        key(game, FIRE, 17);
        key(game, DOWN, 18);
        int money = game.money;
        GameDriver.press(FIRE);
        // The sale is refused with text 21; the state returns to 14, the key stays in the bag and
        // the money is unchanged.
        assertEquals(GameUtil.descriptionTable[21], MenuSteps.message(game));
        MenuSteps.close(game);
        assertEquals(14, MenuSteps.menu(game).state);
        assertEquals(1, MenuSteps.held(601));
        assertEquals(money, game.money);
    }
}
