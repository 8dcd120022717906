package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text (the title's about, help and news pages, the in-game guide), laid out like an
 * ItemCarousel: the text wraps inside bounds and moves a line at a time with up and down, and a
 * scroll bar is drawn in scrollBounds with the "system/13" tiles (track, top, bottom, thumb).
 */
public final class Dialog {
    private short[] bounds;
    private short[] scrollBounds;
    private TiledImage scrollBar;
    private String text;
    private int scrollY;
    // Height of the whole laid-out text, known once it has been painted.
    private int textHeight;
    private short keyDelay;

    public Dialog(short[] bounds, short[] scrollBounds) {
        this.bounds = bounds;
        this.scrollBounds = scrollBounds;
        this.scrollBar = new TiledImage("system/13", -4, -1);
    }

    public final void setText(String text) {
        this.text = text;
        this.scrollY = 0;
        this.textHeight = 0;
    }

    public final void paint(Graphics g) {
        g.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        TiledImage.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        if (this.text != null) {
            // The text starts scrollY pixels above the box and moves up as the page scrolls.
            int top = this.bounds[1] - this.scrollY;
            // The height given is the text's own, so drawWrappedText wraps every line instead of
            // stopping at the bottom of the box; the clip hides what lies outside.
            this.textHeight = GameUtil.drawWrappedText(g, this.text, this.bounds[0], top, this.bounds[2], 32767 - top, null) - top;
        }
        // range is zero or less when the text fits the box; the thumb then stays at the top.
        int range = this.textHeight - this.bounds[3];
        int thumbY = 7;
        if (range > 0) {
            // The thumb moves between the 7-pixel caps. E.g. height 200, tile 16, scrollY 50,
            // range 100: 7 + 170 * 50 / 100 = 92.
            thumbY += (this.scrollBounds[3] - (14 + this.scrollBar.tileHeight)) * this.scrollY / range;
        }
        // The track is drawn only between the two 7-pixel caps.
        TiledImage.setClip(this.scrollBounds[0], this.scrollBounds[1] + 7, this.scrollBounds[2], this.scrollBounds[3] - 14);
        this.scrollBar.fillTiles(g, this.scrollBounds[0], this.scrollBounds[1] + 7, this.scrollBounds[2], this.scrollBounds[3] - 14);
        TiledImage.setClip(this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3]);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1], 1);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1] + this.scrollBounds[3] - this.scrollBar.tileHeight, 2);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1] + thumbY, 3);
        // The full-screen clips are put back for whatever draws next.
        TiledImage.setClip(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Per frame: up and down scroll by one 18-pixel line, on the first frame and then every fifth
     * while held. Returns 1 for FIRE or the left soft key, 2 for the right soft key, else 0.
     */
    public final int getResult() {
        switch (KeyState.getKeys()) {
            case 1:
            case 2:
                // keyDelay runs 1, 2, 3, 4, 0 while the key is held, so a scroll happens on its
                // first frame and then every fifth.
                this.keyDelay = (short)(++this.keyDelay % 5);
                if (this.keyDelay == 1) {
                    int range = this.textHeight - this.bounds[3];
                    this.scrollY += KeyState.getKeys() == 1 ? -18 : 18;
                    // Before the first paint textHeight is 0, so range is negative and the clamps
                    // below leave scrollY at 0.
                    if (this.scrollY > range) {
                        this.scrollY = range;
                    }
                    // The lower clamp runs last, so text shorter than the box always stays at the
                    // top.
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                }
                return 0;
            case 16:
            case 32:
                this.keyDelay = 0;
                // The key is cleared so the screen that comes next does not see the same press.
                KeyState.clearKeys();
                return 1;
            case 64:
                this.keyDelay = 0;
                KeyState.clearKeys();
                return 2;
            default:
                this.keyDelay = 0;
                return 0;
        }
    }

    public final void dispose() {
        this.scrollBar.unload();
        this.scrollBar = null;
    }
}
