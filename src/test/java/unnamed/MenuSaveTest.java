/*
 * Drives save and load through the system menu in one new game, so the tests must run in name
 * order and share the menu and the saved position. Test a saves to slot 1, changes money, coins,
 * herbs, a quest and the hero's HP, then loads slot 1 and checks that each value came back. Test b
 * checks that a scene with saveMode 0 or a failing write leaves slot 2 empty. Test c loads that
 * empty slot, and test d goes back to the title and loads slot 1 from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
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
 * Save (menu state 37) and load (state 38, and the title's load slots) through the system menu of
 * the right soft key (scene event 8: `107 0, then `107 2 / `107 3 / `40 by the choice), record
 * store "rpg_v1_record" slots 0..2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {

    private static RpgGame game;
    private static BattleScreen menu;
    /**
     * Player position at the moment of the save in test a; test d checks it again, so test a must
     * run first.
     */
    private static int savedX, savedY;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        menu = MenuSteps.menu(game);
    }

    /**
     * Looked up on each call instead of kept in a field, so it follows whatever level the canvas
     * holds after a load.
     */
    private static Actor player() {
        return Midlet.canvas.level.player;
    }

    /** System menu entry 1 (save) or 2 (load), then slot `slot` and "yes" in the first prompt. */
    private static void slot(int entry, int slot) {
        // State 33 is the open system menu; entry 1 is save and entry 2 is load, which lead to
        // state 37 and state 38.
        key(game, SOFT_RIGHT, 33);
        GameDriver.press(DOWN, entry);
        key(game, FIRE, entry == 1 ? 37 : 38);
        GameDriver.press(DOWN, slot);
        // The slot cursor starts at 0, so this checks that the DOWN presses really reached the
        // slot.
        assertEquals(slot, menu.menuIndex);
        GameDriver.press(FIRE);
        // The first message is the confirm prompt, and closing it with FIRE takes its first
        // choice, yes.
        MenuSteps.message(game);
        MenuSteps.close(game);   // first choice: yes
    }

    /**
     * A load counts as done when no message or script runs, the player stands at the saved x,
     * stateIndex is 2 and the menu is in state 34; 20 s leaves time for the scene to reload.
     */
    private static void loaded() {
        assertTrue("loaded", GameDriver.waitUntil(() -> GameDriver.idle(game) && player().x == savedX
                && (Byte) GameDriver.field(game, "stateIndex") == 2 && menu.state == 34, 20000));
    }

    @Test
    public void a_loadRestoresWhatWasSaved() {
        // Walking up first makes the saved y differ from the start of 160, so the load has a real
        // y to restore.
        assertTrue(GameDriver.holdUntil(UP, () -> player().y <= 128, 5000));
        savedX = player().x;
        savedY = player().y;
        slot(1, 1);
        assertEquals(GameUtil.descriptionTable[26], MenuSteps.message(game));
        MenuSteps.close(game);
        assertTrue(GameDriver.waitUntil(() -> GameDriver.idle(game) && menu.state == 34, 5000));
        assertTrue(RpgGame.listSaves()[1].startsWith("\\f"));

        BattleUnit hero = (BattleUnit) game.party.elementAt(0);
        // Each change below, made after the save, is a value the load must undo: the position, 5
        // money, 1 coin, herbs down by 3, quest 0 of kind 3, and the hero's HP.
        assertTrue(GameDriver.holdUntil(RIGHT, () -> player().x >= savedX + 32, 5000));
        game.money = 5;
        game.coins = 1;
        GameData.changeItemCount(301, -3);
        GameData.tasks[0].kind = 3;
        hero.modifyStat(1, 7, true);

        // The expected values are those of the new game at save time: 300 money, 20 coins, 3
        // herbs, 1 old key and quest 0 of kind 2.
        slot(2, 1);
        loaded();
        assertEquals(savedY, player().y);
        assertEquals(300, game.money);
        assertEquals(20, game.coins);
        assertEquals(3, MenuSteps.held(301));
        assertEquals(1, MenuSteps.held(601));
        assertEquals(2, GameData.tasks[0].kind);
        assertEquals(1, game.party.size());
        assertEquals(60, ((BattleUnit) game.party.elementAt(0)).stats[1]);
        assertEquals(1, game.owner.level.sceneId);
    }

    @Test
    public void b_noSaveWhereTheScenesSaveModeForbidsItOrTheWriteFails() {
        // With saveMode 0 the scene refuses the save and shows text 27; the mode is then set back
        // to 1 for the next attempt.
        game.owner.level.saveMode = 0;
        slot(1, 2);
        assertEquals(GameUtil.descriptionTable[27], MenuSteps.message(game));
        MenuSteps.close(game);
        game.owner.level.saveMode = 1;

        // A null sprite name makes the write throw, which must also end in text 27; the finally
        // restores the name even when an assert fails.
        String sprite = player().sprite.spriteName;
        player().sprite.spriteName = null; // writeUTF throws: the record is not written
        try {
            slot(1, 2);
            assertEquals("not 'saved'", GameUtil.descriptionTable[27], MenuSteps.message(game));
            MenuSteps.close(game);
        } finally {
            player().sprite.spriteName = sprite;
        }
        // Neither attempt may leave a record, so slot 2 keeps the empty label 29, and test c
        // relies on that.
        assertEquals(GameUtil.descriptionTable[29], RpgGame.listSaves()[2]);
    }

    @Test
    public void c_anEmptySlotDoesNotLoad() {
        // Money is set to 7 so that any load from the empty slot would show as a changed value.
        game.money = 7;
        slot(2, 2);
        assertEquals(GameUtil.descriptionTable[36], MenuSteps.message(game));
        MenuSteps.close(game);
        assertEquals("back to the slots", 38, menu.state);
        key(game, SOFT_RIGHT, 34);
        assertEquals(7, game.money);
    }

    @Test
    public void d_theTitleLoadsASavedSlotAndRefusesAnEmptyOne() {
        // UP from the first entry moves to the last one, which runs `40 and leaves for the title.
        key(game, SOFT_RIGHT, 33);
        GameDriver.press(UP);   // last entry: back to the title (`40)
        GameDriver.press(FIRE);
        HomeScreen title = Midlet.canvas.pauseScene;
        assertTrue("intro", GameDriver.waitUntil(() -> (Byte) GameDriver.field(title, "screenState") == 6, 20000));
        assertTrue("main menu", GameDriver.waitUntil(() -> (Byte) GameDriver.field(title, "screenState") == 1, 20000));
        // Presses DOWN at most 7 times and stops as soon as selectedIndex is 1, whichever entry
        // the title starts on.
        for (int i = 0; i < 7 && (Integer) GameDriver.field(title, "selectedIndex") != 1; i++) {
            GameDriver.press(DOWN);   // to "continue" (the title may start there when a save exists)
        }
        GameDriver.press(FIRE);
        // State 5 is the title's slot list, and its cursor starts on slot 0, which these tests
        // never save to.
        assertTrue(GameDriver.waitUntil(() -> (Byte) GameDriver.field(title, "screenState") == 5, 5000));
        GameDriver.press(FIRE);   // slot 0: empty
        assertEquals(GameUtil.descriptionTable[36], MenuSteps.message(game));
        MenuSteps.close(game);
        GameDriver.press(DOWN);
        // One FIRE opens slot 1's prompt and the second answers yes; the same completion check as
        // in test a then applies.
        GameDriver.press(FIRE, 2);   // slot 1, yes
        loaded();
        assertEquals(savedY, player().y);
        assertEquals(300, game.money);
    }
}
