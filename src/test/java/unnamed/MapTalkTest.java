package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FIRE on the elder (id 10, still, cell (6,5)) runs his talk script: a dialog with his portrait
 * (image 103) and the choice 要听|不用了; lastResult picks the branch. "不用了" leaves his flag
 * `28[1] at 0 so he asks again; "要听" tells the story and sets it, after which he says he has
 * told it.
 */
public class MapTalkTest {

    private static RpgGame game;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
    }

    @Test
    public void theElderAsksAndEachAnswerTakesItsBranch() {
        Actor player = game.owner.level.player;
        // Walks up to y 84, then left until the player faces actor 10.
        assertTrue(GameDriver.holdUntil(GameDriver.UP, () -> player.y <= 84, 3000));
        assertTrue("on the elder", GameDriver.holdUntil(GameDriver.LEFT, () -> player.facingId == 10, 3000));

        // The second choice comes first, so the flag stays 0 and the elder asks again for the
        // first choice.
        answer(1, "那就下次再说吧。");
        answer(0, "很久以前，这里住着一条龙……");

        // After the first choice the flag is set. A third talk gets the already-told line and no
        // choice list.
        talk();
        assertEquals("龙的故事你已经听过啦。", game.dialogBox.text);
        assertNull("no list", game.dialogBox.itemList);
        close();
    }

    @Test
    public void aChoiceListShrinksToItsItemsAndTextWithNoHeightShowsEveryLine() {
        ItemCarousel list = new ItemCarousel(new short[] {60, 100, 120, 66}, new short[] {184, 100, 8, 66}, null, false);
        Vector items = new Vector();
        for (int i = 0; i < 3; i++) {
            items.addElement(new Item(-1, 0, "选项" + i, "", 0, null, new short[] {-1}));
        }
        list.setItems(items);
        // Selects the third entry, then shrinks the list to one item. The selection falls back to
        // that item, and an empty list leaves nothing selected.
        list.select(2);
        Vector one = new Vector();
        one.addElement(items.elementAt(0));
        list.setItems(one);
        assertSame("back to the top", items.elementAt(0), list.selectedItem);
        list.setItems(new Vector());
        assertNull("nothing to select", list.selectedItem);

        // In source, "\\n" is a backslash and n, the game's line break in text. Two lines of 18 px
        // give 36.
        assertEquals("two lines of 18 px", 36, GameUtil.drawWrappedText(Image.createImage(240, 60).getGraphics(), "1\\n2", 0, 0, 0, 0, null));
    }

    /** Talks, picks answer choice (0 要听, 1 不用了) and checks the reply. */
    private void answer(int choice, String reply) {
        talk();
        DialogBox box = game.dialogBox;
        assertEquals("年轻人，要听听村子的故事吗？", box.text);
        // The box holds the same image instance that GameData keeps for "103".
        assertSame("portrait", GameData.peekImage("103"), box.iconImage);
        assertNotNull("choice list", box.itemList);
        assertTrue("typed out", GameDriver.waitUntil(() -> !box.finished, 3000));
        GameDriver.press(GameDriver.DOWN, choice);
        // The DOWN presses start from index 0, so the selected index equals choice.
        assertEquals(choice, box.itemList.selectedIndex);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("reply", GameDriver.waitUntil(() -> reply.equals(box.text) && !box.isClosed(), 3000));
        // lastResult carries the chosen index to the talk script.
        assertEquals(choice, game.lastResult);
        close();
    }

    private void talk() {
        GameDriver.press(GameDriver.FIRE);
        assertTrue("dialog", GameDriver.waitUntil(() -> !game.dialogBox.isClosed(), 3000));
    }

    /** FIRE shows the rest of the text, then closes the box. */
    private void close() {
        // Each poll presses FIRE, first for the rest of the text and then to close the box. idle()
        // ends the loop.
        assertTrue("closed", GameDriver.waitUntil(() -> {
            GameDriver.press(GameDriver.FIRE);
            return GameDriver.idle(game);
        }, 5000));
    }
}
