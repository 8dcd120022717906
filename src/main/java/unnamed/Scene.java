/*
 * Base class for canvas scenes: every hook is empty, and index stays -1 until GameCanvas.addScene
 * gives the scene a slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {

    public byte index;

    public GameCanvas owner;

    public Scene() {
        index = -1;
    }

    /**
     * Draws nothing for ASCII and full-width spaces; other characters are drawn with their
     * top-left corner at x, y.
     */
    public static final void drawGlyph(Graphics g, char ch, int x, int y) {
        if (ch == ' ' || ch == '\u3000') {
            return;
        }
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        return;
    }

    public void paint(Graphics g) {

    }

    public void init() {

    }

    public void dispose() {

    }

    public void update() {

    }

    public void onKey(int key) {
    }
}
