package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Engine.Midlet;

/**
 * The title's "continue" entry with a save: the game is saved on the map, the system menu's TITLE
 * entry (script command 40) goes back to the title, and the slot is loaded from there.
 */
public class TitleSaveTest {

    private static HomeScreen title;

    static Object titleField(String name) {
        return GameDriver.field(title, name);
    }

    @Test
    public void aSavedSlotIsListedChosenFirstAndLoads() {
        title = GameDriver.toMainMenu().pauseScene;
        // Only an empty record store puts the cursor on row 0.
        assertEquals("no save: the cursor starts on new game", 0, titleField("selectedIndex"));
        RpgGame game = GameDriver.newGame();

        // 77 coins go into slot 0. The 5 added after the save are never saved, so loading must
        // give 77, not 82.
        game.addCoins(77, true);
        game.saveOrLoad(0, true);
        // Saving finishes on the frame loop, so the test waits for idle.
        assertTrue("saved", GameDriver.waitUntil(() -> GameDriver.idle(game), 10000));
        game.addCoins(5, true);

        // System menu (right soft key), cursor up wraps to its last entry, TITLE.
        Object menu = GameDriver.field(game, "menu");
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // State 33 is the system menu.
        assertTrue("system menu", GameDriver.waitUntil(() -> (Byte) GameDriver.field(menu, "state") == 33, 5000));
        GameDriver.press(GameDriver.UP);
        // UP from cursor 0 wraps to 5, the last entry, TITLE.
        assertEquals((short) 5, GameDriver.field(menu, "cursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("title", GameDriver.waitUntil(() -> GameDriver.field(game, "currentState") == title
                && (Byte) titleField("screenState") == 1 && !(Boolean) GameDriver.field(game, "transitioning"), 30000));

        assertEquals("a save: the cursor starts on continue", 1, titleField("selectedIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitUntil(() -> (Byte) titleField("screenState") == 5, 5000));
        String[] labels = (String[]) titleField("optionLabels");
        // Slot 0 no longer shows the empty text, and slot 1 still does.
        assertFalse(labels[0], labels[0].endsWith(GameUtil.descriptionTable[29]));
        assertEquals(GameUtil.descriptionTable[29], labels[1]);

        // An empty slot next to a used one still refuses.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitUntil(() -> !game.dialogBox.isClosed(), 2000));
        assertEquals(GameUtil.descriptionTable[36], game.dialogBox.text);
        assertTrue(GameDriver.waitUntil(() -> game.dialogBox.isClosed(), 10000));

        // The used slot asks first; right soft answers no, FIRE loads.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("asks", (Boolean) titleField("confirming"));
        // The right soft key answers no and stays on page 5.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse((Boolean) titleField("confirming"));
        assertEquals((byte) 5, titleField("screenState"));
        // The first FIRE asks again and the second confirms the load.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // stateIndex 2 is the map.
        assertTrue("map", GameDriver.waitUntil(() -> (Byte) GameDriver.field(game, "stateIndex") == 2
                && GameDriver.idle(game), 30000));
        assertEquals("the save's coins", 77, game.coins);
    }
}
