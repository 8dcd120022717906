package unnamed;

public class TileMover {

    public GameCanvas game;

    public TileMover(GameCanvas c) {
        game = c;
    }

    /**
     * Copies the current pixel position into both the base and the start coordinates, so the next
     * move() probes from where the actor really stands; any queued frame is dropped.
     */
    public void resetActor(Actor a) {
        short s = (short) a.x;
        a.baseX = s;
        a.startX = s;
        s = (short) a.y;
        a.baseY = s;
        a.startY = s;
        a.stepping = false;
        a.queuedFrame = -1;
    }

    /**
     * Probes the two corners of the actor's 16-pixel leading edge in the direction of nextState (0
     * up, 1 right, 2 down, 3 left, 4 preset) and then steps startX/startY. Returns true only when
     * isClear() holds.
     */
    public boolean move(Actor actor) {

        final int step = 16;
        // dir bits: first probed corner passable, second probed corner passable, not aligned to the tile grid
        final int px = 0x01;
        final int py = 0x02;
        final int pd = 0x04;

        int dir;

        // Step length is the distance to the next multiple of sizeIndex, e.g. startX 37 with
        // sizeIndex 8 gives 5, and startX 40 gives 0, which becomes a full 8.
        int edgeX = (short) (actor.startX % actor.sizeIndex);
        int edgeY = (short) (actor.startY % actor.sizeIndex);

        if (edgeX == 0) {
            edgeX = (short) actor.sizeIndex;
        }
        if (edgeY == 0) {
            edgeY = (short) actor.sizeIndex;
        }

        dir = (byte) 0;

        switch (actor.nextState) {
            case 0:
            case 2:
                // Up probes the row just above the actor; down probes the row just past its
                // 16-pixel height.
                int ty = actor.nextState == 0
                    ? actor.startY - edgeY
                    : actor.startY + step - 1 + edgeY;
                if (canMove(actor, actor.startX, ty)) {
                    dir = (byte) px;
                }
                if (canMove(actor, actor.startX + step - 1, ty)) {
                    dir |= py;
                }
                // An off-grid X lets a half-blocked vertical move become a sideways nudge toward
                // the open corner.
                if (actor.startX % step != 0) {
                    dir |= pd;
                }
                break;

            case 1:
            case 3:
                // Only state 3 moves left; state 1 probes just past the right edge.
                int tx = actor.nextState == 3
                    ? actor.startX - edgeX
                    : actor.startX + step - 1 + edgeX;
                if (canMove(actor, tx, actor.startY)) {
                    dir = (byte) px;
                }
                if (canMove(actor, tx, actor.startY + step - 1)) {
                    dir |= py;
                }
                if (actor.startY % step != 0) {
                    dir |= pd;
                }
                break;

            // State 4 takes its offset from unused/unusedShort (set by ScriptMover op 90) and skips probing, so dir stays 0.
            case 4:
                actor.dx = actor.unused;
                actor.dy = actor.unusedShort;
                break;

            default:
                break;
        }

        if (actor.isClear()) {

            if ((dir & (px | py)) != 0) {
                // Both corners open moves straight ahead. One corner open only nudges sideways,
                // and only when off-grid: toward negative when the first corner is the open one.
                boolean bx = (dir & (px | py)) == (px | py);
                boolean fx = (dir & px) == px;
                boolean pdir = (dir & pd) == pd;

                switch (actor.nextState) {
                    case 0:
                    case 2:
                        if (bx) {
                            actor.dy = (short) (edgeY * (actor.nextState == 0 ? -1 : 1));
                        } else if (pdir) {
                            actor.dx = (short) (edgeX * (fx ? -1 : 1));
                        }
                        break;

                    case 1:
                    case 3:
                        if (bx) {
                            actor.dx = (short) (edgeX * (actor.nextState == 3 ? -1 : 1));
                        } else if (pdir) {
                            actor.dy = (short) (edgeY * (fx ? -1 : 1));
                        }
                        break;

                    default:
                        break;
                }
            }

            // setState(1) runs only when there is a non-zero offset. dx/dy are not cleared here:
            // Actor.update clears them before each call.
            if (actor.dx != 0 || actor.dy != 0) {
                actor.setState((byte) 1);
                actor.startX += actor.dx;
                actor.startY += actor.dy;
            }

            return true;
        } else {
            actor.setState((byte) 0);
        }
        return false;
    }

    // a point is passable when it lies inside the map, its collision value is not 255
    // and it differs by at most one from the value under the actor's own position
    public final boolean canMove(Actor a, int nx, int ny) {
        TileMap m = game.level.map;

        if ((nx < 0 || nx >= m.mapPixelWidth)
            || (ny < 0 || ny >= m.mapPixelHeight)) {
            return false;
        }

        // Dead or flipped actors skip the collision test but still need to be inside the map.
        if (!a.dead && !a.flipped) {
            short X = a.x;
            short Y = a.y;

            int t1;
            int cx1 = nx,
                cy1 = ny;

            boolean t;

            if (cx1 < 0 || cx1 >= m.mapPixelWidth || cy1 < 0 || cy1 >= m.mapPixelHeight) {
                t = true;
            } else {
                // The row is multiplied by mapHeight, which holds the column count (TileMap.loadMap
                // reads the columns into it).
                t1 = m.collisionLayer[cy1 / 16 * m.mapHeight + cx1 / 16];
                // Java bytes are signed; adding 256 maps them to 0..255 so the 255 block value and
                // the height difference compare as unsigned.
                if (t1 < 0) {
                    t1 += 256;
                }
                if (t1 == 255) {
                    t = true;
                } else {
                    int t2 = m.collisionLayer[Y / 16 * m.mapHeight + X / 16];
                    if (t2 < 0) {
                        t2 += 256;
                    }
                    t = Math.abs(t1 - t2) > 1;
                }
            }
            if (t) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    public void onUpdate(Actor a) {

    }

    public void onIdle(Actor actor) {

    }

}
