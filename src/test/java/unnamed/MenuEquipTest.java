package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.SOFT_LEFT;
import static unnamed.MenuSteps.key;

import org.junit.Test;

/**
 * Equipment page of the menu (left soft key on the map: scene event 7, `107 1): pick slot 0, see
 * the preview of the iron sword (201, attack +5), equip it, then remove it.
 */
public class MenuEquipTest {

    @Test
    public void equipsWithPreviewAndRemoves() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        BattleUnit hero = (BattleUnit) game.party.elementAt(0);
        // Equipping the sword moves stats[7] by its +5, from 12 to 17.
        assertEquals(12, hero.stats[7]);

        key(game, SOFT_LEFT, 1);
        key(game, FIRE, 2);   // slot cursor on slot 0 (weapon), empty
        key(game, FIRE, 4);   // "equip?"
        key(game, FIRE, 3);   // candidates for slot 0: the sword
        key(game, FIRE, 7);   // preview: gains in the order max HP, max MP, attack, ...
        BattleScreen menu = MenuSteps.menu(game);
        // statDeltas follows the preview order: index 2 is attack (+5) and index 0 is max HP (no
        // change).
        assertEquals(5, menu.statDeltas[2]);
        assertEquals(0, menu.statDeltas[0]);
        assertEquals("the preview leaves the hero as he was", 12, hero.stats[7]);
        // -1 means the slot is empty. The preview alone equips nothing.
        assertEquals(-1, hero.equipped[0]);

        key(game, FIRE, 2);
        assertEquals(201, hero.equipped[0]);
        assertEquals(17, hero.stats[7]);
        // used counts the equipped copy and goes back to 0 once the sword is removed.
        assertEquals(1, GameData.getItem(201).used);

        key(game, FIRE, 5);   // change / remove
        // DOWN moves the cursor from "change" to "remove".
        key(game, DOWN, 6);
        key(game, FIRE, 2);
        assertEquals(-1, hero.equipped[0]);
        assertEquals(12, hero.stats[7]);
        assertEquals(0, GameData.getItem(201).used);
    }
}
