/*
 * Moves a chasing actor. While the actor is on screen and near the player, it steers toward the
 * player one step per update and starts a weighted random encounter on contact, then hides for a
 * while. Otherwise it reverses its facing after leaving chase or after drifting a tile from its
 * base. onUpdate picks the direction and arms the step, directionMask turns relative position into
 * direction bits, and move with canMoveDir checks target cells before shifting the start position.
 * The chasing flag, base position and hiddenTicks carry state between calls.
 */
package unnamed;

public final class ChaseMover extends TileMover {
  public ChaseMover(GameCanvas owner) {
    super(owner);
  }

  /**
   * ORs into mask the bit for the way the actor must go to reach the player on one axis: 4 when it
   * is right of the player, 8 when left, 1 when below, 2 when above, and nothing when level on
   * that axis. Calling it for both axes gives a combined mask such as 5 for up-left.
   */
  private int directionMask(Actor actor, int mask, boolean horizontal) {
    Actor player = this.game.level.player;
    if (horizontal) {
      if (actor.startX > player.startX) {
        mask |= 4;
      } else if (actor.startX < player.startX) {
        mask |= 8;
      }
    } else {
      if (actor.startY > player.startY) {
        mask |= 1;
      } else if (actor.startY < player.startY) {
        mask |= 2;
      }
    }
    return mask;
  }

  public final void onUpdate(Actor actor) {
    // Nothing moves while the game's delay counter is running.
    if (this.game.rpgGame.delayTicks != 0) {
      return;
    }

    // After an encounter the actor stays invisible for hiddenTicks updates; it reappears when the
    // count reaches zero and only acts again on the next update.
    if (actor.hiddenTicks > 0) {
      actor.hiddenTicks--;
      if (actor.hiddenTicks == 0) {
        actor.visible = true;
      }
      return;
    }

    Actor player = this.game.level.player;
    int screenX = this.game.level.map.cameraX;
    int screenY = this.game.level.map.cameraY;

    // Acts only when the actor's 16x32 box, reaching a tile above its start position, overlaps the
    // 240x320 view at the camera position.
    if (GameUtil.rectsOverlap(actor.startX, actor.startY - 16, 16, 32, screenX, screenY, 240, 320)) {
      // It chases when the player is not flipped and its tile overlaps an 80x80 box that extends
      // the player's tile by 32 pixels on each side.
      if (!player.flipped && GameUtil.rectsOverlap(actor.startX, actor.startY, 16, 16, player.startX - 32, player.startY - 32, 80, 80)) {
        short[][] encounters = this.game.level.encounterTable;

        // Entering chase happens once per chase: it enlarges the actor and lowers its step size by
        // one.
        if (!actor.chasing) {
          actor.chasing = true;
          actor.setSize(2);
          actor.stepSize--;
        }

        // Contact is tested against the player's tile moved one pixel right and down and cut to
        // 15x15.
        if (GameUtil.rectsOverlap(actor.startX, actor.startY, 16, 16, player.startX + 1, player.startY + 1, 15, 15)) {
          // pick an entry by its weight out of 100
          int roll = GameUtil.randomInt(100);
          // With weights 30 and 70 in the first column, rolls 0 to 29 pick row 0 and rolls 30 to
          // 99 pick row 1.
          int cumulative = 0;
          int selected = -1;
          for (int i = 0; i < encounters.length; i++) {
            cumulative += encounters[i][0];
            if (roll < cumulative) {
              selected = i;
              break;
            }
          }

          // The script arguments are the four fixed strings followed by the rest of the chosen row
          // as decimal text; a row {40, 3, 7} adds "3" and "7" for six arguments.
          int extraCount = encounters[selected].length - 1;
          String[] fixedArgs = {"`70", "1", "1000", "1"};
          String[] args = new String[fixedArgs.length + extraCount];

          for (int i = 0; i < fixedArgs.length; i++) {
            args[i] = fixedArgs[i];
          }
          for (int i = 0; i < extraCount; i++) {
            args[fixedArgs.length + i] = Integer.toString(encounters[selected][i + 1]);
          }

          this.game.rpgGame.queueScript(args, true);
          // The actor then hides for 500 updates, which the hiddenTicks branch above counts down.
          actor.hiddenTicks = 500;
          actor.visible = false;
        } else {
          int dirMask;
          // Inside the 32x32 box around the player's tile it steers on both axes, moving
          // diagonally when both differ.
          if (GameUtil.rectsOverlap(actor.startX, actor.startY, 16, 16, player.startX - 16, player.startY - 16, 32, 32)) {
            dirMask = directionMask(actor, 0, true);
            dirMask = directionMask(actor, dirMask, false);
          } else {
            int dx = Math.abs(actor.startX - player.startX);
            int dy = Math.abs(actor.startY - player.startY);
            // Farther away it steers on both axes only when the distances are within stepSize of
            // each other, else along the larger one; dx 40 and dy 10 give a horizontal move.
            if (Math.abs(dx - dy) < actor.stepSize) {
              dirMask = directionMask(actor, 0, true);
              dirMask = directionMask(actor, dirMask, false);
            } else if (dx > dy) {
              dirMask = directionMask(actor, 0, true);
            } else {
              dirMask = directionMask(actor, 0, false);
            }
          }

          // Single bits map to the cardinal directions 0 to 3 and bit pairs to the diagonals 4 to
          // 7; mask 0, when the actor is level with the player, keeps the old direction.
          switch (dirMask) {
            case 5:
              actor.direction = 4;
              break;
            case 9:
              actor.direction = 5;
              break;
            case 10:
              actor.direction = 7;
              break;
            case 6:
              actor.direction = 6;
              break;
            case 4:
              actor.direction = 3;
              break;
            case 1:
              actor.direction = 0;
              break;
            case 8:
              actor.direction = 1;
              break;
            case 2:
              actor.direction = 2;
          }
        }

        // Each update arms a single step with no further delay.
        actor.stepping = true;
        actor.delay = 1;
        actor.stepCounter = 0;
      } else {
        boolean facingChanged = false;
        // Leaving chase makes the current position the new base and restores size 0.
        if (actor.chasing) {
          actor.chasing = false;
          actor.baseX = actor.startX;
          actor.baseY = actor.startY;
          actor.setSize(0);
          facingChanged = true;
        }

        // Division by 16 truncates, so a drift of up to 15 pixels from base does not count; 16 or
        // more reverses the facing.
        if (Math.abs((actor.startX - actor.baseX) / 16) > 0 || Math.abs((actor.startY - actor.baseY) / 16) > 0) {
          facingChanged = true;
        }

        if (facingChanged) {
          // (direction + 2) % 4 reverses 0 to 3, so 1 becomes 3; a diagonal 4 to 7 maps to 2, 3,
          // 0, 1.
          actor.direction = (byte)((actor.direction + 2) % 4);
          actor.setFrame(actor.direction);
        }

        actor.stepping = true;
        actor.delay = 1;
        actor.stepCounter = 0;
      }
    }
  }

  /**
   * Up and left probe one step beyond the top-left start position, while right and down probe 16
   * pixels over, at the tile's far side; other directions always pass.
   */
  private boolean canMoveDir(Actor actor, int dir) {
    switch (dir) {
      case 0:
        return this.canMove(actor, actor.startX, actor.startY - actor.stepSize);
      case 1:
        return this.canMove(actor, actor.startX + 16, actor.startY);
      case 2:
        return this.canMove(actor, actor.startX, actor.startY + 16);
      case 3:
        return this.canMove(actor, actor.startX - actor.stepSize, actor.startY);
      default:
        return true;
    }
  }

  public final boolean move(Actor actor) {
    actor.stepping = true;

    // Diagonal steps move half the step size on each axis, rounded up: stepSize 3 or 4 gives 2,
    // and 5 gives 3.
    int diag = actor.stepSize + 1 >> 1;

    switch (actor.direction) {
      case 0:
      case 1:
      case 2:
      case 3:
        // A cardinal step sets only the velocity on its own axis, and only when the target is
        // passable.
        if (this.canMoveDir(actor, actor.direction)) {
          switch (actor.direction) {
            case 0:
              actor.dy = (short)(-actor.stepSize);
              break;
            case 1:
              actor.dx = (short)actor.stepSize;
              break;
            case 2:
              actor.dy = (short)actor.stepSize;
              break;
            case 3:
              actor.dx = (short)(-actor.stepSize);
          }
        }
        break;
      case 4:
        // A diagonal needs the corner cell and both cardinal neighbours passable, so it cannot cut
        // past a blocked corner.
        if (this.canMove(actor, actor.startX - diag, actor.startY - diag) && this.canMoveDir(actor, 3) && this.canMoveDir(actor, 0)) {
          actor.dx = (short)(-diag);
          actor.dy = (short)(-diag);
        }
        break;
      case 5:
        if (this.canMove(actor, actor.startX + 16, actor.startY - diag) && this.canMoveDir(actor, 1) && this.canMoveDir(actor, 0)) {
          actor.dx = (short)diag;
          actor.dy = (short)(-diag);
        }
        break;
      case 6:
        if (this.canMove(actor, actor.startX - diag, actor.startY + 16) && this.canMoveDir(actor, 3) && this.canMoveDir(actor, 2)) {
          actor.dx = (short)(-diag);
          actor.dy = (short)diag;
        }
        break;
      case 7:
        if (this.canMove(actor, actor.startX + 16, actor.startY + 16) && this.canMoveDir(actor, 1) && this.canMoveDir(actor, 2)) {
          actor.dx = (short)diag;
          actor.dy = (short)diag;
        }
    }

    // When isClear passes, the walking state is set and the start position jumps by the whole
    // velocity at once; otherwise the actor stands and false is returned.
    if (actor.isClear()) {
      actor.setState((byte)1);
      if (actor.dx != 0 || actor.dy != 0) {
        actor.startX = (short)(actor.startX + actor.dx);
        actor.startY = (short)(actor.startY + actor.dy);
      }
      return true;
    } else {
      actor.setState((byte)0);
      return false;
    }
  }
}
