package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TileMover.canMove, the collision rule every mover uses, on the map the new game loads
 * (/mapdata/1.map: 20x20 cells, 255 = wall on the edge and on a few inner cells, 0 elsewhere)
 * with the player standing on cell (10,10).
 */
public class RulesMoveTest {

    @Test
    public void wallsAndTheMapEdgeRefuseAndAHeightStepOfMoreThanOneRefuses() {
        GameDriver.toMainMenu();
        RpgGame game = GameDriver.newGame();
        Level level = game.owner.level;
        Actor player = level.player;
        TileMap map = level.map;
        TileMover mover = GameData.getLayout("manual");
        // Cells are 16 px, so cell (10,10) starts at pixel 160 and the 20-cell width is 320 px.
        assertEquals(160, player.x);
        assertEquals(160, player.y);
        assertEquals(320, map.mapPixelWidth);

        assertTrue("grass", mover.canMove(player, 150, 175));
        assertFalse("edge wall cell (0,0)", mover.canMove(player, 5, 5));
        // 7*16+15 = 127 is the last pixel column of cell 7 (127/16 = 7); 8*16 = 128 is the top of
        // row 8.
        assertFalse("inner wall cell (7,8)", mover.canMove(player, 7 * 16 + 15, 8 * 16));
        assertTrue("cell (6,8) beside it", mover.canMove(player, 6 * 16 + 15, 8 * 16));
        assertFalse("left of the map", mover.canMove(player, -1, 160));
        // Rows cover pixels 0..319, so y 320 is the first pixel past the last row.
        assertFalse("below the map", mover.canMove(player, 160, 320));

        // Cells are stored row-major: row 10 * 20 columns + column 11 = 211.
        int cell = 10 * 20 + 11; // (11,10), right of the player
        try {
            map.collisionLayer[cell] = 2;
            // y 165 is row 10 (165/16 = 10), the player's own row.
            assertFalse("two up from the player's 0", mover.canMove(player, 11 * 16, 165));
            map.collisionLayer[cell] = 1;
            assertTrue("one up", mover.canMove(player, 11 * 16, 165));
        } finally {
            map.collisionLayer[cell] = 0;
        }
    }
}
