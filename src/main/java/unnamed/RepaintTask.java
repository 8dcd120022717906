/*
 * Timer task run every 41 ms that drives the canvas. Its first run performs the one-time game
 * init. Later runs repaint only (no scene, loading, or paused), carry out a deferred switch, or
 * tick and paint one frame. transitioning stays true around the tick, so a switchTo made during
 * update is queued in pendingScene and run on the next pass.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    
    private final GameCanvas canvas;
    
    RepaintTask(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }
    
    public final void run() {
        try {
            // phase control
            if (GameCanvas.getPhase(canvas) == 0) {
                // Phase 1 marks init under way; runs in phase 1, or in any phase other than 2, 3
                // or 4, return at once.
                GameCanvas.setPhase(canvas, (byte)1);
                GameCanvas.initGame(canvas);
                GameCanvas.setPhase(canvas, (byte)2);
                return;
            }

            if (GameCanvas.getPhase(canvas) != 2) {
                if (GameCanvas.getPhase(canvas) != 4) {
                    if (GameCanvas.getPhase(canvas) != 3) {
                        return;
                    }
                }
            }

            if (!GameCanvas.isRunning(canvas)) {
                return;
            }

            if (GameCanvas.isPainting(canvas)) {
                return;
            }

            // Phase 3 also lands here, so the pause prompt is repainted without ticking the scene.
            if (GameCanvas.getCurrentScene(canvas) == null || canvas.busy || (GameCanvas.getPhase(canvas) == 3)) {
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }

            if (GameCanvas.getPendingScene(canvas) != -1) {
                GameCanvas.switchToScene(canvas, GameCanvas.getPendingScene(canvas));
                GameCanvas.resetPending(canvas);
                return;
            }

            GameCanvas.setTransitioning(canvas, true);
            GameCanvas.setStartTime(canvas, System.currentTimeMillis());
            GameCanvas.tickScene(canvas);
            // While switching, RepaintThread does the repainting instead.
            if (!GameCanvas.isSwitching(canvas)) {
                canvas.repaint();
                canvas.serviceRepaints();
            }

            GameCanvas.setTransitioning(canvas, false);
            GameCanvas.incrementFrame(canvas);

            // Once a second, the frame count is reset and secondCount is stepped. The frame count is
            // cleared without being kept anywhere.
            if ((GameCanvas.getStartTime(canvas) - GameCanvas.getLastTime(canvas)) > 1000L) {
                GameCanvas.resetFrameCount(canvas);
                GameCanvas.setLastTime(canvas, GameCanvas.getStartTime(canvas));
                GameCanvas.nextSecond(canvas);
            }
            
        } catch (Exception ex) {
        }
    }
}
