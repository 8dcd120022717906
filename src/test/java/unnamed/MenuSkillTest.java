package unnamed;

import static org.junit.Assert.assertEquals;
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
 * Skill upgrades in the menu: fire (401) links to fire level 2 (402), which costs its price, 10,
 * in coins. The hero's own list (skills page) and a party member's (team page) both upgrade;
 * with coins short the upgrade is refused and the "no money" event runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSkillTest {

    /**
     * The tests share one game and run in name order: b relies on the coins and on the hero's
     * skill that a leaves.
     */
    private static RpgGame game;
    private static BattleUnit hero;
    private static BattleUnit member;

    @BeforeClass
    public static void newGameWithAMember() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        hero = (BattleUnit) game.party.elementAt(0);
        // Same unit id as the hero, so the member also starts with fire 401 in slot 0.
        member = new BattleUnit(1, false);   // what `26 1 adds when no reserve unit has the id
        game.party.addElement(member);
    }

    @Test
    public void a_upgradesTheHerosSkillForCoins() {
        // 20 coins pay for one upgrade at 10 and leave 10.
        assertEquals(20, game.coins);
        key(game, SOFT_LEFT, 1);
        key(game, RIGHT, 8);
        key(game, RIGHT, 22);
        key(game, FIRE, 23);   // fire first
        key(game, FIRE, 24);   // upgrade footer: fire level 2, cost 10
        GameDriver.press(FIRE);
        assertEquals("火球术" + GameUtil.descriptionTable[0], MenuSteps.message(game));
        MenuSteps.close(game);
        assertEquals(23, MenuSteps.menu(game).state);
        assertEquals(10, game.coins);
        // Only the hero's list changed; the member keeps 401.
        assertEquals(402, hero.skills.data[0]);
        assertEquals(401, member.skills.data[0]);
    }

    @Test
    public void b_aMembersUpgradeIsRefusedWithCoinsShortThenBought() {
        // Back out to the menu's top row (22), then right to the team page (25).
        key(game, SOFT_RIGHT, 22);
        key(game, RIGHT, 25);
        key(game, FIRE, 26);   // member page of the second hero, skill slot 0
        key(game, FIRE, 24);
        game.coins = 9;
        // -1 is a marker, so the 1 written by the refused upgrade can be told apart.
        game.lastResult = -1;
        GameDriver.press(FIRE);
        // descriptionTable[28] is the coins-short text; nothing is taken.
        assertEquals(GameUtil.descriptionTable[28], MenuSteps.message(game));
        MenuSteps.close(game);
        assertEquals("钱不够了，去打怪物赚钱吧。", MenuSteps.message(game));
        MenuSteps.close(game);
        assertEquals(1, game.lastResult);
        assertEquals(9, game.coins);
        assertEquals(401, member.skills.data[0]);

        game.coins = 10;
        key(game, FIRE, 26);   // back in the menu, still on the prompt: now it pays
        assertEquals(0, game.coins);
        assertEquals(402, member.skills.data[0]);
        // The member's upgrade leaves the hero's skill as it was.
        assertEquals(402, hero.skills.data[0]);
    }
}
