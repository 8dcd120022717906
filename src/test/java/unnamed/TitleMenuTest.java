/*
 * Drives the title's main menu with GameDriver key presses and reads HomeScreen's private fields
 * by reflection to check each page it opens. The tests run in name order on one shared title and
 * canvas, so each must leave the menu on screen 1, and the volume tests chain: the first saves 20
 * to syscfg, the second starts from that 20 and restores it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import Engine.Midlet;

/**
 * The title's main menu (HomeScreen state 1) with an empty record store: about and help pages,
 * volume, the load slots and the "more games" link. Rows: 0 new game, 1 continue, 2 sound,
 * 3 help, 4 about, 5 news, 6 more games. Sound was answered "no": volume 0, muted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /**
     * Set once in toMenu and shared by every test, so state such as selectedIndex carries over
     * from one test to the next.
     */
    private static HomeScreen title;

    @BeforeClass
    public static void toMenu() {
        title = GameDriver.toMainMenu().pauseScene;
    }

    /**
     * The field is a byte, returned boxed by reflection, so the cast is to Byte.
     */
    static byte screen() {
        return (Byte) GameDriver.field(title, "screenState");
    }

    /** Moves the cursor to the row, presses FIRE and waits for the page. */
    static void open(int row, int page) {
        // Stops after seven DOWN presses, so a cursor that never reaches the row fails the check
        // below instead of looping forever.
        for (int i = 0; i < 7 && (Integer) GameDriver.field(title, "selectedIndex") != row; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(row, GameDriver.field(title, "selectedIndex"));
        GameDriver.press(GameDriver.FIRE);
        // Pages change on the frame loop, not inside press, so this polls for up to five seconds.
        assertTrue("page " + page, GameDriver.waitUntil(() -> screen() == page, 5000));
    }

    /**
     * RIGHT from volume 0: unmuting opens the music player, which can hold the frame a while (keys
     * pressed meanwhile are lost), so this waits for that frame to end.
     */
    static void unmute() {
        GameDriver.press(GameDriver.RIGHT);
        // From volume 0 one RIGHT gives exactly 10; the canvas's transitioning flag must also drop
        // before further keys count.
        assertTrue(GameDriver.waitUntil(() -> Midlet.canvas.music.volume == 10
                && !(Boolean) GameDriver.field(Midlet.canvas, "transitioning"), 5000));
    }

    /**
     * The key decides how the page is left: FIRE keeps the new volume, SOFT_RIGHT restores the
     * stored one.
     */
    static void back(int key) {
        GameDriver.press(key);
        assertTrue("main menu", GameDriver.waitUntil(() -> screen() == 1, 5000));
    }

    @Test
    public void aboutAndHelpShowTheTwoTextsOfHelpBin() throws Exception {
        // Read straight with DataInputStream.readUTF, so the expected texts come from the file
        // itself and not through GameUtil's reader.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/help.bin"));
        String about = in.readUTF();
        String help = in.readUTF();
        // Row 4 (about) opens page 3, whose text sits in primaryChoice; row 3 (help) opens page 4,
        // with its text in secondaryChoice.
        open(4, 3);
        assertEquals(about, GameDriver.field(GameDriver.field(title, "primaryChoice"), "text"));
        back(GameDriver.FIRE);
        open(3, 4);
        assertEquals(help, GameDriver.field(GameDriver.field(title, "secondaryChoice"), "text"));
        back(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void volumeMovesByTenFireKeepsItInSyscfgRightSoftRestores() throws Exception {
        Overlay music = Midlet.canvas.music;
        open(2, 2);
        unmute();
        // Trace: unmute gives 10, two RIGHT give 30, one LEFT gives 20.
        GameDriver.press(GameDriver.RIGHT, 2);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(20, music.volume);
        assertFalse("raising the volume unmutes", music.muted);
        back(GameDriver.FIRE);
        // FIRE wrote the volume into the first byte of record 1 of the syscfg store.
        RecordStore store = RecordStore.openRecordStore("syscfg", false);
        assertEquals(20, store.getRecord(1)[0]);
        store.closeRecordStore();

        open(2, 2);
        // Starts from the saved 20, so two steps give 40; SOFT_RIGHT then falls back to the stored
        // 20.
        GameDriver.press(GameDriver.RIGHT, 2);
        assertEquals(40, music.volume);
        back(GameDriver.SOFT_RIGHT);
        assertEquals(20, music.volume);
    }

    @Test
    public void volumeStopsAt100AndMutesAt0() {
        Overlay music = Midlet.canvas.music;
        open(2, 2);
        // From 20, eight steps reach 100, so the extra ones show the cap; eleven LEFT from 100 go
        // past 0 and stop there, muted.
        GameDriver.press(GameDriver.RIGHT, 10);
        assertEquals(100, music.volume);
        GameDriver.press(GameDriver.LEFT, 11);
        assertEquals(0, music.volume);
        assertTrue(music.muted);
        unmute();
        assertEquals(10, music.volume);
        assertFalse(music.muted);
        back(GameDriver.SOFT_RIGHT);
        assertEquals(20, music.volume);
    }

    @Test
    public void withoutSavesTheSlotsAreEmptyAndRefuseToLoad() {
        RpgGame game = Midlet.canvas.rpgGame;
        open(1, 5);
        // Each of the three slots shows the empty label descriptionTable[29].
        String[] labels = (String[]) GameDriver.field(title, "optionLabels");
        assertEquals(3, labels.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(GameUtil.descriptionTable[29], labels[i]);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitUntil(() -> !game.dialogBox.isClosed(), 2000));
        assertEquals(GameUtil.descriptionTable[36], game.dialogBox.text);
        assertFalse((Boolean) GameDriver.field(title, "confirming"));
        // The refusal closes without a key within ten seconds, and the load page stays open.
        assertTrue(GameDriver.waitUntil(() -> game.dialogBox.isClosed(), 10000));
        assertEquals(5, screen());
        back(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void moreGamesRequestsTheWapUrlAndStays() {
        Vector<String> messages = new Vector<>();
        // The emulator reports the platform request as a message whose text ends with the
        // requested URL.
        Message.addListener((level, title, text, e) -> messages.addElement(text));
        open(6, 1);
        assertTrue(GameDriver.waitUntil(() -> messages.size() > 0, 5000));
        assertTrue(messages.elementAt(0), messages.elementAt(0).endsWith(" " + Midlet.getProperty("WAPURL")));
        // A short wait lets an exit happen if one were coming; the menu is still on screen 1.
        GameDriver.sleep(300);
        assertEquals("no WAPEXIT: the game goes on", 1, screen());
    }
}
