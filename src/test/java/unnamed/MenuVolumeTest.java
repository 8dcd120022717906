package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.LEFT;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.MenuSteps.key;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import Engine.Midlet;

/**
 * Volume page of the menu (state 40, system menu entry 3: `107 4): right/left step the music
 * volume by 10 (right unmutes, 0 mutes); FIRE keeps it in "syscfg", the right soft
 * key puts back what was set before.
 */
public class MenuVolumeTest {

    /**
     * Right soft key for the system menu (33), three entries down to volume, FIRE into the volume
     * page (40).
     */
    private static void open(RpgGame game) {
        key(game, SOFT_RIGHT, 33);
        GameDriver.press(DOWN, 3);
        key(game, FIRE, 40);
    }

    @Test
    public void stepsTheVolumeKeepsItOnFireAndPutsItBackOnCancel() throws Exception {
        GameDriver.toMainMenu();   // sound prompt answered "no": muted
        RpgGame game = GameDriver.newGame();
        Overlay music = Midlet.canvas.music;
        assertTrue(music.muted);
        int before = music.volume;
        // before <= 10, so before + 20 <= 30, and the three LEFT steps of 10 below are enough to
        // reach 0.
        assertTrue(before <= 10);

        open(game);
        GameDriver.press(RIGHT, 2);
        assertFalse(music.muted);
        // Two RIGHT steps of 10 each.
        assertEquals(before + 20, music.volume);
        key(game, FIRE, 34);
        // false: the store must already exist, written by the FIRE above.
        RecordStore store = RecordStore.openRecordStore("syscfg", false);
        // The first byte of record 1 holds the kept volume.
        assertEquals(before + 20, store.getRecord(1)[0]);
        store.closeRecordStore();

        open(game);
        GameDriver.press(LEFT, 3);   // down to 0, which mutes, and no lower
        assertEquals(0, music.volume);
        assertTrue(music.muted);
        // Cancelling restores the kept before + 20 and unmutes; the 0 just set is dropped.
        key(game, SOFT_RIGHT, 34);
        assertEquals(before + 20, music.volume);
        assertFalse(music.muted);
    }
}
