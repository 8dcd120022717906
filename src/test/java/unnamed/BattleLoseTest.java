package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleSteps.hero;
import static unnamed.BattleSteps.hud;
import static unnamed.BattleSteps.phase;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.field;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.waitUntil;

import org.junit.Test;

import Engine.Midlet;

/**
 * The ogre keeper's script (`70 1 1001 1 51) starts a battle the level-1 hero cannot win; the
 * defeat runs the scene's defeat event, the results page leads back to the map, and the rest of
 * the script reads lastResult 0.
 */
public class BattleLoseTest {

    @Test
    public void ogreBattleLostReturnsToMapAndScriptSeesLastResult0() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        BattleUnit hero = hero();
        Actor player = Midlet.canvas.level.player;
        // Presses UP at most 20 times and stops as soon as the player faces actor 17, so the next
        // FIRE talks to that actor.
        for (int i = 0; i < 20 && player.facingId != 17; i++) {
            press(GameDriver.UP);
        }
        press(FIRE); // talk: "challenge the ogre?"
        assertTrue(waitUntil(() -> !game.dialogBox.isClosed(), 5000));
        GameDriver.sleep(1000); // the question types out; FIRE then takes the first choice
        press(FIRE);
        BattleSteps.waitBattle();
        Hud hud = hud();
        assertEquals(1001, hud.mapId);
        assertTrue(hud.canCast);

        // the ogre (speed 20) strikes first and hits for 38..42: the hero attacks while he stands
        while (waitUntil(() -> hud.battleEnded || field(hud, "activeUnit") == hero, 20000) && !hud.battleEnded) {
            // Every turn the hero gets is spent on an attack. The loop ends when the battle ends,
            // or when no hero turn comes within 20 s.
            BattleSteps.attack();
        }
        // lastResult 0 is the defeat. It is read before the map's script runs on.
        assertEquals(0, game.lastResult);
        assertTrue(hero.defeated);
        assertTrue("results page", waitUntil(() -> phase() == 5 && game.dialogBox.isClosed(), 20000));

        // FIRE on the results page leaves the battle.
        press(FIRE);
        BattleSteps.waitMap();
        // defeat event -4 set the money event to -6: it heals the party on the map
        BattleSteps.closeDialog();
        assertFalse(hero.defeated);
        // HP (stats[1]) is back at max HP (stats[2]).
        assertEquals(hero.stats[2], hero.stats[1]);
        // the keeper's script goes on with its lastResult == 0 branch
        assertTrue(waitUntil(() -> "哈哈，你还太弱了！".equals(game.dialogBox.text), 5000));
    }
}
