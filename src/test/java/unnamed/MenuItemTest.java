package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_LEFT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.MenuSteps.key;

import org.junit.Test;

/**
 * Items page of the menu: the consumables tab uses a herb (301, heals 50 HP) on the hero; the key
 * items tab "uses" the old key (601), which runs its event (scene event 9, a message), and the
 * menu goes on after it.
 */
public class MenuItemTest {

    @Test
    public void usesAHerbOnTheHeroAndRunsTheKeyItemsEvent() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        BattleUnit hero = (BattleUnit) game.party.elementAt(0);
        // The herb heals 50 and stats[1] must end at 5 + 50 = 55, so the heal is seen uncapped.
        hero.modifyStat(1, 5, true);
        // Three herbs at the start; using one leaves 2.
        assertEquals(3, MenuSteps.held(301));

        key(game, SOFT_LEFT, 1);
        key(game, RIGHT, 8);
        key(game, FIRE, 9);     // tab row: cards
        key(game, RIGHT, 10);   // consumables
        key(game, FIRE, 13);    // grid, herb first
        key(game, FIRE, 17);    // use / sell
        key(game, FIRE, 20);    // pick the hero
        key(game, FIRE, 13);    // used; back to the grid after 15 frames
        assertEquals(55, hero.stats[1]);
        assertEquals(2, MenuSteps.held(301));

        key(game, SOFT_RIGHT, 10);
        key(game, RIGHT, 11);   // key items
        key(game, FIRE, 14);
        key(game, FIRE, 17);
        // A plain press, because the key item's event opens a message before any menu state can be
        // waited for.
        GameDriver.press(FIRE);
        assertEquals("一把旧钥匙，上面刻着“测试”二字。", MenuSteps.message(game));
        MenuSteps.close(game);
        key(game, SOFT_RIGHT, 11);   // the menu takes keys again
        // The event's script has ended; busyCount is back to 1, with only the menu left.
        assertEquals(1, game.busyCount);
        // Using a key item leaves it in the bag.
        assertEquals(1, MenuSteps.held(601));
    }
}
