package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleSteps.command;
import static unnamed.BattleSteps.hero;
import static unnamed.BattleSteps.hud;
import static unnamed.BattleSteps.phase;
import static unnamed.BattleSteps.waitHeroTurn;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.LEFT;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.GameDriver.UP;
import static unnamed.GameDriver.field;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.waitUntil;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's commands in one battle against the slime (`70 1 1000 1 50), with the game's random
 * source fixed at 20: every hit lands, nothing crits, the slime hits the hero for 6. A second
 * battle ends while the shop's buy prompt is open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandTest {

    static RpgGame game;
    static BattleUnit slime;

    @BeforeClass
    public static void battle() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        BattleSteps.fixRandom(20);
        // Stat 1 starts at 8; later tests count the hero's HP from it.
        hero().modifyStat(1, 8, true);
        BattleSteps.startBattle("1", "1000", "1", "50");
        // The slime is whichever of the two units is not the hero.
        slime = (BattleUnit) hud().units.elementAt(hud().units.elementAt(0) == hero() ? 1 : 0);
    }

    /** Waits until the timed message shows, then until it goes by itself. */
    static void message(String text) {
        // Waits for the text to appear, then for the box to close on its own.
        assertTrue(text, waitUntil(() -> text.equals(game.dialogBox.text), 5000));
        assertTrue(waitUntil(() -> game.dialogBox.isClosed(), 5000));
    }

    @Test
    public void a_skillRefusedWhenItsPoolIsShort() {
        // Each pool sits one short of its skill's cost, so both skills are refused.
        hero().stats[3] = 4; // fireball costs 5 MP
        hero().stats[5] = 19; // heavy blow costs 20 SP
        command(LEFT); // skills: fireball (5 MP), heavy blow (20 SP)
        assertEquals(1, phase());
        press(FIRE);
        message(GameUtil.descriptionTable[9]);
        press(DOWN);
        press(FIRE);
        message(GameUtil.descriptionTable[24]);
        assertEquals("still choosing a skill", 1, phase());
        assertEquals(4, hero().stats[3]);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // The pools are set for the fireball in the next test, with nothing left for heavy blow.
        hero().stats[3] = 20;
        hero().stats[5] = 0;
    }

    @Test
    public void b_fireballPaidFromMp() {
        command(LEFT);
        press(FIRE); // fireball
        press(FIRE); // on the slime
        waitHeroTurn();
        assertEquals(15, hero().stats[3]);
        // The slime's 30 HP drop by 23 to 7.
        assertEquals("formula 7: 20 + 1*3 - 2/4", 30 - 23, slime.stats[1]);
        // The slime's counterattack takes the hero from 8 to 2.
        assertEquals(8 - 6, hero().stats[1]);
    }

    @Test
    public void c_herbHealsTheHero() {
        int herbs = GameData.getItem(301).total;
        command(DOWN);
        assertEquals(2, phase());
        ItemGrid grid = (ItemGrid) field(hud(), "itemGrid");
        // Moves right at most five times, looking for the herb, item 301.
        for (int i = 0; i < 5 && ((Item) grid.selectedItem).id != 301; i++) {
            press(RIGHT);
        }
        press(FIRE); // herb
        assertSame(hero(), field(hud(), "selectedTarget"));
        press(FIRE); // on the hero
        waitHeroTurn();
        assertEquals(herbs - 1, GameData.getItem(301).total);
        // 2 + 50 - 6 = 46.
        assertEquals("+50, then the slime's 6", 2 + 50 - 6, hero().stats[1]);
    }

    @Test
    public void d_shopSellsOnlyForMoreMoneyThanTheCost() {
        int herbs = GameData.getItem(301).total;
        command(RIGHT); // shop: herb (20), magic water
        assertEquals(3, phase());
        press(FIRE);
        press(FIRE); // one herb
        message(GameUtil.descriptionTable[2] + "药草1" + GameUtil.descriptionTable[23]);
        // One herb at 20 leaves 280 of 300.
        assertEquals(280, game.money);
        assertEquals(herbs + 1, GameData.getItem(301).total);

        game.money = 20; // exactly the price: refused
        // lastResult is set to 1 so the test can see the refusal reset it to 0.
        game.lastResult = 1;
        press(FIRE);
        press(FIRE);
        assertTrue(waitUntil(() -> GameUtil.descriptionTable[17].equals(game.dialogBox.text), 5000));
        // then the scene's money event (cfg noMoneyEvent) tells the player
        assertTrue(waitUntil(() -> "钱不够了，去打怪物赚钱吧。".equals(game.dialogBox.text), 5000));
        BattleSteps.closeDialog();
        assertEquals(0, game.lastResult);
        assertEquals(20, game.money);
        assertEquals(herbs + 1, GameData.getItem(301).total);
        press(SOFT_RIGHT, 3); // quantity, shop, command menu
    }

    @Test
    public void e_aUnitWithoutAnIconIsStillDrawn() {
        waitHeroTurn();
        Image icon = hero().icon;
        hero().icon = null; // stat 1 of -1: init loads no icon
        try {
            // A paint that throws fails the test; the icon is put back either way.
            hud().paint(Image.createImage(240, 320).getGraphics());
        } finally {
            hero().icon = icon;
        }
    }

    @Test
    public void f_autoTurnsWithASkillThatAimsAtNoSideAttack() {
        Item blow = GameData.getItem(hero().skills.data[1]);
        short type = blow.statsCoords[1];
        IntList skills = slime.skills;
        slime.skills = new IntList(1); // one skill, so that a failed turn cannot pass to the next
        slime.skills.add(-1);
        // Slot 0 makes the slime's next turn use the -1 entry.
        slime.nextSkillSlot = 0;
        hero().stats[1] = 20;
        // 500 HP keeps the fireball from ending the battle.
        slime.stats[1] = 500;
        try {
            command(LEFT);
            press(FIRE); // fireball
            press(FIRE); // on the slime
            waitHeroTurn();
            // 20 - 6 = 14.
            assertEquals("skill id -1: an attack", 20 - 6, hero().stats[1]);
            slime.skills.data[0] = blow.id;
            // The type is changed only for this turn and restored in finally.
            blow.statsCoords[1] = 2;
            command(LEFT);
            press(FIRE);
            press(FIRE);
            waitHeroTurn();
            assertEquals("a type 2 skill: an attack", 14 - 6, hero().stats[1]);
        } finally {
            blow.statsCoords[1] = type;
            slime.skills = skills;
            // The slime goes back to the 7 HP it had after the fireball test.
            slime.stats[1] = 7;
        }
    }

    @Test
    public void g_summonEndsTheBattleWon() {
        command(UP); // the summon entry; its event (`102) fells every monster
        assertTrue("results page", waitUntil(() -> phase() == 5, 20000));
        assertEquals(1, game.lastResult);
        assertTrue(waitUntil(() -> game.dialogBox.isClosed(), 5000));
        press(FIRE);
        BattleSteps.waitMap();
        assertTrue(waitUntil(() -> GameDriver.idle(game), 10000));
    }

    @Test
    public void h_aBuyPromptOpenWhenTheBattleEndsClosesWithIt() {
        BattleSteps.startBattle("1", "1000", "1", "50");
        command(RIGHT); // shop
        press(FIRE); // the herb's buy prompt
        assertTrue((Boolean) field(hud(), "showDetail"));
        // as the refused purchase lets its scripts run, with a scene event that leaves the battle
        game.busyCount--;
        // Script `37 2 takes the game out of the battle while the buy prompt is still open.
        game.queueScript(new String[] {"`37", "2"}, true);
        BattleSteps.waitMap();
        assertFalse("no buy prompt left for the next battle", (Boolean) field(hud(), "showDetail"));
    }
}
