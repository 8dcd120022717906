package unnamed;

import static org.junit.Assert.assertTrue;

/**
 * Steps through the in-game menu (BattleScreen, RpgGame's private "menu") for the Menu* tests:
 * a key press and the menu state it must lead to, and the game's messages.
 */
final class MenuSteps {

    private MenuSteps() {
    }

    static BattleScreen menu(RpgGame game) {
        // menu is private in RpgGame, so it is read by reflection.
        return (BattleScreen) GameDriver.field(game, "menu");
    }

    /** Presses the key; the menu must reach state `to` (with no message open) within 5 s. */
    static void key(RpgGame game, int keyCode, int to) {
        GameDriver.press(keyCode);
        assertTrue("menu state " + to + ", is " + menu(game).state,
                GameDriver.waitUntil(() -> menu(game).state == to && game.dialogBox.isClosed(), 5000));
    }

    /** Waits for a message box and returns its text (the box stays open). */
    static String message(RpgGame game) {
        assertTrue("a message", GameDriver.waitUntil(() -> game.dialogBox.active, 5000));
        return game.dialogBox.text;
    }

    /**
     * Closes the open box: FIRE (the first press may only finish the typing), or waits out a timed
     * message. Done when the box is closed or shows another text (a script may open the next at once).
     */
    static void close(RpgGame game) {
        String shown = game.dialogBox.text;
        // At most 5 rounds of 300 ms. That is enough to finish the typing, close the box, or
        // outlast a short timed message before the final wait.
        for (int i = 0; i < 5; i++) {
            GameDriver.sleep(300);
            // != compares identity: any new text object counts as the next message, even one with
            // equal content.
            if (game.dialogBox.hasHeader || !game.dialogBox.active || game.dialogBox.text != shown) {
                break;
            }
            GameDriver.press(GameDriver.FIRE);
        }
        assertTrue("message closed", GameDriver.waitUntil(
                () -> game.dialogBox.isClosed() || game.dialogBox.text != shown, 5000));
    }

    /** Stock of an item (0 when not held). */
    static int held(int id) {
        Item item = GameData.getItem(id);
        // An item leaves the inventory when its count reaches 0, so total is read only for items
        // still held.
        return GameData.inventory.contains(item) ? item.total : 0;
    }
}
