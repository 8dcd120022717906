/*
 * Represents one combatant in battle, either a hero or an enemy. It is built from a property
 * template looked up by index, with working stats copied from that template. Equipped cards and
 * learned skills add or remove stat bonuses through modifyStat, which keeps every stat inside its
 * cap. During battle, runCommand fills a queue of four-int records that tick() executes one per
 * frame-step. The attack, skill and item steps evaluate formula strings against this unit and its
 * targets, then push damage popups and follow-up commands onto the targets' own queues through the
 * shared Hud scene. save and load write and read the same field order, so a stream written by save
 * must be read back by a unit built from the same template.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BattleUnit {
   /**
    * Template the unit was built from; getStat reads its raw indexes, while the working copy lives
    * in stats.
    */
   public PropertyDef template;
   public String idLabel;
   public AnimatedSprite motion;
   public AnimatedSprite defeatAnim;
   public Image icon;
   public short unitKey;
   public String displayName;
   /**
    * Working stats, copied from template.indexes[4..]. stats[1] and stats[3] are current values
    * capped by stats[2] and stats[4], and stats[5] is capped by stats[6].
    */
   public int[] stats;
   /**
    * Ids of learned skills, kept in the order they were learned. replaceSkill swaps an entry in
    * place, so positions stay stable.
    */
   public IntList skills;
   public short[] drops;
   /**
    * Item id of the card held in each slot, or -1 when the slot is empty; the constructor fills
    * every slot with -1.
    */
   public short[] equipped = new short[GameUtil.equipSlotCount];
   public int nextSkillSlot;
   public Vector pendingResults;
   /**
    * Command queue of four-int records read by nextCommand. Records are appended at commandEnd,
    * and pushFrame inserts them just below commandPos.
    */
   public int[] commands;
   /**
    * Read position in commands. It is reset to 40 when the queue drains, which leaves room in
    * front for pushFrame.
    */
   public int commandPos;
   public int commandEnd;
   public Vector targets;
   /**
    * Sprites drawn for this unit. A skill's cast effect is added here and removed from index 0
    * when the skill ends.
    */
   public Vector effects;
   public boolean isEnemy;
   public int rank;
   public boolean defeated;
   public boolean visible = true;
   public boolean selected;
   public boolean showsOverlay;
   /**
    * True while a command record is being executed; tick fetches a new record only when this is
    * false.
    */
   public boolean running;
   public boolean active = true;
   public boolean dirty = false;
   public short posX = 0;
   public short posY = 0;
   /**
    * Position saved when opcode 6 starts, restored by opcode 7.
    */
   private short homeX;
   private short homeY;
   /**
    * Fields of the record currently executing, as loaded by nextCommand.
    */
   private int opcode;
   private int operand;
   private int arg2;
   /**
    * Ticks spent in the current command. It is reset to 0 on fetch and incremented before
    * dispatch, so a command's first tick sees 1.
    */
   private int step;
   /**
    * Popup pacing counter: 0 means ready; otherwise it counts up and wraps back to 0 after passing
    * 7.
    */
   private int delay;
   /**
    * Changes from the latest hit or effect. flushResults turns the nonzero ones into pending
    * popups.
    */
   public int hpChange = 0;
   public int mpChange = 0;
   public int attackChange = 0;
   /**
    * 1 when the latest hit was doubled by the crit formula; this value travels with the HP popup.
    */
   private byte critFlag;
   /**
    * Battle display shared with the other units. It is used for titles, popups, the overlay
    * animation and depth sorting.
    */
   Hud scene;
   public short offsetX;
   public short offsetY;
   public byte cursorBob;
   /**
    * Last animation frame already checked for hit boxes, so a frame triggers hits only once even
    * if it lasts several ticks.
    */
   private short lastFrame;
   public short hpBarX;
   public short hpBarY;
   public byte hpBarWidth;
   public byte hpBarHeight;
   public short hitOffsetX;
   public short hitOffsetY;
   public AnimatedSprite idleAnim;

   /**
    * Builds a unit from template number index. Heroes apply their template skills' bonuses
    * immediately, while enemies only record the skill ids.
    */
   public BattleUnit(int index, boolean isEnemy) {
      this.template = GameData.getProperty(index);
      this.idLabel = Integer.toString(this.template.indexes[0]);
      this.isEnemy = isEnemy;
      this.unitKey = (short)index;
      this.displayName = this.template.name;
      // The first four template indexes are not copied; stats[k] mirrors indexes[k + 4].
      this.stats = new int[this.template.indexes.length - 4];

      // The parameter index is reused as a loop counter, so template and unitKey must be taken
      // from it before this point.
      for(index = 4; index < this.template.indexes.length; ++index) {
         this.stats[index - 4] = this.template.indexes[index];
      }

      // The display name is wrapped between two markup sequences. For enemies, stats[0] followed
      // by a suffix is put in front of the name.
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("\\f");
      if (this.isEnemy) {
         buffer.append(this.stats[0]).append("级");
      }

      buffer.append(this.displayName).append("\\g");
      this.displayName = buffer.toString();
      // Capacity is at least 1, so a template without skills still gets a usable list.
      this.skills = new IntList(this.template.skillIds != null ? this.template.skillIds.length : 1);
      if (this.template.skillIds != null) {
         for(index = 0; index < this.template.skillIds.length; ++index) {
            // Heroes apply each template skill's stat bonuses at creation. Enemies only list the
            // skill ids.
            if (!this.isEnemy) {
               Item skill = GameData.getItem(this.template.skillIds[index]);
               this.equipSkill(skill, true, true);
            } else {
               this.skills.add(this.template.skillIds[index]);
            }
         }
      }

      // Slots are cleared after the skill loop; equipSkill does not touch equipped, so this order
      // is harmless.
      for(index = 0; index < GameUtil.equipSlotCount; ++index) {
         this.equipped[index] = -1;
      }

      this.drops = this.template.drops;
   }

   /**
    * Switches the body animation to sequence action. Sequence 4 always restarts, even if it is
    * already playing, so repeated hits replay the reaction.
    */
   public final void setAction(byte action) {
      // Every nonzero sequence is reset with resetLoop(1); tick then waits on motion.finished for
      // sequences such as 1, 2, 5 and 6.
      if (this.motion.sequenceIndex != action || action == 4) {
         this.motion.setSequence(action);
         if (action != 0) {
            this.motion.resetLoop(1);
         }
      }

   }

   /**
    * Releases everything the unit holds. The icon's shared image is released under the key built
    * from template index 1.
    */
   public final void dispose() {
      this.commands = null;
      this.pendingResults = null;
      this.targets = null;
      this.effects = null;
      if (this.icon != null) {
         GameData.releaseImage(Integer.toString(this.getStat(1)));
         this.icon = null;
      }

      this.scene = null;
      // motion and idleAnim are unloaded without null checks, so both are expected to be loaded
      // when dispose runs.
      this.motion.unload();
      this.motion = null;
      // Only enemies own a defeatAnim to release.
      if (this.isEnemy) {
         this.defeatAnim.unload();
         this.defeatAnim = null;
      }

      this.idleAnim.unload();
      this.idleAnim = null;
   }

   // Each queued command takes four ints: opcode, operand, second argument and a spare slot.
   public final void addCommand(int command, int operand, int arg) {
      // The fourth int is written as 0 and skipped on read. No bounds check is made, so the caller
      // must size commands for all queued records.
      this.commands[this.commandEnd++] = command;
      this.commands[this.commandEnd++] = operand;
      this.commands[this.commandEnd++] = arg;
      this.commands[this.commandEnd++] = 0;
   }

   // Inserts a hit-flash command (opcode 8) ahead of the current queue position.
   private void pushFrame() {
      // Written backwards, so reading forward from the new commandPos gives 8, 0, 0, 0. If the
      // unit is mid-command, the flash runs after that command ends.
      this.commands[--this.commandPos] = 0;
      this.commands[--this.commandPos] = 0;
      this.commands[--this.commandPos] = 0;
      this.commands[--this.commandPos] = 8;
   }

   /**
    * Reads the template's raw index, not the working stats array; getStat(2) is template index 2,
    * not stats[2].
    */
   public final int getStat(int index) {
      return this.template.indexes[index];
   }

   public final short getNameTile() {
      return this.template.nameTiles[0];
   }

   /**
    * Sets or adds to one stat, then clamps it. A negative result becomes 0 and skips the caps.
    * Example: with stats[2] = 500 and stats[1] = 480, modifyStat(1, 50, false) gives 530, which is
    * capped to 500.
    */
   public final void modifyStat(int index, int amount, boolean absolute) {
      if (absolute) {
         this.stats[index] = amount;
      } else {
         this.stats[index] += amount;
      }

      if (this.stats[index] < 0) {
         this.stats[index] = 0;
      } else {
         // Lowering a maximum (index 2, 4 or 6) also pulls the matching current value down.
         // Raising a current value (index 1, 3 or 5) stops at its maximum.
         switch(index) {
         case 0:
            if (this.stats[index] >= 99) {
               this.stats[index] = 99;
            }

            // Any nonnegative change to stats[0] zeroes stats[14].
            this.stats[14] = 0;
            break;
         case 1:
            if (this.stats[1] >= this.stats[2]) {
               this.stats[1] = this.stats[2];
            }
            break;
         case 2:
            if (this.stats[2] >= 99999) {
               this.stats[2] = 99999;
            }

            if (this.stats[1] > this.stats[2]) {
               this.stats[1] = this.stats[2];
            }
            break;
         case 3:
            if (this.stats[3] >= this.stats[4]) {
               this.stats[3] = this.stats[4];
            }
            break;
         case 4:
            if (this.stats[4] >= 99999) {
               this.stats[4] = 99999;
            }

            if (this.stats[3] > this.stats[4]) {
               this.stats[3] = this.stats[4];
            }
            break;
         case 5:
            if (this.stats[5] > this.stats[6]) {
               this.stats[5] = this.stats[6];
            }
            break;
         case 6:
            if (this.stats[6] > 999) {
               this.stats[6] = 999;
            }
            break;
         case 14:
            if (this.stats[index] >= 9999999) {
               this.stats[index] = 9999999;
            }
            break;
         default:
            if (this.stats[index] >= 9999) {
               this.stats[index] = 9999;
            }
         }

      }
   }

   /**
    * Swaps a learned skill for the item named by skill.statsCoords[8]. The old bonuses are removed
    * and the new ones applied, while the list keeps the same position.
    */
   public final void replaceSkill(Item skill) {
      for(int i = 0; i < this.skills.size; ++i) {
         if (GameData.getItem(this.skills.data[i]).id == skill.id) {
            Item replacement = GameData.getItem(skill.statsCoords[8]);
            // Current values are saved first because dropping the old skill's maximum bonus can
            // clamp them. Restoring them afterwards re-clamps against the new maximum.
            int hp = this.stats[1];
            int mp = this.stats[3];
            this.equipSkill(skill, false, false);
            this.equipSkill(replacement, true, false);
            this.modifyStat(1, hp, true);
            this.modifyStat(3, mp, true);
            // The list is edited here because both equipSkill calls pass updateList false.
            this.skills.data[i] = replacement.id;
            break;
         }
      }

   }

   /**
    * Equips or unequips a type-0 card. The return value is -1 for a wrong item, 2 for a template
    * mismatch, 1 when stats[0] is below the requirement, 3 when the card is already in its slot,
    * and 0 on success.
    */
   public final int learnCard(Item card, boolean equip) {
      if (card != null && card.type == 0) {
         int sign = equip ? 1 : -1;
         int savedHp = -1;
         int savedMp = -1;
         if (equip) {
            // statsCoords[2] of -1 means the card is not tied to a template value.
            if (card.statsCoords[2] != -1 && card.statsCoords[2] != this.getStat(2)) {
               return 2;
            }

            if (this.stats[0] < card.statsCoords[3]) {
               return 1;
            }

            short slot = card.statsCoords[1];
            if (card.id == this.equipped[slot]) {
               return 3;
            }

            // An occupied slot is emptied first by a recursive unequip, which skips all the
            // checks. Example: max 500, current 500, old card +100 max: removing it clamps current
            // to 400, and a new card with +50 gives max 450, so restoring 500 clamps to 450.
            if (this.equipped[slot] != -1) {
               savedHp = this.stats[1];
               savedMp = this.stats[3];
               this.learnCard(GameData.getItem(this.equipped[slot]), false);
            }
         }

         // card.used counts how many units currently hold this card.
         card.used += sign;
         this.equipped[card.statsCoords[1]] = (short)(equip ? card.id : -1);
         this.applyBonuses(card.statsCoords, sign, 4);
         // Both values are -1 unless an old card was swapped out.
         if (savedHp != -1 && savedMp != -1) {
            this.modifyStat(1, savedHp, true);
            this.modifyStat(3, savedMp, true);
         }

         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Adds or removes a type-2 skill's bonuses. It returns 1 when equipping a skill already in the
    * list, 2 when removing one that is absent, and 0 on success.
    */
   public final int equipSkill(Item skill, boolean equip, boolean updateList) {
      if (skill != null && skill.type == 2) {
         int sign = equip ? 1 : -1;
         int found = -1;

         // The presence check runs even with updateList false, so the list decides whether bonuses
         // are applied.
         for(int i = 0; i < this.skills.size; ++i) {
            if (this.skills.data[i] == skill.id) {
               found = i;
               break;
            }
         }

         if (equip) {
            if (found != -1) {
               return 1;
            }

            if (updateList) {
               this.skills.add(skill.id);
            }
         } else {
            if (found == -1) {
               return 2;
            }

            if (updateList) {
               this.skills.removeAt(found);
            }
         }

         // Skill bonus pairs start at statsCoords[10]; card bonuses start at index 4.
         this.applyBonuses(skill.statsCoords, sign, 10);
         return 0;
      } else {
         return -1;
      }
   }

   // Pairs of (bonus code, amount); an unknown code reuses the previous stat index.
   private void applyBonuses(short[] bonuses, int sign, int start) {
      // It stays -1 until a known code appears, so leading pairs with unknown codes change
      // nothing.
      int statIndex = -1;

      // Codes map as 0→2, 1→4, 2→7, 3→8, 4→12, 5→10, 6→9, 7→11. For example, the pair (1, 30) with
      // sign -1 lowers stats[4] by 30, and modifyStat clamps the result.
      for(int i = start; i < bonuses.length; i += 2) {
         switch(bonuses[i]) {
         case 0:
            statIndex = 2;
            break;
         case 1:
            statIndex = 4;
            break;
         case 2:
            statIndex = 7;
            break;
         case 3:
            statIndex = 8;
            break;
         case 4:
            statIndex = 12;
            break;
         case 5:
            statIndex = 10;
            break;
         case 6:
            statIndex = 9;
            break;
         case 7:
            statIndex = 11;
            break;
         default:
            break;
         }

         if (statIndex != -1) {
            this.modifyStat(statIndex, bonuses[i + 1] * sign, false);
         }
      }

   }

   /**
    * Stream layout: every stat as an int with no count, then the skill count and ids as shorts,
    * then one short per equipment slot, then defeated. Write errors are silently dropped.
    */
   public final void save(DataOutputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            stream.writeInt(this.stats[i]);
         }

         stream.writeShort(this.skills.size);

         for(int i = 0; i < this.skills.size; ++i) {
            stream.writeShort(this.skills.data[i]);
         }

         short[] slots = this.equipped;

         // A failure while writing slots is swallowed here, so writing continues with defeated.
         try {
            for(int i = 0; i < slots.length; ++i) {
               stream.writeShort(slots[i]);
            }
         } catch (Exception e) {
         }

         stream.writeBoolean(this.defeated);
      } catch (Exception e) {
      }

   }

   /**
    * Reads the layout written by save. The stat count comes from this unit's template, not from
    * the stream. If an exception occurs, any values already read stay in place.
    */
   public final void load(DataInputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = stream.readInt();
         }

         // The skill list is replaced, not merged, so skills added by the constructor are
         // discarded.
         short count = stream.readShort();
         this.skills.clear();

         for(int i = 0; i < count; ++i) {
            this.skills.add(stream.readShort());
         }

         // As in save, a failure on the slot block is swallowed so that defeated is still
         // attempted.
         short[] slots = this.equipped;

         try {
            for(int i = 0; i < slots.length; ++i) {
               slots[i] = stream.readShort();
            }
         } catch (Exception e) {
         }

         this.defeated = stream.readBoolean();
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Loads the next record and returns true, or returns false and stops when the queue is empty.
    */
   private boolean nextCommand() {
      if (this.commandPos >= this.commandEnd) {
         // Resetting both indices to 40 leaves forty ints, or ten records, free below for
         // pushFrame.
         this.commandPos = 40;
         this.commandEnd = 40;
         this.running = false;
         return false;
      } else {
         this.opcode = this.commands[this.commandPos++];
         this.operand = this.commands[this.commandPos++];
         this.arg2 = this.commands[this.commandPos++];
         // Skips the spare fourth int.
         this.commandPos++;
         this.step = 0;
         this.running = true;
         return true;
      }
   }

   /**
    * Starts a battle action: 1 attacks the first target, 2 uses the item or skill named by value,
    * and 3 uses item value. targets and scene must already be set.
    */
   public final void runCommand(int action, int value) {
      Item item;
      BattleUnit target;
      switch(action) {
      case 1:
         this.scene.setTitle(this.displayName + GameUtil.descriptionTable[30]);
         // Queues a move to 30 pixels in front of the first target (to its right for an enemy, to
         // its left for a hero), then the attack, then a return to the home position.
         this.addCommand(6, (target = (BattleUnit)this.targets.elementAt(0)).posX + (target.isEnemy ? 30 : -30), target.posY);
         this.addCommand(action, value, 0);
         this.addCommand(7, 0, 0);
         break;
      case 2:
         item = GameData.getItem(value);
         this.scene.setTitle(GameUtil.descriptionTable[31] + item.name);
         // An item with no overlay (iconCoords[0] of -1) is used in melee: the unit walks up, acts
         // and walks back. Otherwise it casts from its own position.
         if (item.iconCoords[0] == -1) {
            this.addCommand(6, (target = (BattleUnit)this.targets.elementAt(0)).posX + (target.isEnemy ? 30 : -30), target.posY);
            this.addCommand(action, value, 0);
            this.addCommand(7, 0, 0);
         } else {
            this.addCommand(action, value, 0);
         }
         break;
      case 3:
         item = GameData.getItem(value);
         this.scene.setTitle(GameUtil.descriptionTable[32] + item.name);
         this.addCommand(action, value, 0);
      }

      // The first record starts immediately. For any other action nothing is queued, so this only
      // stops the unit.
      this.nextCommand();
   }

   // Replaces every "\<code>" in the formula with the selected value, then evaluates the result.
   private int evalFormula(BattleUnit other, String formula, Item item, int slot) {
      StringBuffer buffer;
      int index;
      int value;
      // '\\' is the backslash (92). Each pass replaces the first "\<digits>" with a number.
      // Codes 0–8 read this unit's stats, 10–18 read the other unit's, 20/21 are random, and 22/23
      // read item data. Unknown codes become 0. For example, "\0 + \14" becomes "120 + 7" when
      // stats[7] is 120 and other.stats[0] is 7.
      while((index = formula.indexOf('\\')) != -1) {
         // The buffer is rebuilt from formula on each pass, and numbers never contain a backslash,
         // so the loop ends once every code is replaced.
         value = 0;
         buffer = new StringBuffer(formula);
         String code = GameUtil.readNumberAt(buffer, index + 1);
         // Removes the backslash and the code digits; the value is later inserted where the
         // backslash was.
         buffer.delete(index, index + 1 + code.length());
         switch(Integer.parseInt(code)) {
         case 0:
            value = this.stats[7];
            break;
         case 1:
            value = this.stats[8];
            break;
         case 2:
            value = this.stats[10];
            break;
         case 3:
            value = this.stats[12];
            break;
         case 4:
            value = this.stats[0];
            break;
         case 5:
            value = this.stats[11];
            break;
         case 6:
            value = this.stats[2];
            break;
         case 7:
            value = this.stats[4];
            break;
         case 8:
            value = this.stats[6];
            break;
         case 9:
         case 19:
         default:
            value = 0;
            break;
         case 10:
            value = other.stats[7];
            break;
         case 11:
            value = other.stats[8];
            break;
         case 12:
            value = other.stats[10];
            break;
         case 13:
            value = other.stats[12];
            break;
         case 14:
            value = other.stats[0];
            break;
         case 15:
            value = other.stats[11];
            break;
         case 16:
            value = other.stats[2];
            break;
         case 17:
            value = other.stats[4];
            break;
         case 18:
            value = other.stats[6];
            break;
         case 20:
            value = GameUtil.random.nextInt();
            break;
         case 21:
            value = Math.abs(GameUtil.random.nextInt());
            break;
         case 22:
            if (item.type == 2) {
               value = item.statsCoords[4];
            } else {
               // Item types other than 2 read per-slot data. For slot 1, code 22 reads
               // statsCoords[10] and code 23 reads statsCoords[9].
               value = item.statsCoords[4 + (slot << 2) + 2];
            }
            break;
         case 23:
            if (item.type == 2) {
               value = item.statsCoords[3];
            } else if (item.type == 1) {
               value = item.statsCoords[4 + (slot << 2) + 1];
            }
         }

         // The value is inserted as decimal text; a negative value from code 20 brings its own
         // minus sign.
         buffer.insert(index, value);
         formula = buffer.toString();
      }

      // The substituted text is split on single spaces, so the formula's tokens must be separated
      // by spaces.
      Vector tokens = new Vector();
      GameUtil.tokenize(formula, " ", tokens);
      return GameUtil.evaluateParenthesized(tokens);
   }

   /**
    * Checks whether using item on this unit would change anything, based on statsCoords[1]. Kinds
    * other than 1, 2 and 3 always fail.
    */
   public final boolean meetsCondition(Item item) {
      // Kind 1 passes when any listed current stat is below its maximum, kind 2 passes when the
      // unit is defeated, and kind 3 passes when any listed stat is below its cap.
      switch(item.statsCoords[1]) {
      case 1: {
         short[] effects = item.statsCoords;

         for(int i = 4; i < effects.length; i += 2) {
            switch(effects[i]) {
            case 0:
               if (this.stats[1] < this.stats[2]) {
                  return true;
               }
               break;
            case 1:
               if (this.stats[3] < this.stats[4]) {
                  return true;
               }
               break;
            case 2:
               if (this.stats[5] < this.stats[6]) {
                  return true;
               }
               break;
            default:
               break;
            }
         }

         break;
      }
      case 2:
         if (this.defeated) {
            return true;
         }
         break;
      case 3: {
         short[] effects = item.statsCoords;

         for(int i = 4; i < effects.length; i += 2) {
            switch(effects[i]) {
            case 0:
               if (this.stats[2] < 99999) {
                  return true;
               }
               break;
            case 1:
               if (this.stats[4] < 99999) {
                  return true;
               }
               break;
            case 2:
               if (this.stats[7] < 9999) {
                  return true;
               }
               break;
            case 3:
               if (this.stats[8] < 9999) {
                  return true;
               }
               break;
            case 4:
               if (this.stats[12] < 9999) {
                  return true;
               }
               break;
            case 5:
               if (this.stats[10] < 9999) {
                  return true;
               }
               break;
            case 6:
               if (this.stats[9] < 9999) {
                  return true;
               }
               break;
            case 7:
               if (this.stats[11] < 9999) {
                  return true;
               }
            }
         }
      }
      }

      return false;
   }

   /**
    * Applies item's effect to this unit, with source supplying the caster's stats for formulas. It
    * always returns true.
    */
   public final boolean applySkillEffect(BattleUnit source, Item item, boolean fullEffect) {
      short[] effects = item.statsCoords;
      // Kind 3 applies pairs of (code, amount) straight to stats, using the same code table as
      // applyBonuses.
      if (item.statsCoords[1] == 3) {
         for(int i = 4; i < effects.length; i += 2) {
            int statIndex = -1;
            switch(effects[i]) {
            case 0:
               statIndex = 2;
               break;
            case 1:
               statIndex = 4;
               break;
            case 2:
               statIndex = 7;
               break;
            case 3:
               statIndex = 8;
               break;
            case 4:
               statIndex = 12;
               break;
            case 5:
               statIndex = 10;
               break;
            case 6:
               statIndex = 9;
               break;
            case 7:
               statIndex = 11;
            }

            this.modifyStat(statIndex, effects[i + 1], false);
         }
      } else {
         this.critFlag = 0;
         this.mpChange = 0;
         this.hpChange = 0;
         this.attackChange = 0;
         // Kind 0 subtracts; every other kind adds.
         int sign = item.statsCoords[1] == 0 ? -1 : 1;

         // Records are four shorts: target code (0 for HP, 1 for MP, 2 for stat 5), flat amount,
         // one unused here, and a formula index.
         for(int i = 4; i < effects.length; i += 4) {
            int amount;
            // A negative formula index uses the flat amount. Otherwise the formula is run with
            // this record's number as the slot for codes 22 and 23.
            if (effects[i + 3] < 0) {
               amount = sign * effects[i + 1];
            } else {
               amount = sign * this.evalFormula(source, GameUtil.formulas[effects[i + 3]], item, (i - 4) / 4);
            }

            switch(effects[i]) {
            case 0:
               this.hpChange += amount;
               break;
            case 1:
               this.mpChange += amount;
               break;
            case 2:
               this.attackChange += amount;
            }
         }

         // A partial effect is split by iconCoords[2] with integer division. Example: hpChange -90
         // with iconCoords[2] = 3 gives -30 for each hit frame.
         if (!fullEffect && item.iconCoords[2] > 1) {
            this.hpChange /= item.iconCoords[2];
            this.mpChange /= item.iconCoords[2];
            this.attackChange /= item.iconCoords[2];
         }

         // Changes are applied as relative amounts, so each result is clamped by modifyStat.
         this.modifyStat(1, this.hpChange, false);
         this.modifyStat(3, this.mpChange, false);
         this.modifyStat(5, this.attackChange, false);
         // Reaching 0 HP defeats the unit. Kind 2 revives it when it survives.
         if (this.stats[1] <= 0) {
            this.defeated = true;
         } else if (item.statsCoords[1] == 2) {
            this.defeated = false;
         }
      }

      return true;
   }

   /**
    * Queues {amount, channel, crit} records for the nonzero changes; channel 0 is HP, 1 is MP and
    * 2 is stat 5. tick shows them one at a time.
    */
   public final void flushResults() {
      if (this.hpChange != 0) {
         this.pendingResults.addElement(new int[]{this.hpChange, 0, this.critFlag});
      }

      if (this.mpChange != 0) {
         this.pendingResults.addElement(new int[]{this.mpChange, 1, 0});
      }

      if (this.attackChange != 0) {
         this.pendingResults.addElement(new int[]{this.attackChange, 2, 0});
      }

   }

   /**
    * Advances this unit by one frame-step. It fetches a record when idle, runs one step of the
    * current opcode, then paces popups.
    */
   public final void tick() {
      // Running the fetch first lets a newly queued record start in the same tick, with step
      // already 1.
      if (!this.running) {
         this.nextCommand();
      }

      if (this.running) {
         this.step++;
         switch(this.opcode) {
         case 0:
            // Opcode 0 returns the body to sequence 0 and ends at once.
            if (this.motion.sequenceIndex != 0) {
               this.setAction((byte)0);
            }

            this.nextCommand();
            break;
         case 1: {
            Vector targets = this.targets;
            // Opcode 1, a basic attack. The first tick starts attack sequence 2, and heroes add 3
            // + randomInt(5) to stats[5] for each target.
            if (this.step == 1) {
               this.lastFrame = -1;
               this.setAction((byte)2);
               this.scene.lastOverlayFrame = -1;
               if (!this.isEnemy) {
                  int cost = 0;
                  for(int i = 0; i < targets.size(); ++i) {
                     cost += 3 + GameUtil.randomInt(5);
                  }

                  this.modifyStat(5, cost, false);
               }
            }

            // Each new attack frame that has hit boxes resolves a hit on every target, so an
            // animation with several box frames hits several times.
            if (this.lastFrame != this.motion.frameIndex) {
               this.lastFrame = this.motion.frameIndex;
               if (this.motion.spriteData.getBoxCount(this.motion.getCurrentFrame()) != 0) {
                  for(int i = 0; i < targets.size(); ++i) {
                     BattleUnit target = (BattleUnit)targets.elementAt(i);
                     boolean hit;
                     target.critFlag = 0;
                     target.mpChange = 0;
                     target.hpChange = 0;
                     target.attackChange = 0;
                     // A negative hit-formula result counts as a miss. Heroes and enemies use
                     // different formula table entries.
                     if (target.evalFormula(this, GameUtil.formulas[this.isEnemy ? GameUtil.enemyHitFormula : GameUtil.heroHitFormula], null, 0) >= 0) {
                        // Damage is the negated damage formula and always costs at least 1 HP.
                        target.hpChange = -target.evalFormula(this, GameUtil.formulas[this.isEnemy ? GameUtil.enemyDamageFormula : GameUtil.heroDamageFormula], null, 0);
                        if (target.hpChange >= 0) {
                           target.hpChange = -1;
                        }

                        // A nonnegative crit formula result doubles the damage.
                        target.critFlag = (byte)(target.evalFormula(this, GameUtil.formulas[this.isEnemy ? GameUtil.enemyCritFormula : GameUtil.heroCritFormula], null, 0) < 0 ? 0 : 1);
                        if (target.critFlag == 1) {
                           target.hpChange *= 2;
                        }

                        int newHp;
                        // The new HP is clamped to 0 before being stored as an absolute value, and
                        // reaching 0 sets defeated.
                        if ((newHp = target.stats[1] + target.hpChange) < 0) {
                           newHp = 0;
                        }

                        if (newHp <= 0) {
                           target.defeated = true;
                        }

                        target.modifyStat(1, newHp, true);
                        hit = true;
                     } else {
                        hit = false;
                     }

                     // A hit queues the damage popup and a flash in front of the target's queue. A
                     // miss shows a popup with amount 0 at the target's position.
                     if (hit) {
                        target.flushResults();
                        target.pushFrame();
                     } else {
                        this.scene.popups.addElement(new int[]{0, 0, 0, target.posX + target.offsetX, target.posY + target.offsetY, 12, target.isEnemy ? 4 : -4});
                     }
                  }
               }
            }

            // When the animation ends, each target queues opcode 9 if defeated or opcode 0
            // otherwise. Hero targets also gain 2 + randomInt(3) in stats[5].
            if (this.motion.finished) {
               for(int i = 0; i < targets.size(); ++i) {
                  BattleUnit target = (BattleUnit)targets.elementAt(i);
                  target.addCommand(target.defeated ? 9 : 0, 0, 0);
                  if (!target.isEnemy) {
                     target.modifyStat(5, 2 + GameUtil.randomInt(3), false);
                  }
               }

               // targets is cleared before the next record is fetched; the queued return move does
               // not use it.
               targets.removeAllElements();
               this.scene.setTitle(null);
            }

            if (this.motion.finished) {
               this.nextCommand();
            }
            break;
         }
         // Opcode 2, a skill. Without an overlay it plays sequence 6 and hits on the body's box
         // frames. With an overlay it plays sequence 3 plus a cast sprite, then plays the overlay
         // and hits on the overlay's box frames.
         case 2: {
            Vector targets = this.targets;
            Item item = GameData.getItem(this.operand);
            if (this.step == 1) {
               if (item.iconCoords[0] < 0) {
                  this.setAction((byte)6);
                  this.scene.lastOverlayFrame = -1;
                  this.lastFrame = -1;
               } else {
                  // The cast sprite is added to effects and removed from effects index 0 when the
                  // skill ends.
                  this.setAction((byte)3);
                  AnimatedSprite castEffect;
                  (castEffect = new AnimatedSprite()).setSprite("11");
                  castEffect.drawX = this.posX;
                  castEffect.drawY = this.posY;
                  this.effects.addElement(castEffect);
               }

               if (!this.isEnemy) {
                  int cost = 0;

                  for(int i = 0; i < targets.size(); ++i) {
                     cost += 3 + GameUtil.randomInt(5);
                  }

                  this.modifyStat(5, cost, false);
               }
            }

            // done marks the last tick of the skill, and hitFrame marks a tick whose new frame has
            // hit boxes.
            boolean done = false;
            boolean hitFrame = false;
            if (item.iconCoords[0] < 0) {
               if (this.lastFrame != this.motion.frameIndex && this.motion.spriteData.getBoxCount(this.motion.getCurrentFrame()) != 0) {
                  this.lastFrame = this.motion.frameIndex;
                  hitFrame = true;
               }

               // In melee mode the scene also steps its animation script from the body's motion
               // every tick.
               this.scene.applyAnimScript(this.motion);
               done = this.motion.finished;
            } else if (this.motion.finished) {
               if (!this.scene.overlayVisible) {
                  this.scene.loadOverlay(Integer.toString(item.iconCoords[0]));
                  this.lastFrame = -1;
                  this.scene.overlayVisible = true;
                  this.scene.overlayFront = item.iconCoords[1] == 1;
                  if (!this.scene.overlayFront) {
                     for(int i = 0; i < targets.size(); ++i) {
                        ((BattleUnit)targets.elementAt(i)).showsOverlay = true;
                     }
                  }
               }

               if (this.lastFrame != this.scene.overlayAnim.frameIndex) {
                  this.lastFrame = this.scene.overlayAnim.frameIndex;
                  if (this.scene.overlayAnim.spriteData.getBoxCount(this.scene.overlayAnim.getCurrentFrame()) != 0) {
                     hitFrame = true;
                  }
               }

               // The overlay is unloaded on its last frame; a hit found on that frame was already
               // recorded above.
               if (done = this.scene.overlayAnim.finished) {
                  this.scene.overlayVisible = false;
                  this.scene.overlayAnim.unload();
                  this.scene.overlayAnim = null;
               }
            }

            // Resolves hits for every target on a box frame. Kind 1 skips the hit roll and always
            // lands.
            if (hitFrame) {
               for(int i = 0; i < targets.size(); ++i) {
                  BattleUnit target = (BattleUnit)targets.elementAt(i);
                  boolean hit;
                  target.mpChange = 0;
                  target.hpChange = 0;
                  target.attackChange = 0;
                  if (item.statsCoords[1] != 1 && target.evalFormula(this, GameUtil.formulas[this.isEnemy ? GameUtil.enemyHitFormula : GameUtil.heroHitFormula], null, 0) < 0) {
                     hit = false;
                  } else {
                     // A negative formula index uses the flat amount in statsCoords[3].
                     if (item.statsCoords[7] < 0) {
                        target.hpChange = item.statsCoords[3];
                     } else {
                        target.hpChange = target.evalFormula(this, GameUtil.formulas[item.statsCoords[7]], item, 0);
                     }

                     // The raw amount is forced to at least 1 before its sign is set. Kind 0 turns
                     // it into damage.
                     if (target.hpChange <= 0) {
                        target.hpChange = 1;
                     }

                     if (item.statsCoords[1] == 0) {
                        target.hpChange = -target.hpChange;
                     }

                     // The per-frame split happens after the minimum. An amount of 1 split 3 ways
                     // becomes 0, which flushResults does not show.
                     if (item.iconCoords[2] > 1) {
                        target.hpChange /= item.iconCoords[2];
                     }

                     // Only kind 0 rolls for a crit; other kinds clear critFlag.
                     if (item.statsCoords[1] == 0) {
                        target.critFlag = (byte)(target.evalFormula(this, GameUtil.formulas[this.isEnemy ? GameUtil.enemyCritFormula : GameUtil.heroCritFormula], null, 0) < 0 ? 0 : 1);
                        if (target.critFlag == 1) {
                           target.hpChange *= 2;
                        }
                     } else {
                        target.critFlag = 0;
                     }

                     target.modifyStat(1, target.hpChange, false);
                     if (target.stats[1] <= 0) {
                        target.defeated = true;
                     }

                     hit = true;
                  }

                  // Only kind 0 hits queue a flash on the target.
                  if (hit) {
                     target.flushResults();
                     if (item.statsCoords[1] == 0) {
                        target.pushFrame();
                     }
                  } else {
                     this.scene.popups.addElement(new int[]{0, 0, 0, target.posX + target.offsetX, target.posY + target.offsetY, 12, target.isEnemy ? 4 : -4});
                  }
               }
            }

            // Wraps up: the body goes back to idle, each target queues its follow-up, and overlay
            // flags are cleared.
            if (done) {
               this.setAction((byte)0);
               // For kind 0, the caster itself gains 2 + randomInt(3) in stats[5] once per target.
               boolean regain = item.statsCoords[1] == 0;

               for(int i = 0; i < targets.size(); ++i) {
                  BattleUnit target = (BattleUnit)targets.elementAt(i);
                  target.addCommand(target.defeated ? 9 : 0, 0, 0);
                  target.showsOverlay = false;
                  if (regain) {
                     this.modifyStat(5, 2 + GameUtil.randomInt(3), false);
                  }
               }

               targets.removeAllElements();
               if (!this.isEnemy) {
                  // Heroes pay the item cost from MP (stat 3) or stat 5, depending on
                  // statsCoords[5].
                  this.modifyStat(item.statsCoords[5] == 1 ? 3 : 5, -item.statsCoords[6], false);
               }

               // Only the overlay mode added a cast sprite, so only that mode removes one.
               if (item.iconCoords[0] >= 0) {
                  ((AnimatedSprite)this.effects.elementAt(0)).unload();
                  this.effects.removeElementAt(0);
               }

               this.scene.setTitle(null);
            }

            if (done) {
               this.nextCommand();
            }
            break;
         }
         // Opcode 3, an item. It plays only the overlay, applies applySkillEffect on each box
         // frame, and consumes one item when done.
         case 3: {
            Vector targets = this.targets;
            Item item = GameData.getItem(this.operand);
            boolean hitFrame = false;
            // The overlay loads on the first tick of the command; there is no body animation step.
            if (!this.scene.overlayVisible) {
               this.scene.loadOverlay(Integer.toString(item.iconCoords[0]));
               this.lastFrame = -1;
               this.scene.overlayVisible = true;
               this.scene.overlayFront = item.iconCoords[1] == 1;
               if (!this.scene.overlayFront) {
                  for(int i = 0; i < targets.size(); ++i) {
                     ((BattleUnit)targets.elementAt(i)).showsOverlay = true;
                  }
               }
            }

            if (this.lastFrame != this.scene.overlayAnim.frameIndex) {
               this.lastFrame = this.scene.overlayAnim.frameIndex;
               if (this.scene.overlayAnim.spriteData.getBoxCount(this.scene.overlayAnim.getCurrentFrame()) != 0) {
                  hitFrame = true;
               }
            }

            boolean done;
            // The finish block runs before the hit block, so a hit on the overlay's last frame is
            // still applied in this tick.
            if (done = this.scene.overlayAnim.finished) {
               for(int i = 0; i < targets.size(); ++i) {
                  BattleUnit target;
                  (target = (BattleUnit)targets.elementAt(i)).addCommand(target.defeated ? 9 : 0, 0, 0);
                  target.showsOverlay = false;
               }

               this.scene.overlayVisible = false;
               this.scene.overlayAnim.unload();
               this.scene.overlayAnim = null;
               // The inventory loses one of this item only after the overlay finishes.
               GameData.changeItemCount(item.id, -1);
               this.scene.setTitle(null);
            }

            // applySkillEffect is called with fullEffect false, so amounts are split across hit
            // frames by iconCoords[2].
            if (hitFrame) {
               for(int i = 0; i < targets.size(); ++i) {
                  BattleUnit target;
                  (target = (BattleUnit)targets.elementAt(i)).applySkillEffect(this, item, false);
                  target.flushResults();
                  // A flash is queued only when some change is negative.
                  if (target.hpChange < 0 || target.mpChange < 0 || target.attackChange < 0) {
                     target.pushFrame();
                  }
               }
            }

            if (done) {
               this.nextCommand();
            }
            break;
         }
         // Opcode 6 walks to (operand, arg2) using sequence 1. The home position is saved on the
         // first tick so opcode 7 can return to it.
         case 6:
            if (this.step == 1) {
               this.setAction((byte)1);
               this.homeX = this.posX;
               this.homeY = this.posY;
            } else if (this.motion.frameIndex == 1) {
               // On frame 1 the unit moves halfway toward the operand position; on frame 2 it
               // arrives. Going from x 40 to 100, x becomes 40 + 30 = 70.
               this.posX = (short)(this.homeX + (this.operand - this.homeX >> 1));
               this.posY = (short)(this.homeY + (this.arg2 - this.homeY >> 1));
               this.scene.needsSort = true;
            } else if (this.motion.frameIndex == 2) {
               this.posX = (short)this.operand;
               // The arrival y is one below arg2. scene.needsSort is set on every position change.
               this.posY = (short)(this.arg2 + 1);
               this.scene.needsSort = true;
            } else if (this.motion.finished) {
               this.nextCommand();
            }
            break;
         // Opcode 7 snaps back to the home position saved by opcode 6 and finishes in a single
         // tick.
         case 7:
            this.posX = this.homeX;
            this.posY = this.homeY;
            this.setAction((byte)0);
            this.scene.needsSort = true;
            this.nextCommand();
            break;
         // Opcode 8 is the hit flash queued by pushFrame. It adds sprite "12" near the unit,
         // jittered by randomInt(10), and restarts sequence 4 without waiting for it.
         case 8:
            AnimatedSprite hitEffect;
            (hitEffect = new AnimatedSprite()).setSprite("12");
            hitEffect.resetLoop(1);
            hitEffect.drawX = (short)(this.posX + this.hitOffsetX + GameUtil.randomInt(10));
            hitEffect.drawY = (short)(this.posY + this.hitOffsetY + GameUtil.randomInt(10));
            this.effects.addElement(hitEffect);
            this.setAction((byte)4);
            this.nextCommand();
            break;
         // Opcode 9 plays the defeat animation and ends when it finishes.
         case 9:
            if (this.step == 1) {
               if (this.isEnemy) {
                  this.visible = false;
                  // Enemies hide the body and play defeatAnim when defeated. Heroes play motion
                  // sequence 5.
                  this.defeatAnim.resetLoop(1);
               } else {
                  this.setAction((byte)5);
               }
            } else {
               boolean finished;
               // tick advances the enemy's defeatAnim here, because nothing else steps it.
               if (this.isEnemy) {
                  this.defeatAnim.advance();
                  finished = this.defeatAnim.finished;
               } else {
                  finished = this.motion.finished;
               }

               if (finished) {
                  this.nextCommand();
               }
            }
         }
      }

      // Shows one pending result at a time, spaced a few ticks apart.
      if (this.delay == 0) {
         // A result is shown when the counter is 0; the counter then runs from 1 to 8 and wraps.
         // Shown at tick t, the next result can appear at tick t + 8.
         if (this.pendingResults.size() > 0) {
            this.delay = 1;
            int[] result;
            this.scene.popups.addElement(new int[]{(result = (int[])this.pendingResults.elementAt(0))[0], result[1], result[2], this.posX + this.offsetX, this.posY + this.offsetY, 12, this.isEnemy ? 4 : -4});
            this.pendingResults.removeElementAt(0);
         }
      } else if (++this.delay > 7) {
         this.delay = 0;
      }

   }
}
