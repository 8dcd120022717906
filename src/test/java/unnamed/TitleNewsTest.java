/*
 * Reads the one /news item straight from the resource (a count byte, then text, link and image
 * name), opens the news page through menu row 5 and checks HomeScreen's fields against it. It then
 * paints once without an image, which must not throw, and presses FIRE to open the link; the link
 * has to reach the emulator and the game has to shut down.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;

import Engine.Midlet;

/**
 * The title's news page shows an item of /news; its "open" key hands the item's link to the
 * platform and, like its "exit" key, ends the game (its own class: the game is gone after it).
 */
public class TitleNewsTest {

    @Test
    public void newsShowsAnItemAndOpeningItsLinkEndsTheGame() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/news"));
        assertEquals("one item in the data", 1, in.readByte());
        String[] item = {in.readUTF(), in.readUTF(), in.readUTF()};

        GameCanvas canvas = GameDriver.toMainMenu();
        HomeScreen title = canvas.pauseScene;
        // With an empty store the cursor starts on row 0, so five DOWN presses land on news.
        GameDriver.press(GameDriver.DOWN, 5);
        assertEquals(5, GameDriver.field(title, "selectedIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitUntil(() -> (Byte) GameDriver.field(title, "screenState") == 7, 5000));
        String image = item[2].substring(0, item[2].length() - 4);
        assertArrayEquals(new String[] {item[0], item[1], image}, (String[]) GameDriver.field(title, "newsItems"));
        assertEquals(item[0], GameDriver.field(GameDriver.field(title, "newsPanel"), "text"));
        assertNotNull("/" + image + ".png", GameDriver.field(title, "newsImage"));
        Field shown = HomeScreen.class.getDeclaredField("newsImage");
        shown.setAccessible(true);
        Object newsImage = shown.get(title);
        // Painting into a 240x320 offscreen image with no news image must not throw; the image is
        // put back afterwards.
        shown.set(title, null); // as when the item names an image that is not there
        title.paint(Image.createImage(240, 320).getGraphics());
        shown.set(title, newsImage);

        Vector<String> messages = new Vector<>();
        Message.addListener((level, heading, text, e) -> messages.addElement(text));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("link opened", GameDriver.waitUntil(() -> messages.size() > 0, 5000));
        assertTrue(messages.elementAt(0), messages.elementAt(0).endsWith(" " + item[1]));
        assertTrue("MIDlet destroyed", GameDriver.waitUntil(() -> (Boolean) GameDriver.field(Midlet.instance, "destroyed"), 5000));
        // A null music overlay shows the canvas has been torn down.
        assertNull("frame loop and music stopped", canvas.music);
    }
}
