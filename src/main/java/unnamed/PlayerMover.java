/*
 * Drives the player actor from keys and reacts when a step ends. onUpdate turns arrow keys into
 * one-tile steps, handles the interact key and the bound action keys, and runs a knock-back when
 * knockbackPhase is 1; it clears stepHandled whenever a step starts. onIdle then runs once per
 * finished step. It fires the scripts of the first active trigger the player newly stands in. It
 * also records which type 1 actor overlaps the player and gives it a shadow, so the interact key
 * can reach it through facingId.
 */
package unnamed;

import java.util.Vector;

public final class PlayerMover extends TileMover {
  public PlayerMover(GameCanvas owner) {
    super(owner);
  }

  /**
   * Leaves no knock-back pending and marks the last step as handled, so onIdle does nothing until
   * a new step starts.
   */
  public final void resetActor(Actor actor) {
    actor.knockbackPhase = 0;
    actor.stepHandled = true;
    super.resetActor(actor);
  }

  public final void onUpdate(Actor actor) {
    // No input is read while the player is pending, input is blocked, the level is frozen or the
    // game delay runs.
    if (actor.pending || this.game.rpgGame.inputBlocked || this.game.level.frozen || this.game.rpgGame.delayTicks != 0) {
      return;
    }

    // Knock-back phase 1: the actor reverses for one tile, 16 over stepSize steps, and
    // busyCount stays raised until the delay runs out.
    if (actor.knockbackPhase == 1) {
      actor.direction = (byte)((actor.direction + 2) % 4);
      actor.knockbackPhase = 2;
      actor.delay = (byte)(16 / actor.stepSize);
      this.game.rpgGame.busyCount++;
    } else if (actor.knockbackPhase != 2) {
      if (!actor.visible) {
        return;
      }

      actor.delay = 1;
      // Keys are matched as one exact value, so two keys held together fall to the default and the
      // player stands.
      switch (KeyState.getKeys()) {
        case 4:
          actor.direction = 3;
          break;
        case 8:
          actor.direction = 1;
          break;
        case 1:
          actor.direction = 0;
          break;
        case 2:
          actor.direction = 2;
          break;
        case 16:
          // facingId holds the id of the actor the player faces, or -1.
          if (actor.facingId != -1) {
            // turn the actor in front towards the player and block input while it reacts
            if (!this.game.rpgGame.inputBlocked) {
              Actor target = this.game.rpgGame.owner.level.findActor(actor.facingId);
              if (target != null && target.params != null && target.params.length > 0) {
                target.setPending((byte)((actor.direction + 2) % 4));
                this.game.rpgGame.inputBlocked = true;
              } else {
                this.game.rpgGame.inputBlocked = false;
              }
            }
            KeyState.clearKeys();
          }
          actor.delay = 0;
          break;
        case 32:
        case 64:
        case 256:
        case 512:
        case 1024:
        case 2048:
          // Bound keys index keyBindings by their order in this array, so key 1024 runs binding 2;
          // without the menu, keys 32 and 64 are left out and do nothing.
          int[] bindingKeys = new int[] {256, 512, 1024, 2048, 32, 64};
          int bindingCount = bindingKeys.length;
          if (!this.game.rpgGame.menuEnabled) bindingCount -= 2;
          for (int i = 0; i < bindingCount; i++) {
            if (KeyState.getKeys() == bindingKeys[i]) {
              this.game.rpgGame.runEvent(this.game.rpgGame.keyBindings[i]);
              break;
            }
          }
          actor.delay = 0;
          KeyState.clearKeys();
          break;
        default:
          actor.delay = 0;
      }

      actor.stepCounter = 0;
    }

    // A zero delay means standing; if that ends a knock-back, the busy count raised in phase 1 is
    // released.
    if (actor.delay == 0) {
      actor.setState((byte)0);
      if (actor.knockbackPhase == 2) {
        this.game.rpgGame.busyCount--;
        actor.knockbackPhase = 0;
      }
    } else {
      actor.setState((byte)1);
      // During a knock-back the frame is left alone, so the player keeps the look it had before
      // being pushed back.
      if (actor.knockbackPhase == 0) {
        actor.setFrame(actor.direction);
      }
      actor.stepHandled = false;
    }
  }

  public final void onIdle(Actor actor) {
    // stepHandled makes this run once per completed step.
    if (!actor.stepHandled) {
      actor.stepHandled = true;

      // find the active trigger under the player; one that already fired last time gives no scripts
      Vector triggers = this.game.rpgGame.owner.level.triggers;
      String[][] scripts = null;
      boolean found = false;
      // Only the first matching active trigger in list order is used.
      for (int i = 0; i < triggers.size() && !found; i++) {
        Trigger trigger = (Trigger) triggers.elementAt(i);
        if (trigger.active) {
          boolean hit = false;
          switch (trigger.kind) {
            // Kind 0 needs the whole tile inside, tested at its top-left and bottom-right pixels
            // one pixel in; kind 1 needs any overlap; kind 2 needs the tile centre inside.
            case 0:
              if (GameUtil.pointInRect(actor.startX + 1, actor.startY + 1, trigger.x, trigger.y, trigger.width, trigger.height)
                  && GameUtil.pointInRect(actor.startX + 16 - 1, actor.startY + 16 - 1, trigger.x, trigger.y, trigger.width, trigger.height)) {
                hit = true;
              }
              break;
            case 1:
              if (GameUtil.rectsOverlap(actor.startX, actor.startY, 16, 16, trigger.x, trigger.y, trigger.width, trigger.height)) {
                hit = true;
              }
              break;
            case 2:
              if (GameUtil.pointInRect(actor.startX + 8, actor.startY + 8, trigger.x, trigger.y, trigger.width, trigger.height)) {
                hit = true;
              }
              break;
          }
          if (hit) {
            found = true;
            // Scripts are taken only when this trigger differs from the last one, so standing on
            // it does not fire it again; stepping off every trigger resets the record to -1, and
            // re-entry fires it again.
            if (trigger.id != this.game.rpgGame.owner.level.lastTriggerId) {
              this.game.rpgGame.owner.level.lastTriggerId = trigger.id;
              scripts = trigger.scripts;
            }
          }
        }
      }
      if (!found) {
        this.game.rpgGame.owner.level.lastTriggerId = -1;
      }

      boolean blocked = false;
      // If processing the queued scripts sets hasQueuedAction, pending keys are dropped and the
      // player stops.
      if (this.game.rpgGame.queueScript(scripts, false)) {
        this.game.rpgGame.hasQueuedAction = false;
        this.game.rpgGame.processScripts();
        if (this.game.rpgGame.hasQueuedAction) {
          KeyState.clearKeys();
          blocked = true;
        }
      }

      if (blocked) {
        actor.setState((byte)0);
      }

      Vector actors = this.game.rpgGame.owner.level.actors;
      Actor facing = null;
      // Scans from the end, so the last overlapping type 1 actor wins.
      for (int i = actors.size() - 1; i >= 0; i--) {
        Actor other = (Actor) actors.elementAt(i);
        if (other.type == 1 && GameUtil.rectsOverlap(actor.x, actor.y, 16, 16, other.x, other.y, 16, 16)) {
          facing = other;
          break;
        }
      }

      // previousId holds the actor losing the highlight: a newly faced actor gets its shadow with
      // sequence 1, and the old one's shadow is turned off after a lookup by id.
      short previousId = -1;
      if (facing != null) {
        if (facing.id != actor.facingId) {
          previousId = actor.facingId;
          actor.facingId = facing.id;
          facing.setShadow(true);
          facing.shadow.setSequence(1);
        }
      } else if (actor.facingId != -1) {
        previousId = actor.facingId;
        actor.facingId = -1;
      }

      if (previousId != -1) {
        Actor previous = this.game.level.findActor(previousId);
        if (previous != null) {
          previous.setShadow(false);
        }
      }
    }
  }
}
