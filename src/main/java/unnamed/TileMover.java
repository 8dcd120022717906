package unnamed;

public class TileMover {

    public GameCanvas game;

    public TileMover(GameCanvas canvas) {
        game = canvas;
    }

    /**
     * Copies the current pixel position into both the base and the start coordinates, so the next
     * move() probes from where the actor really stands; any queued frame is dropped.
     */
    public void resetActor(Actor actor) {
        short pos = actor.x;
        actor.baseX = pos;
        actor.startX = pos;
        pos = actor.y;
        actor.baseY = pos;
        actor.startY = pos;
        actor.stepping = false;
        actor.queuedFrame = -1;
    }

    /**
     * Probes the two corners of the actor's 16-pixel leading edge in the direction of nextState (0
     * up, 1 right, 2 down, 3 left, 4 preset) and then steps startX/startY. Returns true only when
     * isClear() holds.
     */
    public boolean move(Actor actor) {

        final int step = 16;
        // probeBits: first probed corner passable, second probed corner passable, not aligned to the tile grid
        final int firstBit = 0x01;
        final int secondBit = 0x02;
        final int offGridBit = 0x04;

        int probeBits;

        // Step length is the distance to the next multiple of stepSize, e.g. startX 37 with
        // stepSize 8 gives 5, and startX 40 gives 0, which becomes a full 8.
        int edgeX = (short) (actor.startX % actor.stepSize);
        int edgeY = (short) (actor.startY % actor.stepSize);

        if (edgeX == 0) {
            edgeX = (short) actor.stepSize;
        }
        if (edgeY == 0) {
            edgeY = (short) actor.stepSize;
        }

        probeBits = (byte) 0;

        switch (actor.direction) {
            case 0:
            case 2:
                // Up probes the row just above the actor; down probes the row just past its
                // 16-pixel height.
                int ty = actor.direction == 0
                    ? actor.startY - edgeY
                    : actor.startY + step - 1 + edgeY;
                if (canMove(actor, actor.startX, ty)) {
                    probeBits = (byte) firstBit;
                }
                if (canMove(actor, actor.startX + step - 1, ty)) {
                    probeBits |= secondBit;
                }
                // An off-grid X lets a half-blocked vertical move become a sideways nudge toward
                // the open corner.
                if (actor.startX % step != 0) {
                    probeBits |= offGridBit;
                }
                break;

            case 1:
            case 3:
                // Only state 3 moves left; state 1 probes just past the right edge.
                int tx = actor.direction == 3
                    ? actor.startX - edgeX
                    : actor.startX + step - 1 + edgeX;
                if (canMove(actor, tx, actor.startY)) {
                    probeBits = (byte) firstBit;
                }
                if (canMove(actor, tx, actor.startY + step - 1)) {
                    probeBits |= secondBit;
                }
                if (actor.startY % step != 0) {
                    probeBits |= offGridBit;
                }
                break;

            // State 4 takes its offset from presetDx/presetDy (set by ScriptMover op 90) and skips probing, so probeBits stays 0.
            case 4:
                actor.dx = actor.presetDx;
                actor.dy = actor.presetDy;
                break;

            default:
                break;
        }

        if (actor.isClear()) {

            if ((probeBits & (firstBit | secondBit)) != 0) {
                // Both corners open moves straight ahead. One corner open only nudges sideways,
                // and only when off-grid: toward negative when the first corner is the open one.
                boolean bothOpen = (probeBits & (firstBit | secondBit)) == (firstBit | secondBit);
                boolean firstOpen = (probeBits & firstBit) == firstBit;
                boolean offGrid = (probeBits & offGridBit) == offGridBit;

                switch (actor.direction) {
                    case 0:
                    case 2:
                        if (bothOpen) {
                            actor.dy = (short) (edgeY * (actor.direction == 0 ? -1 : 1));
                        } else if (offGrid) {
                            actor.dx = (short) (edgeX * (firstOpen ? -1 : 1));
                        }
                        break;

                    case 1:
                    case 3:
                        if (bothOpen) {
                            actor.dx = (short) (edgeX * (actor.direction == 3 ? -1 : 1));
                        } else if (offGrid) {
                            actor.dy = (short) (edgeY * (firstOpen ? -1 : 1));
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
    public final boolean canMove(Actor actor, int nx, int ny) {
        TileMap map = game.level.map;

        if ((nx < 0 || nx >= map.mapPixelWidth)
            || (ny < 0 || ny >= map.mapPixelHeight)) {
            return false;
        }

        // Dead or flipped actors skip the collision test but still need to be inside the map.
        if (!actor.dead && !actor.flipped) {
            short actorX = actor.x;
            short actorY = actor.y;

            int targetTile;

            boolean blocked;

            if (nx < 0 || nx >= map.mapPixelWidth || ny < 0 || ny >= map.mapPixelHeight) {
                blocked = true;
            } else {
                // The row is multiplied by the column count.
                targetTile = map.collisionLayer[ny / 16 * map.mapCols + nx / 16];
                // Java bytes are signed; adding 256 maps them to 0..255 so the 255 block value and
                // the height difference compare as unsigned.
                if (targetTile < 0) {
                    targetTile += 256;
                }
                if (targetTile == 255) {
                    blocked = true;
                } else {
                    int currentTile = map.collisionLayer[actorY / 16 * map.mapCols + actorX / 16];
                    if (currentTile < 0) {
                        currentTile += 256;
                    }
                    blocked = Math.abs(targetTile - currentTile) > 1;
                }
            }
            if (blocked) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    public void onUpdate(Actor actor) {

    }

    public void onIdle(Actor actor) {

    }

}
