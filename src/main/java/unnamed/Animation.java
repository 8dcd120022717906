package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Engine.Midlet;

/**
 * A screen effect. Kinds below 10 are drawn here over the whole 240x320 screen, with x as the
 * colour (0xRRGGBB) and y as a second colour:
 * 0 fades out to x, 1 fades in from x, 2 fades a tint of x in up to intensity and then holds it
 * as kind 4, 3 fades such a tint out from intensity, 4 holds the tint at intensity, 7 fades the
 * effect out from where it is (command 98), 8 flashes y four times and then fades out to x.
 * Other built-in numbers end at once. Any kind from 10 up is a sprite id: that sprite's sequence
 * 0 plays with its origin at (x, y) and loops until removed. intensity runs from 1 to 15, 15
 * being opaque.
 * An effect created with hold set holds the script queue (started, with RpgGame's busyCount and
 * pendingBilling raised, as command 98 does) until finish(): the fades and the flash release it
 * when they reach their end, a sprite then plays its sequence once.
 * visible picks where RpgGame draws the effect: set, in front of the dialog box, else behind it.
 * layer is the RpgGame state the effect belongs to (-1 and 0 for effects outside RpgGame).
 */
public final class Animation {
    public byte layer;
    public int id;
    public int kind;
    public boolean visible;
    public boolean started;
    public boolean finished;
    public byte intensity = 15;
    public int x;
    public int y;
    private AnimatedSprite sprite;
    // Strength drawn by the built-in kinds, 0 to 15.
    private int alpha;
    private int tick;
    // A see-through strip of the tint, 240x16, drawn 20 times down the screen; made again only
    // when the colour or strength changes.
    private Image tint;
    private int tintArgb;

    public Animation(byte layer, int id, int kind, boolean visible, boolean hold, int x, int y) {
        this.layer = layer;
        this.id = id;
        this.kind = kind;
        this.visible = visible;
        this.x = x;
        this.y = y;
        // Kinds from 10 up name a sprite by their own number, e.g. kind 12 loads sprite "12".
        if (kind >= 10) {
            this.sprite = new AnimatedSprite();
            this.sprite.setSprite(Integer.toString(kind));
            this.sprite.setSequence(0);
            if (hold) {
                // A held sprite plays its sequence once, so it can finish and let the queue go;
                // without hold it loops.
                this.sprite.resetLoop(1);
            }
        } else if (kind == 1 || kind == 3 || kind == 4) {
            this.alpha = 15;
        }
        if (hold) {
            this.started = true;
            RpgGame game = Midlet.canvas.rpgGame;
            game.busyCount++;
            game.pendingBilling++;
        }
    }

    public final void update() {
        if (this.sprite != null) {
            this.sprite.advance();
            // Command 98 on a sprite ends it at once instead of fading it.
            if (this.sprite.finished || this.kind == 7) {
                this.finished = true;
            }
            return;
        }
        switch (this.kind) {
            case 0:
                if (++this.alpha >= 15) {
                    this.finished = true;
                }
                return;
            case 2:
                if (this.alpha < this.intensity) {
                    this.alpha++;
                    return;
                }
                // Once the tint reaches intensity the effect becomes a hold and the queue goes on;
                // the tint stays on screen.
                this.kind = 4;
                finish();
                return;
            case 3:
                if (this.alpha > this.intensity) {
                    this.alpha = this.intensity;
                }
            // Kind 3 falls through: after its strength is cut to intensity it fades like kind 1.
            case 1:
            case 7:
                if (--this.alpha <= 0) {
                    this.alpha = 0;
                    this.finished = true;
                }
                return;
            case 4:
                this.alpha = this.intensity;
                return;
            case 8:
                // Eight frames of flashing, then the fade.
                if (++this.tick > 8 && ++this.alpha >= 15) {
                    this.finished = true;
                }
                return;
            default:
                this.finished = true;
        }
    }

    public final void paint(Graphics g) {
        if (this.sprite != null) {
            this.sprite.drawAt(g, this.x, this.y);
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (this.kind == 8 && this.tick <= 8) {
            // Even ticks fill the screen with y and odd ticks draw nothing, so the screen blinks.
            if ((this.tick & 1) == 0) {
                g.setColor(this.y);
                g.fillRect(0, 0, 240, 320);
            }
            return;
        }
        if (this.alpha >= 15) {
            g.setColor(this.x);
            g.fillRect(0, 0, 240, 320);
        } else if (this.alpha > 0) {
            // 15 steps of 17 cover the alpha range 0 to 255.
            int argb = this.alpha * 17 << 24 | this.x & 0xFFFFFF;
            if (this.tint == null || this.tintArgb != argb) {
                // A 16-row strip keeps the pixel array small; it is tiled down the screen below.
                int[] rgb = new int[240 * 16];
                for (int i = 0; i < rgb.length; i++) {
                    rgb[i] = argb;
                }
                this.tint = Image.createRGBImage(rgb, 240, 16, true);
                this.tintArgb = argb;
            }
            for (int ty = 0; ty < 320; ty += 16) {
                g.drawImage(this.tint, 0, ty, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Lets the script queue go on if this effect holds it.
     */
    public final void finish() {
        // The started check lets finish be called more than once while lowering the counters only
        // once.
        if (this.started) {
            this.started = false;
            RpgGame game = Midlet.canvas.rpgGame;
            game.busyCount--;
            game.pendingBilling--;
        }
    }

    /**
     * This frees only the images and does not call finish, so an effect still holding the queue
     * must be finished separately.
     */
    public final void release() {
        this.tint = null;
        if (this.sprite != null) {
            this.sprite.unload();
            this.sprite = null;
        }
    }
}
