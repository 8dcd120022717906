package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/**
 * GameData's item table and inventory (both Hashtables keyed by IntKey) and the level-up cost,
 * on the real /bin tables. No screen: the loaders only need the MIDlet object.
 */
public class RulesDataTest {

    @BeforeClass
    public static void load() {
        // The loaders reach the MIDlet instance, so one must exist; no display is needed.
        new Midlet();
        GameData.loadItemInfo();
        GameData.loadProperties();
    }

    @Test
    public void changeItemCountAddsCapsAndRemovesAtZero() {
        Item herb = GameData.getItem(301);
        assertEquals("药草", herb.name);
        assertNull(GameData.getItem(999));
        assertFalse("unknown item", GameData.changeItemCount(999, 1));

        // In these calls the result is true only when the 99 cap clipped the addition; 0 + 2 is
        // not clipped.
        assertFalse(GameData.changeItemCount(301, 2));
        // IntKey compares by value, so a fresh key finds the stored entry.
        assertSame("a new IntKey finds the stored one", herb, GameData.inventory.get(new IntKey(301)));
        assertFalse(GameData.changeItemCount(301, 3));
        // The bag starts without herbs: 2 + 3 = 5.
        assertEquals(5, herb.total);

        assertTrue("99 is the cap", GameData.changeItemCount(301, 200));
        // 5 + 200 is clipped to 99.
        assertEquals(99, herb.total);

        GameData.changeItemCount(301, -99);
        assertEquals(0, herb.total);
        assertFalse("none left: out of the bag", GameData.inventory.containsKey(new IntKey(301)));

        // taking more than there is does not refuse: the count stops at 0 and the item goes
        GameData.changeItemCount(302, 1);
        GameData.changeItemCount(302, -5);
        assertEquals(0, GameData.getItem(302).total);
        assertFalse(GameData.inventory.containsKey(new IntKey(302)));
    }

    @Test
    public void upgradeCostIsTheTableLessExperienceAndStaysPositiveAtLevel99() {
        BattleUnit hero = new BattleUnit(1, true);
        hero.stats[0] = 98;
        hero.stats[14] = 100;
        // The table value for level 98 is 850000; with 100 experience already gained the cost is
        // 849900.
        assertEquals(850000 - 100, GameUtil.expToNextLevel(hero));
        // Hud levels up while the cost is <= 0; at 99 levelUp refuses, so the cost must stay > 0
        hero.stats[0] = 99;
        hero.stats[14] = 5000000;
        assertEquals(1, GameUtil.expToNextLevel(hero));
    }
}
