/*
 * Runs an actor's command queue. Each onUpdate reads commands from a cursor that wraps to the
 * start, so the list repeats. Instant commands change flags, counters or appearance, and reading
 * goes on. A movement command sets direction, delay and step counter and ends the update, as does
 * an unknown opcode. Reading stops once moving is set or the queue is gone.
 */
package unnamed;

public final class ScriptMover extends TileMover {
  public ScriptMover(GameCanvas owner) {
    super(owner);
  }

  public final void onUpdate(Actor actor) {
    while (actor.queue != null && !actor.moving) {
      ObjectQueue objQueue = actor.queue;
      String[] command = (String[])objQueue.items.elementAt(objQueue.cursor);
      // The cursor wraps modulo the item count, so after the last command the queue starts again
      // from the first.
      objQueue.cursor = (objQueue.cursor + 1) % objQueue.items.size();
      int opcode = GameUtil.parseBacktickInt(command[0]);

      // Commands whose first field parses to -1 are skipped without ending the update.
      if (opcode == -1) {
        continue;
      }

      // instant commands keep reading the queue; movement commands end this update
      boolean idle = true;
      switch (opcode) {
        // Opcode 50 waits in place with direction 4; the step counter is the tile count times 16
        // over stepSize, so 2 tiles at stepSize 4 give 8.
        case 50:
          actor.direction = 4;
          if (actor.active) {
            actor.setState((byte)0);
          }
          actor.delay = 1;
          actor.stepCounter = (short)((Integer.parseInt(command[1]) << 4) / actor.stepSize);
          idle = false;
          break;
        case 51:
        // 51 moves by a relative x offset and 52 to an absolute x; the delay is the offset in
        // steps, so 32 pixels at stepSize 4 take 8 steps, and an offset of 0 faces left with no
        // steps.
        case 52:
          int offsetX = Integer.parseInt(command[1]);
          if (opcode == 52) {
            offsetX -= actor.startX;
          }
          actor.direction = offsetX > 0 ? (byte)1 : (byte)3;
          if (actor.active) {
            actor.setFrame(actor.direction);
          }
          actor.delay = (byte)Math.abs(offsetX / actor.stepSize);
          actor.stepCounter = 0;
          idle = false;
          break;
        case 53:
        // 53 and 54 do the same along y, facing down for a positive offset and up otherwise.
        case 54:
          int offsetY = Integer.parseInt(command[1]);
          if (opcode == 54) {
            offsetY -= actor.startY;
          }
          actor.direction = offsetY > 0 ? (byte)2 : (byte)0;
          if (actor.active) {
            actor.setFrame(actor.direction);
          }
          actor.delay = (byte)Math.abs(offsetY / actor.stepSize);
          actor.stepCounter = 0;
          idle = false;
          break;
        case 7:
          this.game.rpgGame.runEvent(Integer.parseInt(command[1]));
          break;
        case 59:
          // 59 raises and 25 lowers the game's busy count.
          this.game.rpgGame.busyCount++;
          break;
        case 25:
          this.game.rpgGame.busyCount--;
          break;
        case 90:
          int diffX = Integer.parseInt(command[1]) - actor.startX;
          int diffY = Integer.parseInt(command[2]) - actor.startY;
          boolean alignedX = false;
          int unit = 1;

          // The unit is half stepSize when the offsets are equal in size or x exceeds y by more
          // than 32; otherwise it is 1.
          if (Math.abs(diffX) == Math.abs(diffY) || Math.abs(diffX) - Math.abs(diffY) > 32) {
            unit = actor.stepSize >> 1;
          }

          // Equal offsets move diagonally; the third field picks a horizontal frame when it is 0,
          // else a vertical one.
          if (Math.abs(diffX) == Math.abs(diffY)) {
            actor.presetDx = (short)(GameUtil.signOf(diffX) * unit);
            actor.presetDy = (short)(GameUtil.signOf(diffY) * unit);
            if (Integer.parseInt(command[3]) == 0) {
              alignedX = true;
            }
          } else if (Math.abs(diffX) < Math.abs(diffY)) {
            actor.presetDx = (short)(GameUtil.signOf(diffX) * unit);
            // The minor axis moves by unit per step and the major axis by the ratio; dx 8 and dy
            // 32 at unit 1 give dy steps of 4. A minor offset of less than a unit leaves the
            // minor axis still and moves the major one by unit.
            actor.presetDy = (short)(GameUtil.signOf(diffY) * (actor.presetDx == 0 ? unit : Math.abs(diffY / (diffX / Math.abs(actor.presetDx)))));
          } else {
            // x is the major axis here: dx 64 and dy 16 at stepSize 4 give unit 2, a y step of 2
            // and an x step of 64 / (16 / 2) = 8, so 8 steps.
            alignedX = true;
            actor.presetDy = (short)(GameUtil.signOf(diffY / unit) * unit);
            actor.presetDx = (short)(GameUtil.signOf(diffX) * (actor.presetDy == 0 ? unit : Math.abs(diffX / (diffY / Math.abs(actor.presetDy)))));
          }

          actor.direction = 4;
          if (actor.active) {
            if (alignedX) {
              actor.setFrame(diffX < 0 ? (byte)3 : (byte)1);
            } else {
              actor.setFrame(diffY < 0 ? (byte)0 : (byte)2);
            }
          }

          // The step count comes from the x offset; a straight vertical move counts the y offset,
          // and a target where the actor stands takes no step.
          actor.delay = (byte)(actor.presetDx != 0 ? Math.abs(diffX / actor.presetDx) : actor.presetDy != 0 ? Math.abs(diffY / actor.presetDy) : 0);
          actor.stepCounter = 0;
          idle = false;
          break;
        case 12:
          actor.setSize(Integer.parseInt(command[1]));
          break;
        case 55:
          actor.setFrame((byte)Integer.parseInt(command[1]));
          break;
        case 56:
          actor.setState((byte)Integer.parseInt(command[1]));
          break;
        case 57:
          actor.active = Integer.parseInt(command[1]) == 1;
          break;
        case 58:
          actor.dead = Integer.parseInt(command[1]) == 1;
          break;
        case 60:
          actor.setPending(actor.direction);
          break;
        case 61:
          actor.setState((byte)0);
          actor.direction = actor.getFrame();
          // 61 stands the actor, faces it by its current frame and sets moving, which ends the
          // loop.
          actor.moving = true;
          break;
        // An unknown opcode is consumed and ends this update.
        default:
          idle = false;
      }
      if (!idle) break;
    }
  }
}
