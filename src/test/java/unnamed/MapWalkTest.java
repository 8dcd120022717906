package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;

import Engine.Midlet;

/**
 * The map of the new game (scene 1: tileset mappic/1, /mapdata/1.map, 20x20 cells, walls 255 on
 * the border and on cells (7,7),(7,8)): the player walks with the arrow keys, 4 pixels a frame,
 * walls stop it, and the camera (the TileMap's cameraX/cameraY, which Level moves) follows it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest {

    /**
     * The tests share one game and run in name order: each one goes on from the player position
     * the previous one left.
     */
    private static RpgGame game;
    private static Level level;
    private static Actor player;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        level = game.owner.level;
        player = level.player;
    }

    @Test
    public void a_walksWithTheArrowKeysTheCameraFollowsAndTheBorderWallStopsIt() {
        TileMap map = level.map;
        assertEquals("/mapdata/1.map", map.mapPath);
        assertEquals("mappic/1", GameDriver.field(map, "tilesetName"));
        assertNotNull(GameDriver.field(map, "tileset"));
        assertEquals(400, map.tileLayer.length);
        assertTrue(level.actors.contains(player));
        assertEquals(160, player.x);
        assertEquals(160, player.y);
        // 320 px wide: centred on the player (x + 8 - 120); 320 px high: fits the screen, stays 0
        assertEquals(48, map.cameraX);
        assertEquals(0, map.cameraY);

        assertTrue(GameDriver.holdUntil(GameDriver.LEFT, () -> player.x <= 140, 3000));
        GameDriver.sleep(200);
        // The player moves 4 pixels a frame from x = 160, so it always stops on a multiple of 4.
        assertTrue("walked left", player.x <= 140 && player.x % 4 == 0);
        assertEquals(160, player.y);
        // While the camera is off the edge it stays centred: x + 8 - 120 = x - 112.
        assertEquals(player.x - 112, map.cameraX);

        // on to the border wall (cell column 0): the walk ends on column 1, camera at the edge
        GameDriver.holdUntil(GameDriver.LEFT, () -> false, 2000);
        // Column 0 is wall, so the walk ends at the left edge of column 1: 1 * 16 = 16.
        assertEquals(16, player.x);
        // Centring would give 16 - 112 < 0, so the camera is held at the map edge, 0.
        assertEquals(0, map.cameraX);
        GameDriver.press(GameDriver.LEFT, 3);
        assertEquals("still stopped", 16, player.x);
    }

    @Test
    public void b_walkingUpAgainstAWallCornerSlidesToTheOpenSide() {
        // Off the grid, below the wall cell (7,8) and the open cell (6,8): the up move with one
        // corner blocked nudges the player sideways to the open column, then it goes on up.
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> player.x >= 104, 3000));
        GameDriver.sleep(200);
        assertTrue(player.x > 96 && player.x < 112);
        assertTrue(GameDriver.holdUntil(GameDriver.UP, () -> player.y <= 112, 3000));
        // 96 is the left edge of column 6: the blocked corner pushed the player fully into the
        // open column.
        assertEquals(96, player.x);
    }

    @Test
    public void c_aKeyHeldWhenTheGameIsHiddenIsLetGo() {
        DisplayAccess keys = GameDriver.display();
        // The key is pressed without a release, so it stays held while the game is hidden.
        keys.keyPressed(GameDriver.DOWN);
        assertTrue("walking", GameDriver.waitUntil(() -> player.y > 120, 3000));
        Display display = Display.getDisplay(Midlet.instance);
        // Showing another Displayable hides the game canvas, which must pause it (phase 3).
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        assertTrue("paused", GameDriver.waitUntil(() -> GameCanvas.getPhase(Midlet.canvas) == 3, 5000));
        // Pausing clears the held key, so the later release and resume cannot leave the player
        // walking.
        assertEquals("the held key is let go", 0, KeyState.getKeys());
        keys.keyReleased(GameDriver.DOWN);
        display.setCurrent(Midlet.canvas);
        assertTrue(GameDriver.waitUntil(() -> GameCanvas.isRunning(Midlet.canvas), 5000));
        GameDriver.press(GameDriver.FIRE); // resumes
        int y = player.y;
        GameDriver.sleep(300);
        assertEquals("the player stands", y, player.y);
    }
}
