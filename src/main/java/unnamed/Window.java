package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A script picture over the map (command 116), in screen coordinates: a sprite that plays one
 * sequence while it moves in a straight line from (x1, y1) to (x2, y2) at speed pixels a frame,
 * then another sequence where it arrives. With closeOnArrival that sequence plays once and the
 * window closes; otherwise it stays until command 116 closes it by id.
 */
public final class Window {
    public int id;
    private AnimatedSprite sprite;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int x;
    private int y;
    private short endSequence;
    private boolean closeOnArrival;
    private int step;
    private int steps;

    /**
     * The sequences come as the script's text, e.g. "0". A speed of 0 or less places the window at
     * its end at once.
     */
    public Window(int id, String spriteName, int x1, int y1, String startSequence, int x2, int y2, String endSequence, boolean closeOnArrival, int speed) {
        this.id = id;
        this.sprite = new AnimatedSprite();
        this.sprite.setSprite(spriteName);
        this.startX = this.x = x1;
        this.startY = this.y = y1;
        this.endX = x2;
        this.endY = y2;
        // Both sequence strings must be whole numbers, or parseInt throws.
        this.endSequence = (short) Integer.parseInt(endSequence);
        this.closeOnArrival = closeOnArrival;
        // The longer axis sets the frame count, rounded up.
        int distance = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (speed > 0 && distance > 0) {
            // E.g. distance 50 at speed 8 takes (50 + 7) / 8 = 7 frames.
            this.steps = (distance + speed - 1) / speed;
            this.sprite.setSequence(Integer.parseInt(startSequence));
        } else {
            this.arrive();
        }
    }

    private void arrive() {
        this.x = this.endX;
        this.y = this.endY;
        this.sprite.setSequence(this.endSequence);
        if (this.closeOnArrival) {
            // Playing once lets the sprite finish, which update reports as the end of the window.
            this.sprite.resetLoop(1);
        }
    }

    /**
     * Returns false once the window has finished and should be closed.
     */
    public final boolean update() {
        this.sprite.advance();
        // The last step calls arrive instead of interpolating, so the window ends exactly at (x2,
        // y2) in its end sequence.
        if (this.step < this.steps) {
            this.step++;
            if (this.step == this.steps) {
                this.arrive();
            } else {
                // Multiplying before dividing keeps the in-between positions accurate in integers.
                this.x = this.startX + (this.endX - this.startX) * this.step / this.steps;
                this.y = this.startY + (this.endY - this.startY) * this.step / this.steps;
            }
            return true;
        }
        // Without closeOnArrival this is always true, so the window stays until closed by id.
        return !(this.closeOnArrival && this.sprite.finished);
    }

    public final void paint(Graphics g) {
        this.sprite.drawAt(g, this.x, this.y);
    }

    public final void close() {
        this.sprite.unload();
    }
}
