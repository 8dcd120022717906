/*
 * Background loop that, every 100 ms until the canvas's repaint flag is cleared, repaints only
 * while a switch or the active overlay is on, so the loading screen keeps animating.
 */
package unnamed;

final class RepaintThread extends Thread {

    private final GameCanvas canvas;

    RepaintThread(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public final void run() {
        while (GameCanvas.isRepaintThreadRunning(canvas)) {
            try {
                if (GameCanvas.isSwitching(canvas)) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                Thread.sleep(100L);
                Thread.yield();
            } catch (Exception ex) {
            }
        }
    }
}
