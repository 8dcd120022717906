package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The people of scene 1 move by their movers (2 px a frame): the elder (id 10, "still") stands,
 * the wanderer (11, "auto", range 2) walks about within 2 cells of (15,14), the guard (12,
 * "serial") walks his queue `51 64;`50 1;`51 -64;`50 1 from (3,16), and the slime (13, type 2,
 * "chase") at (16,3) paces while the player is far and chases once the player comes within 2
 * cells; touching the player starts a battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapNpcTest {

    /**
     * One game serves every test. The name order runs them as a, aa, ab, b, and b ends in a
     * battle, so it comes last.
     */
    private static RpgGame game;
    private static Level level;

    @BeforeClass
    public static void newGame() {
        GameDriver.toMainMenu();
        game = GameDriver.newGame();
        level = game.owner.level;
    }

    @Test
    public void a_eachMoverMovesItsActor() {
        Actor elder = level.findActor(10);
        Actor wanderer = level.findActor(11);
        Actor guard = level.findActor(12);
        Actor slime = level.findActor(13);
        boolean wandered = false;
        int guardMaxX = 0;
        boolean guardBack = false;
        // 120 samples 50 ms apart, about 6 s. That is enough for the guard to walk 64 px out and
        // back at 2 px a frame.
        for (int i = 0; i < 120; i++) {
            GameDriver.sleep(50);
            // Cell (6,5) is (96,80) with 16 px cells.
            assertEquals("still", 96, elder.x);
            assertEquals("still", 80, elder.y);
            wandered |= wanderer.x != 240 || wanderer.y != 224;
            // (240,224) is cell (15,14); 2 cells are 32 px.
            assertTrue("within 2 cells", Math.abs(wanderer.x - 240) <= 32 && Math.abs(wanderer.y - 224) <= 32);
            // The guard starts at x 48 (cell 3) and walks to 48 + 64 = 112. y 256 is row 16.
            assertTrue("queue walks right 64 and back", guard.x >= 48 && guard.x <= 112);
            assertEquals(256, guard.y);
            guardMaxX = Math.max(guardMaxX, guard.x);
            // Seeing x 48 again after x has reached 112 shows the `51 -64 step ran.
            guardBack |= guardMaxX == 112 && guard.x == 48;
            // the player is far: no chase, the slime paces within a cell of where it stands
            assertFalse(slime.chasing);
            // Cell (16,3) is (256,48). The slime paces only vertically, within 16 px.
            assertTrue(slime.x == 256 && Math.abs(slime.y - 48) <= 16);
        }
        assertTrue("wandered", wandered);
        assertEquals(112, guardMaxX);
        assertTrue("walked back", guardBack);
    }

    @Test
    public void aa_freeMovesReachTheirTargetsStraightAndSlanted() {
        Actor guard = level.findActor(12);
        ObjectQueue queue = new ObjectQueue();
        String[][] commands = {{"`52", "48"}, {"`90", "48", "224", "0"}, {"`90", "56", "192", "0"},
            {"`90", "88", "192", "0"}, {"`61"}}; // back to (48,256); up; up and right; right; stop
        for (String[] command : commands) {
            queue.add(command);
        }
        guard.setQueue(queue);
        assertTrue("at the last target", GameDriver.waitUntil(() -> guard.moving, 15000));
        // (88,192) is the last `90 target, and the `61 after it ends the queue there.
        assertEquals(88, guard.x);
        assertEquals(192, guard.y);
    }

    @Test
    public void ab_aSequenceRunsItsLoopsThenStops() {
        Actor elder = level.findActor(10);
        // Runs `89 on actor 10, the elder.
        game.queueScript(new String[] {"`89", "10", "0", "2"}, false);
        assertTrue("two loops, then finished", GameDriver.waitUntil(() -> elder.sprite.finished, 5000));
        // Once finished, frameIndex stays inside sequence 0.
        assertTrue(elder.sprite.frameIndex < elder.sprite.spriteData.getSequenceSize(0));
    }

    @Test
    public void b_theSlimeChasesANearPlayerAndContactStartsABattle() {
        Actor player = level.player;
        Actor slime = level.findActor(13);
        // At x 224 the player is still too far for the chase. Walking up then closes in until it
        // starts.
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> player.x >= 224, 3000));
        assertFalse("still far", slime.chasing);
        assertTrue("chase begins near", GameDriver.holdUntil(GameDriver.UP, () -> slime.chasing, 3000));
        assertTrue("within 2 cells", Math.abs(slime.startX - player.startX) <= 48 && Math.abs(slime.startY - player.startY) <= 48);
        // Contact starts the battle, which is stateIndex 1.
        assertTrue("battle", GameDriver.waitUntil(() -> (Byte) GameDriver.field(game, "stateIndex") == 1, 10000));
        assertFalse("the slime hides after the contact", slime.visible);
    }
}
