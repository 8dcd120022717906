package unnamed;

public final class WanderMover extends TileMover {
  public WanderMover(GameCanvas owner) {
    super(owner);
  }

  public final void onUpdate(Actor actor) {
    // Alternates between a pause (state 4) and a walk in a random direction 0 to 3.
    actor.direction = (byte)(actor.direction == 4 ? GameUtil.randomInt(4) : 4);
    actor.stepping = true;
    actor.delay = (byte)(1 + GameUtil.randomInt(4));

    if (actor.direction == 4) {
      // Pauses last twice as long, from 2 to 8 in delay units.
      actor.delay <<= 1;
      actor.setState((byte)0);
    } else {
      actor.setFrame(actor.direction);
      // shorten the walk so it stays within range of the base position
      int max;
      if (actor.direction != 1 && actor.direction != 3) {
        int dir = actor.direction == 2 ? 1 : -1;
        // Each delay unit is 16 pixels; max is param minus the tiles the walk would end from the
        // base, so a negative value trims delay to stay within param tiles.
        max = actor.param - Math.abs(actor.startY + dir * (actor.delay << 4) - actor.baseY) / 16;
      } else {
        int dir = actor.direction == 1 ? 1 : -1;
        max = actor.param - Math.abs(actor.startX + dir * (actor.delay << 4) - actor.baseX) / 16;
      }
      if (max < 0) {
        actor.delay += max;
      }
    }

    // stepSize is the pixel step and must divide into 16; a step of 4 gives a counter of 3.
    actor.stepCounter = (short)(16 / actor.stepSize - 1);
  }

  public final boolean move(Actor actor) {
    actor.stepping = true;

    switch (actor.direction) {
      case 0:
        // Up and left probe by one step, right and down probe the far edge at +16, since the
        // position is the top left corner.
        if (this.canMove(actor, actor.startX, actor.startY - actor.stepSize)) {
          actor.dy = (short)(-actor.stepSize);
        }
        break;
      case 1:
        if (this.canMove(actor, actor.startX + 16, actor.startY)) {
          actor.dx = (short)actor.stepSize;
        }
        break;
      case 2:
        if (this.canMove(actor, actor.startX, actor.startY + 16)) {
          actor.dy = (short)actor.stepSize;
        }
        break;
      case 3:
        if (this.canMove(actor, actor.startX - actor.stepSize, actor.startY)) {
          actor.dx = (short)(-actor.stepSize);
        }
    }

    // Moves only when isClear; otherwise the actor drops to state 0 and reports no move.
    if (actor.isClear()) {
      actor.setState((byte)1);
      // Each delay unit is one tile: dx/dy apply for 16 / stepSize frames, so the start
      // position moves a whole tile.
      actor.stepCounter = (short)(16 / actor.stepSize - 1);
      if (actor.dx != 0 || actor.dy != 0) {
        actor.startX = (short)(actor.startX + (actor.dx << 4) / actor.stepSize);
        actor.startY = (short)(actor.startY + (actor.dy << 4) / actor.stepSize);
      }
      return true;
    } else {
      actor.setState((byte)0);
      return false;
    }
  }
}
