/*
 * One-shot thread started by switchTo. It initialises the new current scene, waits for the loading
 * bar to finish unless the scene is a GameScene, then clears the canvas's switch flags and frees
 * the loading screen.
 */
package unnamed;

final class SceneLoaderThread extends Thread {

    private final GameCanvas canvas;

    SceneLoaderThread(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public final void run() {
        // nextScene is set before init so setActive can see which scene is loading.
        GameCanvas.setNextScene(canvas, GameCanvas.getCurrentScene(canvas));
        GameCanvas.getCurrentScene(canvas).init();
        if (!(GameCanvas.getNextScene(canvas) instanceof GameScene)) {
            while (!canvas.loadingFinished) {
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
            }
        }
        // Clearing busy allows key presses and new switches again.
        canvas.busy = false;
        GameCanvas.resetPending(canvas);
        GameCanvas.clearSwitching(canvas);
        canvas.disposeLoadingScreen();
        GameCanvas.setNextScene(canvas, null);
    }

}
