package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleSteps.attack;
import static unnamed.BattleSteps.fixRandom;
import static unnamed.BattleSteps.hero;
import static unnamed.BattleSteps.hud;
import static unnamed.BattleSteps.phase;
import static unnamed.BattleSteps.waitHeroTurn;
import static unnamed.GameDriver.field;

import java.util.Vector;

import org.junit.Test;

import Engine.Midlet;

/**
 * Walks from the start into the chasing slime, wins the battle with two attacks and follows the
 * pay-out to the map. The game's random source is fixed, so every roll of the formulas is known.
 */
public class BattleWinTest {

    @Test
    public void slimeContactWonByAttacksPaysOut() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        BattleUnit hero = hero();
        Actor player = Midlet.canvas.level.player;
        // d100 = 20: the encounter row is 0 (slime alone), every hit lands, no crit, the drop rolls in
        fixRandom(20);
        hero.stats[14] = 12; // with the slime's 3 exp: 15 = 5 (to level 2) + 10 (to level 3)
        // Totals before the battle. The pay-out is checked as the difference from these.
        int money = game.money, coins = game.coins, herbs = GameData.getItem(301).total;

        // Walks up to startY 64, then right. The chasing slime meets the player on the way.
        for (int i = 0; i < 20 && player.startY > 64; i++) {
            GameDriver.press(GameDriver.UP);
        }
        // Stops after at most 40 steps, or once stateIndex is 1 (battle).
        for (int i = 0; i < 40 && (Byte) field(game, "stateIndex") != 1; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        BattleSteps.waitBattle();
        Hud hud = hud();
        assertEquals("chase battles use background 1000", 1000, hud.mapId);
        // units holds only the hero and the slime, so the slime is the entry the hero is not.
        BattleUnit slime = (BattleUnit) hud.units.elementAt(hud.units.indexOf(hero) == 0 ? 1 : 0);
        assertEquals(50, slime.unitKey);

        // speed 10 before 5: the hero leads, the queue repeats the order
        waitHeroTurn();
        BattleUnit[] order = (BattleUnit[]) field(hud, "turnOrder");
        assertSame(hero, order[0]);
        assertSame(slime, order[1]);
        Vector queue = ((ObjectQueue) field(hud, "turnQueue")).items;
        // The queue fills while the battle runs. At least three entries are needed: hero, slime,
        // hero.
        assertTrue(GameDriver.waitUntil(() -> queue.size() >= 3, 2000));
        assertSame(slime, queue.elementAt(1));
        assertSame(hero, queue.elementAt(2));

        // hero damage 12 - 2/2 + 20%5 = 11; the slime then attacks alone: 8 - 5/2 + 0 = 6
        attack();
        waitHeroTurn();
        // 30 - 11 = 19 for the slime, and 60 - 6 = 54 for the hero.
        assertEquals(19, slime.stats[1]);
        assertEquals(54, hero.stats[1]);
        assertEquals("SP: 3 + 20%5 for attacking, 2 + 20%3 for being hit", 7, hero.stats[5]);

        // d100 = 0: crit 5 - 0 - 1 >= 0 doubles the 11 and the slime falls
        fixRandom(0);
        attack();
        // phase 5 is the results page.
        assertTrue("results page", GameDriver.waitUntil(() -> phase() == 5, 20000));
        assertEquals(1, game.lastResult);
        // The slime pays 10 money and 1 coin, and its single drop is one herb (item 301).
        assertEquals(money + 10, game.money);
        assertEquals(coins + 1, game.coins);
        assertEquals(1, ((Vector) field(hud, "droppedItems")).size());
        assertEquals(herbs + 1, GameData.getItem(301).total);
        // 12 + 3 = 15 exp: 5 reaches level 2 and 10 reaches level 3, leaving 0. Max HP goes 60 + 2
        // * 30 = 120, and HP is full.
        assertEquals("two levels", 3, hero.stats[0]);
        assertEquals(0, hero.stats[14]);
        assertEquals("max HP +30 a level", 120, hero.stats[2]);
        assertEquals(120, hero.stats[1]);

        // The pay-out message ends with description 6.
        assertTrue(GameDriver.waitUntil(() -> game.dialogBox.text != null
                && game.dialogBox.text.endsWith(GameUtil.descriptionTable[6]), 5000));
        GameDriver.waitUntil(() -> game.dialogBox.isClosed(), 5000);
        GameDriver.press(GameDriver.FIRE);
        BattleSteps.waitMap();
        assertTrue(GameDriver.waitUntil(() -> GameDriver.idle(game), 10000));
    }
}
