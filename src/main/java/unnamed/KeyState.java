/*
 * Keeps the current key as one bit in a static int. setKey maps number keys 0, 1, 3, 7 and 9
 * directly, and maps other keys through the canvas's game actions to bits from 1 to 2048. The list
 * widgets read the value with getKeys and clear it after a confirm.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
    private static int keys = 0;

    public static int getKeys() {
        return keys;
    }

    public static void clearKeys() {
        keys = 0;
    }

    public static void setKey(int code, boolean pressed) {
        int keyBit = -1;
        switch(code) {
            case Canvas.KEY_NUM0:
                keyBit = 128;
                break;
            case Canvas.KEY_NUM1:
                keyBit = 256;
                break;
            case Canvas.KEY_NUM3:
                keyBit = 512;
                break;
            case Canvas.KEY_NUM7:
                keyBit = 1024;
                break;
            case Canvas.KEY_NUM9:
                keyBit = 2048;
        }

        if (keyBit == -1) {
            switch(Midlet.canvas.getGameAction(code)) {
                // Game-action values -7 and -6 give bits 64 and 32. Any code left unmatched keeps
                // keyBit at -1 and is ignored.
                case -7:
                    keyBit = 64;
                    break;
                case -6:
                    keyBit = 32;
                    break;
                case Canvas.UP:
                    keyBit = 1;
                    break;
                case Canvas.LEFT:
                    keyBit = 4;
                    break;
                case Canvas.RIGHT:
                    keyBit = 8;
                    break;
                case Canvas.DOWN:
                    keyBit = 2;
                    break;
                case Canvas.FIRE:
                    keyBit = 16;
            }
        }

        // A press replaces any earlier bit, so getKeys holds at most one key and callers compare
        // it with ==. A release clears only its own bit, so releasing a key that has already been
        // replaced leaves the newer key set.
        if (keyBit != -1) {
            if (pressed) {
                keys = 0;
                keys |= keyBit;
            } else {
                keys &= ~keyBit;
            }
        }

    }
}
