package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/**
 * Starts the real game headless and follows it from startApp to the title's main menu.
 */
public class StartTest {

    @BeforeClass
    public static void startGame() {
        // Both tests share this one started host.
        GameDriver.start();
    }

    @Test
    public void startsAndAnswersTheSoundPrompt() {
        assertTrue("startApp shows the canvas", GameDriver.waitUntil(() -> Midlet.canvas != null, 10000));
        GameCanvas canvas = Midlet.canvas;
        // WAPURL is read from the MIDlet properties. TitleMenuTest matches the "more games"
        // request against it.
        assertEquals("http://localhost/", Midlet.getProperty("WAPURL"));

        // The first run of the frame loop is initGame (phase 1); after it the loop ticks in phase 2.
        assertTrue("frame loop runs", GameDriver.waitUntil(() -> GameCanvas.getPhase(canvas) == 2, 10000));
        // rpgGame exists once initGame has run.
        assertNotNull(canvas.rpgGame);

        // Logos and loading screen, then RpgGame switches to the title (HomeScreen, its state 0),
        // which asks about sound. The switch is over when RpgGame's transitioning flag drops.
        assertTrue("title reached", GameDriver.waitUntil(() -> GameCanvas.getCurrentScene(canvas) == canvas.rpgGame
                && GameDriver.field(canvas.rpgGame, "currentState") == canvas.pauseScene
                && !(Boolean) GameDriver.field(canvas.rpgGame, "transitioning"), 30000));
        // screenState 0 is the sound question.
        assertEquals((byte) 0, GameDriver.field(canvas.pauseScene, "screenState"));

        // The right soft key answers "no": sound muted, the intro plays, the main menu follows.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // muted is set first. The intro then plays before state 1, hence the long wait.
        assertTrue("prompt answered", GameDriver.waitUntil(() -> canvas.music.muted, 5000));
        assertTrue("main menu", GameDriver.waitUntil(() -> (Byte) GameDriver.field(canvas.pauseScene, "screenState") == 1, 30000));
    }

    @Test
    public void theLogoSceneCountsItsLogosAfreshOnEachInit() {
        // A separate scene, not the running one. A second init reporting 1 rather than 2 shows
        // init resets the count.
        GameScene logos = new GameScene();
        logos.init();
        logos.dispose();
        logos.init();
        assertEquals("one /logo*.png in the data", (byte) 1, GameDriver.field(logos, "logoCount"));
    }
}
