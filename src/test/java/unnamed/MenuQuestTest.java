package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.LEFT;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_LEFT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.MenuSteps.key;

import org.junit.Test;

/**
 * Quest page of the menu (/bin/task.bin): repeatable quests in the left list (slime hunt, kind 3;
 * a hidden one, kind 0, shown as "？？？？" with no details), the others in the right list (visit
 * the elder, kind 2); FIRE opens the selected quest's details.
 */
public class MenuQuestTest {

    /**
     * selectedItem is private to the list, so it is read by reflection.
     */
    private static Item selected(BattleScreen menu, String list) {
        return (Item) GameDriver.field(GameDriver.field(menu, list), "selectedItem");
    }

    @Test
    public void listsTheQuestsAndOpensTheirDetails() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        BattleScreen menu = MenuSteps.menu(game);
        key(game, SOFT_LEFT, 1);
        key(game, LEFT, 29);
        key(game, FIRE, 30);   // left list
        // Two repeatable quests: the slime hunt and the hidden one.
        assertEquals(2, ((java.util.Vector) GameDriver.field(GameDriver.field(menu, "leftList"), "items")).size());
        assertEquals("\\f消灭史莱姆\\g", selected(menu, "leftList").name);
        key(game, FIRE, 32);
        assertEquals("奖励：金钱", GameData.tasks[selected(menu, "leftList").id].details);

        key(game, SOFT_RIGHT, 30);
        key(game, DOWN, 30);
        // The hidden quest (kind 0) shows the fixed name descriptionTable[42], not its own.
        assertEquals(GameUtil.descriptionTable[42], selected(menu, "leftList").name);
        // A plain press and a pause rather than key(): the state must stay at 30, and the sleep
        // gives it time to change if it were going to.
        GameDriver.press(FIRE);
        GameDriver.sleep(300);
        assertEquals("a hidden quest has no details", 30, menu.state);

        // the other list: taskTabIndex picks the list (the state number set, 30 here, is not used)
        GameDriver.press(RIGHT);
        // 1 selects the right list.
        assertEquals((byte) 1, GameDriver.field(menu, "taskTabIndex"));
        assertEquals("\\f拜访村长\\g", selected(menu, "rightList").name);
        key(game, FIRE, 32);
        assertEquals("村长好像有话要对你说。", GameData.tasks[selected(menu, "rightList").id].description);
        key(game, FIRE, 31);
        key(game, SOFT_RIGHT, 29);
        // Leaving to the quest page (29) resets the tab to the left list.
        assertEquals((byte) 0, GameDriver.field(menu, "taskTabIndex"));
    }
}
