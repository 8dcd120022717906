package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleSteps.hero;
import static unnamed.BattleSteps.hud;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.UP;
import static unnamed.GameDriver.field;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.waitUntil;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules the battle rests on: the formula evaluator, and a battle without the summon (canCast 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

    /**
     * Both tests share one game. The a_/b_ name order runs the formula check before the battle
     * changes the hero.
     */
    static RpgGame game;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
    }

    @Test
    public void a_formulaCodesAndOperatorPrecedence() throws Exception {
        BattleUnit caster = new BattleUnit(1, false);
        BattleUnit target = new BattleUnit(50, true);
        caster.stats[0] = 5; // \14: the caster's level
        target.stats[8] = 12; // \1: the target's defence
        // evalFormula is private, so reflection calls it. It is invoked on the target, with the
        // caster, the formula text, the item and 0.
        Method eval = BattleUnit.class.getDeclaredMethod("evalFormula", BattleUnit.class, String.class, Item.class, int.class);
        eval.setAccessible(true);
        // formulas[7] "\22 + \14 * 3 - \1 / 4" with fireball's power 20: 20 + 15 - 3 (left to right: 5)
        assertEquals(32, eval.invoke(target, caster, GameUtil.formulas[7], GameData.getItem(401), 0));
    }

    @Test
    public void b_noSummonAndDefeatGoesStraightToTheMap() {
        BattleSteps.fixRandom(20); // the slime hits for 6
        // Changes the hero's HP (stat 1) so that the slime's single hit of 6 ends the battle in
        // defeat.
        hero().modifyStat(1, 1, true);
        // canCast is "0", so the summon command is refused. The other arguments follow the game's
        // `70 order.
        BattleSteps.startBattle("0", "1000", "1", "50");
        // UP moves the menu off its default attack entry. With canCast 0 that entry only shows a
        // message.
        BattleSteps.command(UP);
        assertTrue(waitUntil(() -> "无法召唤死神".equals(game.dialogBox.text), 5000));
        assertTrue(waitUntil(() -> game.dialogBox.isClosed(), 5000));
        assertSame("the hero keeps the turn", hero(), field(hud(), "activeUnit"));

        press(DOWN); // back on attack
        // The command menu is still open here. This FIRE runs attack and the next one picks the
        // first monster.
        press(FIRE);
        press(FIRE);
        assertTrue(waitUntil(() -> hud().battleEnded, 20000));
        assertEquals(0, game.lastResult);
        // no results page to confirm: the map comes back by itself
        BattleSteps.waitMap();
        assertTrue(hero().defeated);
    }
}
