package billing;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for an outside SMS billing service, which is not part of this game and which no
 * registry serves. It always answers unpaid: after doBwPay, update() gives {"3"} (failed) once.
 * Only a test's own code may set paid to make it answer {"2"} (paid); the game never sets it.
 */
public class BillingDialog {
    public static boolean paid;

    private boolean pending;

    public void doBwPay(int priceCode, int itemId, String description, boolean confirm, boolean overLimit) {
        pending = true;
    }

    /**
     * Null while nothing is asked; otherwise the answer, "2" paid or "3" failed, in element 0.
     */
    public String[] update() {
        if (!pending) {
            return null;
        }
        pending = false;
        return new String[] { paid ? "2" : "3" };
    }

    public void keyPressed(int gameAction) {
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }
}
