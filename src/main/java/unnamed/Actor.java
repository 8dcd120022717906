/*
 * Holds one map actor's position, animation and per-tick movement. The constructor loads the
 * sprite and picks its animation sequence. update runs each tick, hands movement decisions to the
 * owning TileMover through onUpdate, move and onIdle, and then adds dx and dy to x and y. render
 * draws the sprite, plus an optional effect tile and shadow, relative to the camera. The sequence
 * number is state*4 + frame, plus 8 when flipped, so setState, setFrame and tryMove all pass
 * through updateFrame.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public byte type;
    public boolean visible = true;
    public short x;
    public short y;
    public byte height;
    public Object[] params;
    public short id;
    /**
     * Pixels per step, set by setSize from the table 1, 2, 4, 8, 16.
     */
    public byte stepSize;
    public boolean dead;
    private TileMover owner;
    public ObjectQueue queue;
    public byte param;
    public boolean moving;
    public boolean active = true;
    public byte knockbackPhase;
    public short baseX;
    public short baseY;
    public short startX;
    public short startY;
    public short dx;
    public short dy;
    public short presetDx;
    public short presetDy;
    public boolean stepping;
    /**
     * Counts down in update while stepping; once it goes below zero, stepping ends and the owner's
     * onIdle runs.
     */
    public short stepCounter;
    /**
     * Steps still to take. update asks onUpdate for new movement only when this is zero or less,
     * and each successful move decreases it by one. setOwner resets it to zero.
     */
    public byte delay;
    public byte direction;
    /**
     * Set by setPending; on the next update that is not mid-step, the actor turns to pendingState
     * and queues params as a script.
     */
    public boolean pending;
    private byte pendingState;
    /**
     * Direction saved while a pending action runs; update restores it on the next idle tick and
     * then sets it to -1, meaning nothing to restore.
     */
    public byte queuedFrame;
    public boolean stepHandled;
    /**
     * Static switch shared by every actor; while it is false, update skips movement for all of
     * them and resets each one to state 0.
     */
    public static boolean globalUpdate = true;
    public boolean enabled = true;
    public AnimatedSprite sprite;
    /**
     * Starts at -1, so the first setFrame with any value from 0 to 3 counts as a change and
     * refreshes the sequence.
     */
    public byte frame = -1;
    public byte state;
    public AnimatedSprite shadow;
    public short facingId = -1;
    public boolean flipped;
    /**
     * Effect variant: 0 means no effect tile, and render draws tile variant - 1.
     */
    private byte variant;
    private TiledImage effect;
    public boolean chasing;
    public short hiddenTicks;

    /**
     * Sprite must be created before updateFrame runs, since updateFrame reads this.sprite; the
     * order setSize, sprite, setState, updateFrame depends on that.
     */
    public Actor(int id, int type, byte state, byte sizeIndex, String spriteName, TileMover owner, ObjectQueue queue, byte param, Object[] params) {
        this.type = (byte) type;
        this.id = (short) id;
        this.setSize(sizeIndex);
        this.sprite = new AnimatedSprite();
        this.sprite.setSprite(spriteName);
        this.setState(state);
        this.updateFrame();
        // setOwner and setQueue also clear delay, moving, stepping and stepCounter.
        this.setOwner(owner);
        this.setQueue(queue);
        this.param = param;
        this.params = params;
        this.owner = owner;
    }

    /**
     * After this, sprite is null, so render draws nothing and update stops advancing animation.
     */
    public final void dispose() {
        this.sprite.unload();
        this.sprite = null;
        if (this.effect != null) {
            this.effect.unload();
            this.effect = null;
        }
        if (this.shadow != null) {
            this.shadow.unload();
            this.shadow = null;
        }
    }

    public final void setOwner(TileMover owner) {
        this.owner = owner;
        this.delay = 0;
    }

    public final void setQueue(ObjectQueue queue) {
        this.queue = queue;
        this.moving = false;
        this.stepping = false;
        this.stepCounter = 0;
    }

    public final void setPending(int state) {
        this.pending = true;
        this.pendingState = (byte) state;
    }

    /**
     * The new position also becomes the start position used by isClear. The owner, if there is
     * one, is notified before the direction is applied, and the direction doubles as the animation
     * frame.
     */
    public final void setPosition(int x, int y, byte direction) {
        this.x = this.startX = (short) x;
        this.y = this.startY = (short) y;
        if (this.owner != null) {
            this.owner.resetActor(this);
        }
        this.direction = direction;
        this.setFrame(direction);
    }

    /**
     * Passing true sets flipped with no check. Passing false first tests the 16x16 box at (x, y)
     * against the collision layer and returns unchanged if the test fails.
     */
    public final void tryMove(boolean flipped) {
        if (!flipped) {
            // All four corners must lie on the map with tile values no more than one apart.
            Level level = Midlet.canvas.level;
            short left = this.x;
            short top = this.y;
            // Corner pairs in the order top-left, top-right, bottom-left, bottom-right. The offset
            // 15 is the last pixel of a 16-pixel box: x = 32 gives columns 32 and 47, both in tile
            // column 2.
            int[] corners = new int[]{left, top, left + 16 - 1, top, left, top + 16 - 1, left + 16 - 1, top + 16 - 1};
            int[] tiles = new int[]{0, 0, 0, 0};
            for (int i = 0; i < 4; i++) {
                TileMap map = level.map;
                int cx = corners[i << 1];
                int cy = corners[(i << 1) + 1];
                int tile;
                if (cx >= 0 && cx < map.mapPixelWidth && cy >= 0 && cy < map.mapPixelHeight) {
                    int value;
                    // Collision bytes are signed in Java; adding 256 turns a negative byte back
                    // into 0..255, e.g. -1 becomes 255. The row index is multiplied by the column
                    // count.
                    if ((value = map.collisionLayer[cy / 16 * map.mapCols + cx / 16]) < 0) {
                        value += 256;
                    }
                    tile = value;
                } else {
                    // A corner off the map reads as 255, the same as a blocked tile, so the method
                    // returns at once.
                    tile = 255;
                }
                tiles[i] = tile;
                if (tiles[i] == 255) {
                    return;
                }
            }
            // Only edge neighbours are compared (0-1 top, 0-2 left, 3-1 right, 3-2 bottom), never
            // the diagonals. Tiles 3, 4, 4, 5 pass; tiles 3, 5, 4, 4 fail on the top edge.
            if (Math.abs(tiles[0] - tiles[1]) > 1 || Math.abs(tiles[0] - tiles[2]) > 1 || Math.abs(tiles[3] - tiles[1]) > 1 || Math.abs(tiles[3] - tiles[2]) > 1) {
                return;
            }
        }
        this.flipped = flipped;
        this.updateFrame();
    }

    /**
     * Example: state 1, frame 2 selects sequence 6, or 14 when flipped. If setSequence rejects the
     * flipped sequence, the unflipped one is used instead. In state 2 the sequence and height are
     * left unchanged.
     */
    public final void updateFrame() {
        if (this.state != 2) {
            int base = (this.state << 2) + this.frame;
            int offset = this.flipped ? 8 : 0;
            if (!this.sprite.setSequence(base + offset)) {
                this.sprite.setSequence(base);
            }
            SpriteData spriteData = this.sprite.spriteData;
            short frameIndex = this.sprite.getCurrentFrame();
            // Height is entry 5 minus entry 4 of the current frame's record; render uses it to
            // raise the effect and shadow above the sprite.
            this.height = (byte) (spriteData.frames[frameIndex][5] - spriteData.frames[frameIndex][4]);
        }
    }

    /**
     * Ignores values outside 0..3 and the current frame.
     */
    public final void setFrame(byte frame) {
        if (frame != this.frame && frame >= 0 && frame < 4) {
            this.frame = frame;
            this.updateFrame();
        }
    }

    /**
     * Valid sizes are 0 to 4, so size 3 gives 8. Larger values index past the table and throw.
     */
    public final void setSize(int size) {
        this.stepSize = new byte[]{1, 2, 4, 8, 16}[size];
    }

    public final byte getFrame() {
        return this.frame;
    }

    /**
     * Ignores values outside 0..2 and the current state.
     */
    public final void setState(byte state) {
        if (state != this.state && state >= 0 && state < 3) {
            this.state = state;
            this.updateFrame();
        }
    }

    public final TileMover getOwner() {
        return this.owner;
    }

    public final void update() {
        block: {
            if (this.id != -1 && globalUpdate && this.enabled && this.owner != null) {
                TileMover mover = this.owner;
                // The counter only decreases while stepping. When a step ends, onIdle runs in the
                // same tick, so the code below can start new movement without waiting a tick.
                if (this.stepping && --this.stepCounter < 0) {
                    this.stepping = false;
                    mover.onIdle(this);
                }
                if (!this.stepping) {
                    // A pending action takes priority for one tick: the current direction is saved
                    // so it can be restored on the next idle tick, and the rest of this tick's
                    // movement is skipped.
                    if (this.pending) {
                        this.queuedFrame = this.direction;
                        this.setFrame(this.pendingState);
                        mover.game.rpgGame.queueScript(this.params, false);
                        this.pending = false;
                        break block;
                    }
                    if (this.queuedFrame != -1) {
                        this.setFrame(this.queuedFrame);
                        this.queuedFrame = -1;
                    }
                    // Velocity is cleared on every idle tick, so any movement in this tick comes
                    // from onUpdate or move.
                    this.dy = 0;
                    this.dx = 0;
                    // If onUpdate leaves delay above zero, a step begins in this same tick.
                    if (this.delay <= 0) {
                        mover.onUpdate(this);
                    }
                    if (this.delay > 0) {
                        // A failed move ends the tick without stepping or using up delay, so the
                        // move is tried again next tick.
                        if (!mover.move(this)) {
                            break block;
                        }
                        this.stepping = true;
                        this.delay--;
                    }
                }
                // This runs on every tick, including mid-step, because dx and dy are cleared only
                // on the next idle tick.
                if (this.dx != 0 || this.dy != 0) {
                    this.x += this.dx;
                    this.y += this.dy;
                }
            } else {
                this.setState((byte) 0);
            }
        }
        // Animation advances even while movement is switched off; the shadow advances only while
        // it is visible.
        if (this.sprite != null) {
            this.sprite.advance();
            if (this.shadow != null && this.shadow.visible) {
                this.shadow.advance();
            }
        }
    }

    /**
     * The shadow is created only once when switched on and unloaded when switched off; repeating
     * the same value does nothing.
     */
    public final void setShadow(boolean on) {
        if (on) {
            if (this.shadow == null) {
                this.shadow = new AnimatedSprite();
                this.shadow.setSprite("6");
            }
        } else if (this.shadow != null) {
            this.shadow.unload();
            this.shadow = null;
        }
    }

    public final void render(Graphics graphics, int cameraX, int cameraY) {
        if (this.visible && this.sprite != null) {
            this.sprite.drawAt(graphics, this.x - cameraX, this.y - cameraY);
            // The effect tile appears only for type 1 actors.
            if (this.effect != null && this.type == 1) {
                this.effect.drawTile(graphics, this.x - cameraX, this.y - cameraY - this.height, this.variant - 1);
            }
            if (this.shadow != null && this.shadow.visible) {
                this.shadow.drawAt(graphics, this.x - cameraX, this.y - cameraY - this.height);
            }
        }
    }

    /**
     * Returns false only when this actor is live (id not 0, not dead, type not 2), the player is
     * visible, and the player's 16x16 box at its start position overlaps this actor's box at its
     * start position moved by dx and dy. Every other case returns true.
     */
    public final boolean isClear() {
        if (this.id != 0 && !this.dead && this.type != 2) {
            Actor player;
            if (!(player = Midlet.canvas.level.player).visible) {
                return true;
            }
            if (!GameUtil.rectsOverlap(player.startX, player.startY, 16, 16, this.startX + this.dx, this.startY + this.dy, 16, 16)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Variant 0 unloads the effect; any other value loads it if it is not loaded yet. Because
     * render draws tile variant - 1, variant 1 shows tile 0.
     */
    public final void setEffectVariant(byte variant) {
        if (this.variant != variant) {
            this.variant = variant;
            if (this.effect != null) {
                if (this.variant == 0) {
                    this.effect.unload();
                    this.effect = null;
                }
            } else if (this.variant != 0) {
                this.effect = new TiledImage("system/24", -3, -1);
            }
        }
    }
}
