/*
 * Runs a turn-based battle screen: units are registered with addUnit, init loads the sprites,
 * fonts and menus, places both sides and builds a turn order ranked by stat 9, and dispose
 * releases it all again. update and paint are called repeatedly. update advances animations,
 * retires fallen units, feeds a queue of upcoming turns, plays isEnemy turns automatically and
 * drives the player's menus through the phase field. paint draws the map, units, info panels and
 * the panel for the current phase. The scene shares owner.rpgGame.busyCount with the game, raising
 * it while animations run and lowering it when control is handed back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud extends Scene {
	
	/**
	 * Values for the phase field. IDLE waits for a key or a target choice, SKILL, ITEM and SHOP
	 * show their menus, COMMAND shows the command wheel, and RESULTS shows the reward panel after
	 * a win.
	 */
	private static final byte PHASE_IDLE = 0;
	private static final byte PHASE_SKILL = 1;
	private static final byte PHASE_ITEM = 2;
	private static final byte PHASE_SHOP = 3;
	private static final byte PHASE_COMMAND = 4;
	private static final byte PHASE_RESULTS = 5;
	
	/**
	 * Kinds stored in slot 1 of each popup array. drawPopups maps each kind to a font and an icon
	 * mode for drawNumber.
	 */
	private static final int POPUP_HP = 0;
	private static final int POPUP_MP = 1;
	private static final int POPUP_HEAL_MP = 2;
	
	/**
	 * Every unit in the battle. After any placement change, update re-sorts this list by posY, so
	 * its order is draw order, not the rank set by addUnit.
	 */
	public Vector units = new Vector();
	
	/**
	 * Set by arrangeUnits and by outside code. The next update sorts units by posY once and clears
	 * the flag.
	 */
	public boolean needsSort;
	
	/**
	 * Living units per side. addUnit counts them, arrangeUnits overwrites them with the number
	 * placed, and update changes them as units fall or revive. The battle ends as soon as either
	 * one reaches 0.
	 */
	private byte heroCount;
	
	private byte enemyCount;
	
	/**
	 * The unit whose turn is waiting for player input. It is null while automatic turns and
	 * animations play out, and that null is what lets update pick the next turn.
	 */
	private BattleUnit activeUnit;
	/**
	 * Rebuilt at the end of every update from units that are running a command and from moving
	 * popups. init sets it so the first update does not start a turn before anything has been
	 * ticked.
	 */
	public boolean animating;
	public boolean battleEnded;
	
	private int blinkTick;

	private byte phase;
	
	/**
	 * True while the shop's quantity dialog is open over the shop grid.
	 */
	private boolean showDetail;
	
	/**
	 * Cursor cell in the command wheel's 3-column by 4-row grid. Only the cells listed in
	 * handleCommandInput's iconIds table are valid.
	 */
	private byte cursorCol;
	private byte cursorRow;
	/**
	 * Scratch list refilled by collectUnits. Target selection, item and skill menus, and automatic
	 * turns all read it.
	 */
	private Vector candidates;
	
	/**
	 * First selected target. While it is non-null in PHASE_IDLE, keys go to handleTargetInput, and
	 * paint shows this unit's info instead of activeUnit's.
	 */
	private BattleUnit selectedTarget;
	/**
	 * How many consecutive candidates each selection marks, taken from the chosen command, item or
	 * skill.
	 */
	private byte targetCount;
	
	/**
	 * When false, command sequence 0 shows a refusal dialog, and the battle end skips the `103
	 * script and the defeat event.
	 */
	public boolean canCast = true;
	
	/**
	 * Picks the background image "mappic/<mapId>" in init. dispose releases that same path and
	 * only then puts it back to -1.
	 */
	public short mapId = -1;
	private Image mapImage;
	/**
	 * When set, init raises busyCount one extra time.
	 */
	public boolean restoring;
	private AnimatedSprite commandMenu;
	private AnimatedSprite optionMenu;
	private AnimatedSprite layoutSprite;

	/**
	 * Loaded by loadOverlay. It is advanced and scripted only while overlayVisible is set. It is
	 * drawn at screen centre when overlayFront is also set, and on top of any unit whose
	 * showsOverlay flag is on.
	 */
	public AnimatedSprite overlayAnim;
	/**
	 * Frame of overlayAnim whose point scripts applyAnimScript last ran.
	 */
	public short lastOverlayFrame;
	public boolean overlayVisible;
	public boolean overlayFront;
	
	private Image cursorImage;
	private TiledImage damageFont;
	private TiledImage hitFont;
	private TiledImage healFont;
	private Image[] barImages;
	private TiledImage poolIcon;

	/**
	 * Each entry is an int array: 0 value, 1 kind, 2 heal flag for HP, 3 x, 4 y, 5 vertical speed,
	 * 6 horizontal step. The sign of slot 6 also chooses the direction in which drawNumber lays
	 * out digits.
	 */
	public Vector popups;

	/**
	 * Rewards summed from defeated isEnemy units while the battle runs. They are applied once,
	 * when the battle ends, and cleared by dispose.
	 */
	private int pendingExp;
	private int pendingGold;
	private int pendingPoints;
	private Vector droppedItems;
	/**
	 * Rewarded kills and the sum of their stat 0, updated alongside the pending rewards.
	 */
	private byte killCount;
	private int totalKillLevel;
	/**
	 * Records whether this scene currently holds one increment of busyCount for animation, so each
	 * increment is paired with exactly one decrement.
	 */
	private boolean busyLock;
	
	private String title;
	/**
	 * Pixel width of title, cached by setTitle so drawTop can centre it without measuring every
	 * frame.
	 */
	private short titleWidth;
	private ItemCarousel skillCarousel;
	private ItemGrid itemGrid;
	private ItemGrid shopGrid;
	private ItemCarousel dropCarousel;
	private Item selectedItem;

	/**
	 * Quantity in the shop dialog, kept between 1 and maxBuy. maxBuy is 99 minus the item's
	 * current total.
	 */
	private short buyCount;
	private short maxBuy;
	
	/**
	 * Repeat counter for held direction keys in the shop dialog.
	 */
	private byte subStep;

	/**
	 * Screen flash driven by overlay scripts. flashTick cycles from 0 to 3, and paint fills the
	 * screen with flashColor while it is 0 or 1.
	 */
	private boolean flashing;
	private int flashColor;
	private short flashTick;
	private Animation animation;
	/**
	 * Upcoming turns. update fills it to at most 10 entries, and its head is the unit that acts
	 * next.
	 */
	private ObjectQueue turnQueue;
	/**
	 * Index into turnOrder of the next unit that update appends to turnQueue.
	 */
	private byte turnCursor;

	/**
	 * turnOrder holds the living, active units in stat 9 order for the current round. sortedUnits
	 * holds every unit sorted once by init, and defeated isEnemy entries are nulled out of it.
	 */
	private BattleUnit[] turnOrder;
	private BattleUnit[] sortedUnits;
	
	private AnimatedSprite turnIndicator;

	/**
	 * Set to 18 after each turn and counted down by update. drawTop subtracts it from the queue's
	 * x so the icons slide into place.
	 */
	private byte turnDelay;
	/**
	 * Cycles from 0 to 3 in update. A unit is queued only on 0, so turnQueue grows by at most one
	 * entry every four updates. computeTurnOrder resets it to 0 so the next update queues right
	 * away.
	 */
	private byte frameIdx;
	/**
	 * Event run after the results panel is confirmed. 0 means none.
	 */
	public short victoryEvent;
	/**
	 * Sum of stat 0 over non-enemy units during addUnit, then divided into an average by init.
	 * Reward eligibility in update compares each kill against it.
	 */
	private short partyLevel;
	private TiledImage nameFont;
	/**
	 * Counts paints that end without a SKILL, ITEM or SHOP panel. update sets it to 0 whenever it
	 * checks for the next turn.
	 */
	private int paintTick;
	
	
	public Hud() {
		
	}
	
	/**
	 * Undoes init: unloads sprites and fonts, releases named images by the same keys init used,
	 * clears lists, rewards and counters, and disposes every unit, so the scene can host another
	 * battle after new addUnit calls.
	 */
	public final void dispose() {
		partyLevel = 0;
		if (overlayAnim != null) {
			overlayAnim.unload();
			overlayAnim = null;
		}
		
		nameFont.unload();
		nameFont = null;
		
		GameData.releaseSprite("11");
		GameData.releaseImage("sprite/11");
		GameData.releaseSprite("12");
		GameData.releaseImage("sprite/12");
		
		turnIndicator.unload();
		turnIndicator = null;
		
		commandMenu.unload();
		commandMenu = null;
		optionMenu.unload();
		optionMenu = null;
		layoutSprite.unload();
		layoutSprite = null;
		
		poolIcon.unload();
		poolIcon = null;
		
		// The three bar images were loaded as system/20 to system/22, and they are released under
		// the same names.
		for (int i = 0; i < 3; ++i) {
			GameData.releaseImage(new StringBuffer().append("system/").append(i + 20).toString());
		}
		
		barImages = null;
		title = null;
		
		healFont.unload();
		healFont = null;
		damageFont.unload();
		damageFont = null;
		hitFont.unload();
		hitFont = null;
		itemGrid.dispose();
		itemGrid = null;
		skillCarousel.dispose();
		skillCarousel = null;
		dropCarousel.dispose();
		dropCarousel = null;
		
		shopGrid.dispose();
		shopGrid = null;
		popups = null;
		candidates = null;
		sortedUnits = null;
		turnOrder = null;
		droppedItems = null;
		pendingGold = 0;
		pendingPoints = 0;
		pendingExp = 0;
		killCount = 0;
		totalKillLevel = 0;
		busyLock = false;

		
		GameData.releaseImage("system/4");
		cursorImage = null;
		GameData.releaseImage(new StringBuffer().append("mappic/").append(mapId).toString());
		mapImage = null;
		
		mapId = -1;
		blinkTick = 0;
		// A unit marked dirty by a level-up during the battle gets modifyStat on stats 1 and 3
		// with the values of stats 2 and 4 before it is disposed.
		for (int i = 0; i < units.size(); ++i) {
			BattleUnit u = (BattleUnit) units.elementAt(i);
			if (u.dirty) {
				u.modifyStat(1, u.stats[2], true);
				u.modifyStat(3, u.stats[4], true);
				u.dirty = false;
			}
			
			u.dispose();
		}
		
		units.removeAllElements();
		selectedTarget = null;
		heroCount = 0;
		enemyCount = 0;
		battleEnded = false;
		// setPhase does nothing when the phase is already IDLE. Otherwise IDLE is the phase that
		// sets no title.
		setPhase(PHASE_IDLE);
		selectedItem = null;
		showDetail = false;
		if (animation != null) {
			animation.release();
			animation = null;
		}
		turnQueue = null;
		
	}
	
	public final void setTitle(String title) {
		this.title = title;
		// A null title stores width 0, and drawTop then skips the text.
		titleWidth = title == null ? (short) 0 : (short) GameUtil.measureTextWidth(title);
	}
	
	/**
	 * Builds the battle: loads assets while advancing owner.maxProgress as a progress value from 20 to
	 * 100, prepares each unit, orders them by stat 9 with the highest first, then builds the turn
	 * order and places both sides.
	 */
	public final void init() {
		if (restoring) {
			// This extra busyCount increment is separate from the busyLock increment that update
			// manages.
			owner.rpgGame.busyCount++;
		}
		
		animating = true;
		
		// Progress starts at 20 and each asset step adds 1 before it jumps to 40 for the unit
		// loop.
		nameFont = new TiledImage("system/1", 49, 13);
		owner.maxProgress = 20;
		commandMenu = new AnimatedSprite();
		commandMenu.setSprite("1");
		owner.maxProgress++;
		optionMenu = new AnimatedSprite();
		optionMenu.setSprite("2");
		owner.maxProgress++;
		turnIndicator = new AnimatedSprite();
		turnIndicator.setSprite("3");
		owner.maxProgress++;
		layoutSprite = new AnimatedSprite();
		layoutSprite.setSprite("901");
		owner.maxProgress++;
		GameData.loadAnimation("11");
		GameData.acquireImage("sprite/11");
		owner.maxProgress++;
		GameData.loadAnimation("12");
		GameData.acquireImage("sprite/12");
		owner.maxProgress++;
		GameData.loadAnimation("11");
		GameData.loadAnimation("12");
		owner.maxProgress++;
		turnQueue = new ObjectQueue();
		// Each menu takes its rectangles from boxes of a layoutSprite frame: 4 for skills, 5 for
		// items, 8 for drops, and 6 for the shop.
		skillCarousel = new ItemCarousel(
				GameUtil.getBoxRect(layoutSprite, 4, 0), 
				GameUtil.getBoxRect(layoutSprite, 4, 1),
				GameUtil.getBoxRect(layoutSprite, 4, 2),
				false);
		itemGrid = new ItemGrid(
				GameUtil.getBoxRect(layoutSprite, 5, 0),
				GameUtil.getBoxRect(layoutSprite, 5, 1),
				GameUtil.getBoxRect(layoutSprite, 5, 2));
		dropCarousel = new ItemCarousel(
				GameUtil.getBoxRect(layoutSprite, 8, 1),
				GameUtil.getBoxRect(layoutSprite, 8, 2),
				null,
				true);
		owner.maxProgress++;
		shopGrid = new ItemGrid(
				GameUtil.getBoxRect(layoutSprite, 6, 0),
				GameUtil.getBoxRect(layoutSprite, 6, 1),
				GameUtil.getBoxRect(layoutSprite, 6, 2));
		shopGrid.showCounts = false;
		
		// The shop stock is the id list owner.rpgGame.selectedIds, with each id resolved through
		// GameData.getItem.
		short[] shopIds = owner.rpgGame.selectedIds;
		
		Vector shopItems = new Vector();
		for (int i = 0; i < shopIds.length; ++i) {
			shopItems.addElement(GameData.getItem(shopIds[i]));
		}
		
		shopGrid.setItems(shopItems);
		popups = new Vector();
		droppedItems = new Vector();
		// The option menu is placed at the command menu's hot point. paint adds the screen centre
		// (120, 160) to that point.
		optionMenu.drawX = commandMenu.getHotX();
		optionMenu.drawY = commandMenu.getHotY();
		owner.maxProgress++;
		candidates = new Vector();
		cursorImage = GameData.loadImage("system/4");
		mapImage = GameData.loadImage(new StringBuffer().append("mappic/").append(mapId).toString());
		owner.maxProgress++;
		damageFont = new TiledImage("system/6", -15, -1);
		hitFont = new TiledImage("system/7", -12, -1);
		healFont = new TiledImage("system/10", -14, -1);
		owner.maxProgress++;
		barImages = new Image[3];
		for (int i = 0; i < 3; ++i) {
			barImages[i]  = GameData.loadImage(new StringBuffer().append("system/").append(i + 20).toString());
		}
		owner.maxProgress++;
		poolIcon = new TiledImage("system/19", -1, -2);
		owner.maxProgress = 40;
		
		sortedUnits = new BattleUnit[units.size()];
		for (int i = 0; i < units.size(); ++i) {
			final BattleUnit u = (BattleUnit) units.elementAt(i);
			// commandPos and commandEnd both start at 40, so each unit begins with an empty range
			// in the middle of its 80-int command buffer.
			u.commands = new int[80];
			u.commandPos = 40;
			u.commandEnd = u.commandPos;
			u.pendingResults = new Vector();
			u.targets = new Vector();
			u.effects = new Vector();
			u.active = true;
			u.scene = this;
			u.motion = new AnimatedSprite();
			u.motion.setSprite(u.idLabel);
			// Point 0 of frame 0 is where paint anchors the selection cursor, and point 1 gives
			// the hit offset.
			u.offsetX = u.motion.getPointX(0, 0);
			u.offsetY = u.motion.getPointY(0, 0);
			
			// getStat(1) names the icon image unless it is -1, in which case the unit has no icon
			// and paint skips it.
			if (u.getStat(1) != -1) {
				u.icon  = GameData.loadImage(Integer.toString(u.getStat(1)));
			}
			
			// isEnemy units get a defeat animation and an HP bar taken from box 0 of their motion
			// sprite. Width and height are one less than the box, so the outline drawn by drawRect
			// fits inside it.
			if (u.isEnemy) {
				u.defeatAnim = new AnimatedSprite();
				u.defeatAnim.setSprite("10");
				u.hpBarX = u.motion.getBoxX(0, 0);
				u.hpBarY = u.motion.getBoxY(0, 0);
				u.hpBarWidth = (byte) (u.motion.getBoxWidth(0, 0) - 1);
				u.hpBarHeight = (byte) (u.motion.getBoxHeight(0, 0) - 1);
				
			} else if (u.defeated) {
				u.setAction((byte) 5);
			}
			
			u.hitOffsetX = u.motion.getPointX(0, 1);
			u.hitOffsetY = u.motion.getPointY(0, 1);
			u.idleAnim = new AnimatedSprite();
			u.idleAnim.setSprite("3");
			// idleAnim plays sequence getStat(3) and serves as the unit's icon in the turn queue
			// drawn by drawTop.
			u.idleAnim.setSequence(u.getStat(3));
			sortedUnits[i] = u;
			// Each unit adds 5 to the progress value. Three units reach 55 before the final jump
			// to 100.
			owner.maxProgress += 5;
		}
		
		// order by stat 9, highest first
		for (int i = 0; i < sortedUnits.length - 1; ++i) {
			// Each pass swaps whenever a later unit has a higher stat 9, so after pass i, slot i
			// holds the highest remaining value.
			for (int j = i + 1; j < sortedUnits.length; ++j) {
				if (sortedUnits[i].stats[9] < sortedUnits[j].stats[9]) {
					final BattleUnit tmp = sortedUnits[i];
					sortedUnits[i] = sortedUnits[j];
					sortedUnits[j] = tmp;
				}
			}
		}
		
		// computeTurnOrder runs while heroCount and enemyCount still hold addUnit's living counts.
		// The two arrangeUnits calls then replace them with the number of units placed on each
		// side.
		computeTurnOrder();
		arrangeUnits(true);
		arrangeUnits(false);
		// Integer division by the number of heroes. A battle with no heroes throws
		// ArithmeticException here. With two heroes of level (stat 0) 30 and 50, the value becomes 40.
		partyLevel /= heroCount;
		owner.maxProgress = 100;
	}
	
	/**
	 * Rebuilds turnOrder from sortedUnits in stat 9 order and resumes from the first unit in the
	 * old queue that is still living and active. After the queue is cleared, turnCursor points at
	 * that unit's new index, so update re-queues starting with it. For example, with queue [A
	 * defeated, B, C] and a new order [C, B], the cursor becomes 1. Nothing happens while either
	 * side has no living units.
	 */
	private void computeTurnOrder() {
		if (heroCount > 0 && enemyCount > 0) {
			frameIdx = 0;
			BattleUnit prevLeader = null;
			if (turnQueue.items.size() > 0) {
				for (int i = 0; i < turnQueue.items.size(); ++i) {
					prevLeader = (BattleUnit) turnQueue.get(i);
					if (!prevLeader.defeated && prevLeader.active) break;
				}

			}

			turnQueue.clear();
			// Sized from the live counts. If more active, non-defeated units remain in sortedUnits
			// than heroCount + enemyCount, the writes go out of bounds. If fewer remain, null
			// slots are left at the tail.
			turnOrder = new BattleUnit[heroCount + enemyCount];
			int slot = 0;
			for (int i = 0; i < sortedUnits.length; ++i) {
				BattleUnit u;
				if (sortedUnits[i] != null) {
					if ((u = sortedUnits[i]).defeated) {
						if (u.isEnemy) {
							// Defeated units with isEnemy set are dropped from sortedUnits for
							// good. Defeated units on the other side stay, so they can rejoin the
							// order once revived.
							sortedUnits[i] = null;
						}
					} else if (u.active) {
						turnOrder[slot++] = u;
					}
					
				}
			}

		
			// When no unit was queued before, as on the first call from init, queuing starts at
			// the top of the order.
			if (prevLeader != null) {
				for (int i = 0; i < turnOrder.length; ++i) {
					if (turnOrder[i] == prevLeader) {
						turnCursor = (byte) i;
						break;
					}
				}
			} else {
				turnCursor = 0;
			}
		}
	}
	
	/**
	 * Places one side on formation slots. side true selects isEnemy units. At least three slots
	 * are generated, sorted by y from top to bottom, and assigned through an order table. One unit
	 * takes the middle slot, index 1. Two units take slots 0 and 2, leaving the middle empty.
	 * Three or more units on the other side take slots 1, 0 and 2, then their running index.
	 */
	private void arrangeUnits(boolean side) {
		// Units with isEnemy set are placed from the left edge and step right. The other side
		// mirrors from the 240-pixel screen width and steps left.
		int x = side ? GameUtil.formationX : (240 - GameUtil.formationX);
		short y = GameUtil.formationY;
		int px = 0;
		int py = 0;
		int stepX = side ? +1 : -1;
		Vector formation = new Vector();
		int group = 0;
		// This count includes defeated units, so a fallen unit still holds a slot.
		for (int row = 0; row < units.size(); ++row) {
			final BattleUnit u = (BattleUnit) units.elementAt(row);
			if (u.isEnemy == side)
				++group;
		}

		int capacity = group;
		if (group < 3)
			capacity = 3;
		for (int j = 0; j < capacity; j++) {
			// Slots come in groups of five. Slot 0 starts a column, slots 1 and 2 step diagonally
			// from it, slot 3 starts a second column offset by the column offsets, and slot 4 steps
			// from that column.
			switch (j % 5) {
			case 0:
				if (j != 0)
					x += GameUtil.slotStepX * stepX;
				px = x;
				py = y;
				break;

			case 1:
			case 2:
				px += GameUtil.slotStepX * stepX;
				py += GameUtil.slotStepY;
				break;
			case 3:
				x += GameUtil.columnOffsetX * stepX;
				px = x;
				py = y + GameUtil.columnOffsetY;
				break;
			case 4:
				px += GameUtil.backSlotStepX * stepX;
				py += GameUtil.backSlotStepY;
				break;
			}
			
			formation.addElement(new int[] {
					px, (py)
			});
		}

		// Swaps whenever an earlier slot lies lower, leaving the slots ordered by ascending y.
		for (int j = 0; j < formation.size() - 1; j++) {
			for (int k = j + 1; k < formation.size(); k++) {
				final int[] first = (int[]) formation.elementAt(j);
				final int[] second = (int[]) formation.elementAt(k);
				if (first[1] > second[1]) {
					formation.setElementAt(second, j);
					formation.setElementAt(first, k);
				}
			}
		}
		
		byte[] order;
		switch (group) {
			case 1:
				order = new byte[] {
					+1,
				};
				break;
			case 2:
				order = new byte[] {
					0, +2,
				};
				break;
			default:
					// With three or more units, isEnemy units take slot 0 first and then fall back
					// to their running index. So the second such unit also lands in slot 1, the
					// third in slot 2, and so on.
					order = side ? new byte[]{0} : new byte[] {	
						1,
						0,
						2,
					};
				break;
				
		}

		int i = 0;
		for (int j = 0; j < units.size(); j++) {
			final BattleUnit u = (BattleUnit) units.elementAt(j);
			if (u.isEnemy == side) {
				final int[] slot;
				if (i < order.length) {
					slot = (int[]) formation.elementAt(order[i]);
				} else {
					slot = (int[]) formation.elementAt(i);
				}
				u.posX = (short) slot[0];
				u.posY = (short) slot[1];
				++i;
			}
		}

		// The side's count becomes the number of units placed, defeated ones included.
		if (side) {
			enemyCount = (byte) i;
		} else {
			heroCount = (byte) i;
		}
		
		// Positions changed, so the next update must re-sort units for drawing.
		needsSort = true;
	}
	
	/**
	 * Does nothing beyond its guards. During a battle, input is read from KeyState inside update
	 * instead.
	 */
	public final void keyPressed(int key) {
		if (!owner.rpgGame.dialogBox.isClosed()) {
			return;
		}
				
		if (activeUnit == null) {
			return;
		}
	}

	/**
	 * Living units are counted per side, and each unit's rank is its insertion index. Stat 0 of
	 * units without isEnemy is summed, and init later averages it.
	 */
	public final void addUnit(BattleUnit unit) {
		// The rank set here is what findRank returns and what automatic turns match against
		// candidates, so it has to stay fixed even when units is re-sorted for drawing.
		unit.rank = units.size();
		if (!unit.defeated) {
			if (unit.isEnemy) {
				++enemyCount;
			} else {
				++heroCount;
			}
		}
		
		units.addElement(unit);
		
		if (!unit.isEnemy) {
			partyLevel += unit.stats[0];
		}
	}
	
	/**
	 * @param list output
	 * @param enemies true to request enemies, false for heroes
	 * @param deadOnly true to request deceased units, false for living units
	 * @return true if matched units exist, false otherwise
	 */
	private boolean collectUnits(Vector list, boolean enemies, boolean deadOnly) {
		// The list is cleared first, so callers can reuse one vector such as candidates.
		list.removeAllElements();
		for (int i = 0; i < units.size(); ++i) {
			final BattleUnit u = (BattleUnit) units.elementAt(i);
			
			if (u.isEnemy == enemies && u.defeated == deadOnly) {
				list.addElement(u);
			}
		}
		
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Picks a random living unit of one side and returns its rank. The value returned by
	 * GameUtil.randomInt for that side's count is counted down over living units in list order. A
	 * value of 1 skips the first living unit and returns the second. If the count runs past every
	 * living unit, the method returns -1.
	 */
	private int findRank(boolean enemies) {
		int randomValue = GameUtil.randomInt(enemies ? enemyCount : heroCount);
		for (int i = 0; i < units.size(); ++i) {
			final BattleUnit u = (BattleUnit) this.units.elementAt(i);
			if (u.isEnemy == enemies && !u.defeated) {
				if (randomValue-- <= 0) {
					return u.rank;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Removes the selection cursor from every unit, except that a non-defeated unit with rank -3
	 * is selected instead.
	 */
	private void clearBusy() {
		for (int i = 0; i < units.size(); ++i) {
			final BattleUnit u = (BattleUnit) units.elementAt(i);
			if (-3 == u.rank) {
				if (!u.defeated) {
					u.selected = true;
				}
			} else {
				u.selected = false;
			}
		}
	}
	
	/**
	 * Marks numTargets consecutive candidates, starting at startIdx and wrapping at the end. The
	 * first one becomes selectedTarget, and its name becomes the title. For example, with 4
	 * candidates, start 3 and count 2, entries 3 and 0 are marked. Existing marks are not cleared,
	 * so callers clear them first. candidates must not be empty and startIdx must be below its
	 * size.
	 */
	private void selectTargets(int numTargets, int startIdx) {
		targetCount = (byte) numTargets;
		for (int i = 0; i < numTargets; ++i) {
			final BattleUnit target = (BattleUnit) candidates.elementAt(startIdx++);
			if (i == 0) {
				selectedTarget = target;
			}
			target.selected = true;
			startIdx %= candidates.size();
		}
		
		setTitle(selectedTarget.displayName);

	}

	/**
	 * Copies up to num candidates into out, starting at start and wrapping, and stops after one
	 * full lap so no unit appears twice. For example, with 3 candidates, start 2 and num 5, out
	 * becomes entries 2, 0 and 1.
	 */
	private void fillTargets(Vector out, int num, int start) {
		out.removeAllElements();
		int startVal = start;
		
		for (int i = 0; i < num; ++i) {
			out.addElement(candidates.elementAt(start++));
			start %= candidates.size();
			if (start == startVal) { break; }
		}
	}
	
	private void handleItemMenu() {
		// A result of 2 confirms the highlighted cell and 3 cancels. A confirm on an empty cell is
		// treated as a cancel.
		int result = itemGrid.handleInput();
		if (result == 2) {
			if (itemGrid.selectedItem == null) {
				result = 3;
			} else {
				final Item item = (Item) itemGrid.selectedItem;
				// statsCoords[1] is the item's target type: 0 for living isEnemy units, 1 for
				// living units on the other side, and 2 for defeated units on that side.
				switch (item.statsCoords[1]) {
				case 0: 
					collectUnits(candidates, true, false);
					break;
				case 1:
					collectUnits(candidates, false, false);
					break;
				case 2:
					collectUnits(candidates, false, true);
					break;
				}
				
				if (candidates.size() > 0) {
					// statsCoords[3] is how many targets the item takes. 0 or less means every
					// candidate.
					int numTargets = item.statsCoords[3];
					if (numTargets <= 0) { 
						numTargets = candidates.size();
					}

					selectTargets(numTargets, 0);
					// Returning to IDLE with selectedTarget set hands keys to handleTargetInput,
					// which confirms or moves the selection.
					setPhase(PHASE_IDLE);
					
				} else {
					owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[11], null, true, 0);
				}
			}
		}
		if (result == 3) {
			setPhase(PHASE_COMMAND);
		}
	}

	private void handleSkillMenu() {
		switch (skillCarousel.handleInput()) {
		case 2:
			Item item = (Item) skillCarousel.selectedItem;
			// statsCoords[5] equal to 1 makes the cost statsCoords[6] come out of stat 3, and any
			// other value makes it come out of stat 5. With a cost of 12 and only 10 available, a
			// message is shown and the menu stays open.
			boolean magical = item.statsCoords[5] == 1;
			
			if (item.statsCoords[6] > (magical ? activeUnit.stats[3] : activeUnit.stats[5])) {
				owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[magical ? 9 : 24], null, true, 0);
				return;
			}
			
			switch (item.statsCoords[1]) {
			case 0:
				collectUnits(candidates, true, false);
				break;
			case 1:
				collectUnits(candidates, false, false);
				break;
			}
			
			// Skills read their target count from statsCoords[2], unlike items, which use
			// statsCoords[3]. 0 or less means every candidate.
			int numTargets = item.statsCoords[2];
			if (numTargets <= 0) { 
				numTargets = candidates.size();
			}
			
			selectTargets(numTargets, 0);
			setPhase(PHASE_IDLE);
			return;
		case 3:
			setPhase(PHASE_COMMAND);
			break;
		}
	}
	
	/**
	 * Drives the command wheel. Keys 1, 2, 4 and 8 move the cursor up, down, left and right, with
	 * wrapping. Key 16 acts on commandMenu.sequenceIndex, which holds the chosen command, and key
	 * 64 steps back to IDLE. Moves that land on a cell missing from the iconIds table snap to the
	 * fallback cell for that key. For example, down from the centre (1,1) reaches (1,2), which is
	 * empty, so the cursor snaps to (1,3), icon 3.
	 */
	private void handleCommandInput() {
		commandMenu.advance();
		optionMenu.advance();
		
		int colStep = 0;
		int rowStep = 0;
		
		short iconId = -1;
		
		int snapCol = 1;
		int snapRow = 1;
		switch (KeyState.getKeys()) {
		case 1:
			rowStep = -1;
			iconId = 1;
			snapCol = 1;
			snapRow = 1;
			break;
		case 2:
			rowStep = +1;
			iconId = 3;
			snapCol = 1;
			snapRow = 3;
			break;
		case 4:
			colStep = -1;
			iconId = 4;
			snapCol = 0;
			snapRow = 2;
			break;
		case 8:
			colStep = +1;
			iconId = 2;
			snapCol = 2;
			snapRow = 2;
			break;
		case 16:
			switch (commandMenu.sequenceIndex) {
			case 0:
				// This ends the player's input entirely: busyCount is lowered, the `103 script is
				// queued and summonEvent runs, so the battle waits on that event.
				if (canCast) {
					activeUnit = null;
					setPhase(PHASE_IDLE);
					owner.rpgGame.busyCount--;
					owner.rpgGame.queueScript(new String[]{"`103"}, true);
					owner.rpgGame.runEvent(GameUtil.summonEvent);
					optionMenu.setSequence(0);
				} else {
					owner.rpgGame.showDialog(-1, "无法召唤死神", null, true, 0);
				}
				
				break;
			case 1: 
				// Sequence 1 is a plain attack on one living isEnemy unit, chosen in
				// handleTargetInput.
				collectUnits(candidates, true, false);
				selectTargets(1, 0);
				setPhase(PHASE_IDLE);
				break;
			case 2: 
				setPhase(PHASE_SHOP);
				break;
			case 3: 
				// Sequence 3 lists items of type 1, dropping those with target type 3.
				Vector items = new Vector();
				GameData.collectItemsByType(new short[]{1}, items);
				
				for (int i = 0; i < items.size(); ++i) {
					final Item item = ((Item) (items.elementAt(i)));
					if (item.statsCoords[1] == 3) {
						// The index is stepped back after each removal, so the element that shifts
						// into this slot is still checked.
						items.removeElementAt(i);
						--i;
					}
				}
				if (items.size() <= 0) {
					owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[18], null, true, 0);
				} else {
					itemGrid.setItems(items);
					setPhase(PHASE_ITEM);
				}
				break;
			case 4: 
				
				if (activeUnit.skills.size <= 0) {
					owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[10], null, true, 0);
				} else {
					final Vector usable = new Vector();
					// Sequence 4 lists the active unit's skills, dropping target type 2, which
					// only items with defeated targets use.
					GameData.collectItems(activeUnit.skills, usable);

					for (int i = 0; i < usable.size(); ++i) {
						if (((Item) usable.elementAt(i)).statsCoords[1] == 2) {
							usable.removeElementAt(i--);
						}
					}
					
					if (usable.size() <= 0) {
						owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[11], null, true, 0);
					} else {
						skillCarousel.reset(true);
						skillCarousel.setItems(usable);
						setPhase(PHASE_SKILL);
					}
				}

				break;
			default:
				break;
			}

			KeyState.clearKeys();
			break;
		case 64:
			// Back returns to IDLE with the unit's cursor shown, and key 16 there reopens the
			// wheel.
			activeUnit.selected = true;
			setPhase(PHASE_IDLE);
			break;
		default:
			break;
		}
		
		if (rowStep != 0 || colStep != 0) {
			cursorCol += colStep;
			if (cursorCol < 0) {
				cursorCol = 2;
			}
			if (cursorCol > 2) {
				cursorCol = 0;
			}
			cursorRow += rowStep;
			if (cursorRow < 0) {
				cursorRow = 3;
			} if (cursorRow > 3) {
				cursorRow = 0;
			}
			if (cursorCol == 0 && cursorRow == 0) {
				commandMenu.setSequence(1);
			}
			
			final short[][] iconIds = {
					new short[]{-1, 0, -1},
					new short[]{-1, 1, -1},
					new short[]{4, -1, 2},
					new short[]{-1, 3, -1},
			};
			
			if (iconIds[cursorRow][cursorCol] != -1) {
				iconId = iconIds[cursorRow][cursorCol];
			} else {
				cursorCol = (byte) snapCol;
				cursorRow = (byte) snapRow;
			}

			commandMenu.setSequence(iconId);
			// The option menu shows sequence 1 only while command 0 is highlighted.
			int optionSeq = (commandMenu.sequenceIndex == 0 ? 1 : 0);
			if (optionMenu.sequenceIndex != optionSeq) {
				optionMenu.setSequence(commandMenu.sequenceIndex == 0 ? 1 : 0);
			}
			KeyState.clearKeys();
		}
	}
	
	private void handleTargetInput() {
		 
		// The position of selectedTarget in candidates, or 0 if it is no longer there, is the base
		// for moving or confirming.
		int idx = 0;
		for (int i = 0; i < candidates.size(); ++i) {
			if (((BattleUnit) candidates.elementAt(i)).equals(selectedTarget)) {
				idx = i; 
				break;
			}
		}
		
		switch (KeyState.getKeys()) {
		case 1:
		case 2:
			// The old marks are cleared before reselecting, because selectTargets only adds marks.
			clearBusy();
			if (0 < candidates.size()) {
				if (KeyState.getKeys() == 1) { 
					--idx;
					if (idx < 0) {
						idx = candidates.size() - 1;
					}
				} else {
					++idx;
					idx %= candidates.size();
				}
			}
			selectTargets(targetCount, idx);
			return;
		case 16:
			// activeUnit.targets receives the marked run of candidates, the same run selectTargets
			// showed.
			fillTargets(activeUnit.targets, targetCount, idx);
			switch (commandMenu.sequenceIndex) {
			case 1:
			case 4:
				clearBusy();
				selectedTarget = null;
				if (commandMenu.sequenceIndex == 1) {
					activeUnit.runCommand(1, 0);
				} else {
					activeUnit.runCommand(2, ((Item) skillCarousel.selectedItem).id);
				}
				// Ending the turn pops the queue head, sets turnDelay for the queue slide, and
				// clears activeUnit so update can start the next turn once animations finish.
				turnQueue.removeHead();
				turnDelay = 18;
				activeUnit = null;
				return;
			
			case 3:
				Item item = (Item) itemGrid.selectedItem;
				boolean applicable = false;
				// Items with target type 0 always apply. For other types, at least one chosen
				// target must pass meetsCondition, or a message is shown and the targets are
				// discarded.
				if (item.statsCoords[1] != 0) {
					for (int i = 0; i < activeUnit.targets.size(); ++i) {
						if (((BattleUnit) activeUnit.targets.elementAt(i)).meetsCondition(item)) {
							applicable = true;
							break;
						}
					}
				} else {
					applicable = true;
				}
				
				if (applicable) {
					clearBusy();
					selectedTarget = null;
					activeUnit.runCommand(3, item.id);
					// The queue head is popped only when statsCoords[2] is non-zero. Otherwise the
					// same unit stays at the head and acts again.
					if (item.statsCoords[2] != 0) {
						turnQueue.removeHead();
						turnDelay = 18;
					}
					activeUnit = null;
					return;
				}
				
				activeUnit.targets.removeAllElements();
				owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[11], null, true, 0);
				return;
			default:
				return;
			}
		case 64:
			clearBusy();
			selectedTarget = null;
			setPhase(PHASE_COMMAND);
			setTitle(activeUnit.displayName);
			return;
		default:
			break;
		}
	}
		
	/**
	 * Setting the current phase again does nothing. SKILL, ITEM, SHOP and COMMAND set their own
	 * titles, and COMMAND needs activeUnit to be non-null.
	 */
	private void setPhase(byte phase) {
		if (this.phase == phase) { return; }
		this.phase = phase;
		
		switch (this.phase) {
		case PHASE_SKILL:
			setTitle(GameUtil.descriptionTable[41]);
			break;
		case PHASE_ITEM:
			setTitle(GameUtil.descriptionTable[39]);
			return;
		case PHASE_SHOP:
			setTitle(GameUtil.descriptionTable[40]);
			return;
		case PHASE_COMMAND:
			setTitle(activeUnit.displayName);
			return;
		default:
			break;
		}
	
	}
	
	public final void update() {
		turnIndicator.advance();
		// Refills the queue one unit per four updates, walking turnOrder cyclically. With an order
		// of length 3 and the cursor at 2, unit 2 is queued and the cursor wraps to 0.
		if (frameIdx == 0 && turnQueue.items.size() < 10) {
			turnQueue.add(turnOrder[turnCursor++]);
			turnCursor %= turnOrder.length;
		}
		if (turnDelay > 0) {
			turnDelay--;
		}
		frameIdx++;
		frameIdx %= 4;
		for (int i = 0; i < this.units.size(); ++i) {
			final BattleUnit u = (BattleUnit) this.units.elementAt(i);
			u.motion.advance();
			u.idleAnim.advance();
			int j = 0;
			// Finished effects are unloaded and removed without advancing j, so the next effect,
			// now at j, is not skipped.
			while (j < u.effects.size()) {
				final AnimatedSprite effect = (AnimatedSprite) u.effects.elementAt(j);
				effect.advance();
				if (effect.finished) {
					((AnimatedSprite) u.effects.elementAt(j)).unload();
					u.effects.removeElementAt(j);
					continue;
				}
				j++;
			}
		}
		// While the game's musicPaused flag is set, only the sprite animations above advance, and
		// turn logic and input stop.
		if (owner.rpgGame.musicPaused) {
			return;
		}
		// A new turn can start only when no player turn is pending and nothing animated during the
		// last update.
		if (activeUnit == null && !animating) {
			boolean changed = false;
			int i = 0;
			while (i < this.units.size()) {
				final BattleUnit u = (BattleUnit) this.units.elementAt(i);
				// A fallen unit is handled once, because active is cleared. isEnemy units give
				// rewards and drops and are then removed. Other units stay in the list in action
				// 5.
				if (u.active && u.defeated) {
					u.active = false;
					if (u.isEnemy) {
						// Rewards count only when the party's average level minus this unit's
						// level (stat 0) is below 11. With an average of 40, a unit of level 35
						// qualifies and one of level 20 does not.
						if (partyLevel - u.stats[0] < 11) {
							pendingExp += u.stats[14];
							pendingGold += u.stats[13];
							pendingPoints += u.stats[15];
							killCount++;
							totalKillLevel += u.stats[0];
						}
						// drops are stored as (item id, chance) pairs
						for (int j = 0; u.drops != null && j < u.drops.length; j += 2) {
							if (GameUtil.randomInt(100) < u.drops[j + 1]) {
								droppedItems.addElement(GameData.getItem(u.drops[j]));
							}
						}
						u.dispose();
						enemyCount--;
						this.units.removeElementAt(i);
						changed = true;
						// The removal shifts the next unit into index i, so i is not advanced.
						continue;
					}
					u.setAction((byte) 5);
					heroCount--;
					changed = true;
				}
				// A unit that is inactive but no longer defeated has been revived. Non-enemy units
				// then return to action 0 and rejoin the count.
				if (!u.active && !u.defeated) {
					u.active = true;
					if (!u.isEnemy) {
						u.setAction((byte) 0);
						heroCount++;
						changed = true;
					}
				}
				i++;
			}
			if (changed) {
				// Rebuilding the order keeps fallen units out of turnOrder and brings revived ones
				// back.
				computeTurnOrder();
			}
			if (owner.rpgGame.delayTicks == 0) {
				if (heroCount > 0 && enemyCount > 0) {
					if (turnQueue.items.size() > 0) {
						final BattleUnit next = (BattleUnit) turnQueue.get(0);
						if (next.isEnemy) {
							// automatic turn: cycle through the unit's skill list
							int command = 1;
							int skillId = 0;
							int targetRank = -1;
							Item skill = null;
							boolean onEnemies = false;
							// Skill slots are used in turn through nextSkillSlot. A slot value of
							// 0 or less means a plain attack. With slots [5, 0], the unit
							// alternates between skill 5 and an attack.
							if (next.skills.size != 0) {
								skillId = next.skills.data[next.nextSkillSlot];
								next.nextSkillSlot++;
								next.nextSkillSlot %= next.skills.size;
								if (skillId > 0) {
									command = 2;
									switch ((skill = GameData.getItem(skillId)).statsCoords[1]) {
									case 0:
										// Target type 0 picks a random unit on the non-enemy side.
										// Type 1 aims at the isEnemy side itself.
										targetRank = findRank(false);
										break;
									case 1:
										onEnemies = true;
										targetRank = findRank(true);
										break;
									default:
										// Other target types (the skill menu leaves type 2 out)
										// name no side to aim at: a plain attack instead.
										command = 1;
										skillId = 0;
										break;
									}
								}
							}
							if (skillId <= 0) {
								targetRank = findRank(false);
							}
							next.targets.removeAllElements();
							// skill is non-null whenever command is 2, because command 2 is kept
							// only for a skill whose item has been loaded.
							short count = command == 2 ? skill.statsCoords[2] : (short) 1;
							// Candidates come from the side being aimed at, and start is the index
							// of the unit findRank chose.
							collectUnits(candidates, onEnemies, false);
							int start = -1;
							for (int j = 0; j < candidates.size(); j++) {
								if (((BattleUnit) candidates.elementAt(j)).rank == targetRank) {
									start = j;
									break;
								}
							}
							if (count <= 0) {
								// A non-positive count means every target, capped at heroCount
								// even when aiming at enemies.
								count = heroCount;
							}
							fillTargets(next.targets, count, start);
							next.runCommand(command, skillId);
							// animating is set at once, so following updates wait for this command
							// to finish before choosing another turn.
							animating = true;
							turnQueue.removeHead();
							turnDelay = 18;
						} else {
							// A non-enemy head waits for the player. The phase stays IDLE with no
							// target, so key 16 is needed to open the command wheel.
							activeUnit = next;
							activeUnit.selected = true;
							setTitle(next.displayName);
						}
					}
					this.paintTick = 0;
					return;
				}
				// Runs once, when a side is empty. It lowers busyCount, queues end scripts for a
				// defeat or pays out the rewards for a win, and sets lastResult to 1 for a win or
				// 0 for a loss.
				if (!battleEnded) {
					battleEnded = true;
					setTitle((String) null);
					owner.rpgGame.busyCount--;
					if (canCast) {
						owner.rpgGame.queueScript(new String[]{"`103"}, true);
					}
					if (heroCount == 0) {
						if (canCast) {
							owner.rpgGame.runEvent(GameUtil.defeatEvent);
						} else {
							owner.rpgGame.queueScript(new String[]{"`9", "9", "1", "1", "1"}, true);
							owner.rpgGame.queueScript(new String[]{"`37", String.valueOf(2)}, true);
						}
						owner.rpgGame.queueScript(new String[]{"`73", GameUtil.descriptionTable[8]}, true);
					} else {
						String cmd = "`73";
						for (int j = 0; j < droppedItems.size(); j++) {
							GameData.changeItemCount(((Item) droppedItems.elementAt(j)).id, 1);
						}
						owner.rpgGame.addMoney(pendingGold, false);
						owner.rpgGame.addCoins(pendingPoints, false);
						if (droppedItems.size() > 0) {
							dropCarousel.setItems(droppedItems);
						}
						for (int j = 0; j < this.units.size(); j++) {
							final BattleUnit u = (BattleUnit) this.units.elementAt(j);
							if (!u.isEnemy && pendingExp > 0 && !u.defeated) {
								u.modifyStat(14, pendingExp, false);
								int remaining;
								// The loop ends only once expToNextLevel turns positive, so each
								// levelUp call has to raise that value.
								while ((remaining = GameUtil.expToNextLevel(u)) <= 0) {
									if (owner.rpgGame.levelUp(u, remaining)) {
										u.dirty = true;
									}
								}
								if (u.dirty) {
									owner.rpgGame.queueScript(new String[]{cmd,
											new StringBuffer().append(u.displayName).append(GameUtil.descriptionTable[6]).toString()}, true);
								}
							}
						}
					}
					owner.rpgGame.lastResult = heroCount > 0 ? 1 : 0;
					return;
				}
				if (phase == PHASE_IDLE) {
					// The phase is set directly, not through setPhase, so the title stays null
					// during results.
					phase = PHASE_RESULTS;
				}
				// Confirming the drop carousel closes the results: busyCount is lowered,
				// victoryEvent runs if set, and the closing scripts are queued.
				if (phase == PHASE_RESULTS && dropCarousel.handleInput() == 2) {
					owner.rpgGame.busyCount--;
					if (victoryEvent != 0) {
						owner.rpgGame.runEvent(victoryEvent);
					}
					owner.rpgGame.queueScript(new String[]{"`9", "9", "1", "1", "1"}, true);
					owner.rpgGame.queueScript(new String[]{"`37", String.valueOf(2)}, true);
				}
			}
			return;
		}
		if (activeUnit != null) {
			if (owner.rpgGame.dialogBox.isClosed()) {
				phaseSwitch: switch (phase) {
				case PHASE_IDLE:
					if (KeyState.getKeys() != 0) {
						// With no target chosen, only key 16 does anything: it opens the wheel on
						// the centre cell (1,1) with command 1 highlighted. Every key is cleared
						// either way.
						if (selectedTarget == null) {
							if (KeyState.getKeys() == 16) {
								setPhase(PHASE_COMMAND);
								cursorCol = 1;
								cursorRow = 1;
								activeUnit.selected = false;
								commandMenu.setSequence(1);
							}
							KeyState.clearKeys();
							break;
						}
						handleTargetInput();
						KeyState.clearKeys();
					}
					break;
				case PHASE_SKILL:
					handleSkillMenu();
					break;
				case PHASE_ITEM:
					handleItemMenu();
					break;
				case PHASE_SHOP:
					if (showDetail) {
						switch (KeyState.getKeys()) {
						case 1:
						case 2:
						case 4:
						case 8:
							// held keys change the amount every third frame
							subStep = (byte) (++subStep % 3);
							// Up and down change the count by 1, while left and right change it by
							// 10 and are ignored when that would leave the range. With maxBuy 95,
							// a count of 85 goes to 95 and a count of 86 stays put, and a count of
							// 10 cannot step down.
							if (subStep == 1) {
								switch (KeyState.getKeys()) {
								case 1:
									if (buyCount > 1) {
										buyCount--;
									}
									break;
								case 2:
									if (buyCount < maxBuy) {
										buyCount++;
									}
									break;
								case 4:
									if (buyCount > 10) {
										buyCount -= 10;
									}
									break;
								case 8:
									if (buyCount < maxBuy - 9) {
										buyCount += 10;
									}
									break;
								default:
									break;
								}
							}
							// Breaking out of the phase switch skips the reset and clearKeys
							// below, so a held direction key keeps repeating.
							break phaseSwitch;
						case 16:
							// Money must be strictly greater than the cost. Otherwise input is
							// handed to the game: busyCount is lowered, lastResult becomes 0,
							// noMoneyEvent runs and a message is queued.
							if (owner.rpgGame.money > buyCount * selectedItem.price) {
								GameData.changeItemCount(selectedItem.id, buyCount);
								StringBuffer msg = new StringBuffer();
								msg.append(GameUtil.descriptionTable[2]).append(selectedItem.name)
										.append(buyCount).append(GameUtil.descriptionTable[23]);
								owner.rpgGame.showDialog(-1, msg.toString(), null, true, 0);
								owner.rpgGame.addMoney(-buyCount * selectedItem.price, false);
								showDetail = false;
								break;
							}
							owner.rpgGame.busyCount--;
							owner.rpgGame.queueScript(new String[]{"`103"}, true);
							owner.rpgGame.lastResult = 0;
							owner.rpgGame.runEvent(GameUtil.noMoneyEvent);
							owner.rpgGame.queueScript(new String[]{"`73", GameUtil.descriptionTable[17]}, true);
							break;
						case 64:
							showDetail = false;
							break;
						default:
							break;
						}
						subStep = 0;
						KeyState.clearKeys();
						break;
					}
					int result = shopGrid.handleInput();
					if (2 == result) {
						if (shopGrid.selectedItem == null) {
							result = 3;
						} else {
							selectedItem = (Item) shopGrid.selectedItem;
							// Items already at 99 are refused. Otherwise the dialog allows up to
							// 99 minus the current total, so a total of 40 gives 59.
							if (selectedItem.total < 99) {
								showDetail = true;
								maxBuy = (short) (99 - selectedItem.total);
								buyCount = 1;
							} else {
								owner.rpgGame.showDialog(-1, GameUtil.descriptionTable[16], null, true, 0);
							}
						}
					}
					if (3 == result) {
						selectedItem = null;
						setPhase(PHASE_COMMAND);
					}
					break;
				case PHASE_COMMAND:
					handleCommandInput();
					break;
				default:
					break;
				}
			}
		}
		// Recomputed from scratch: any unit still running a command keeps animating true.
		animating = false;
		for (int i = 0; i < this.units.size(); ++i) {
			final BattleUnit u = (BattleUnit) this.units.elementAt(i);
			u.tick();
			if (u.running) {
				animating = true;
			}
		}
		if (overlayVisible) {
			overlayAnim.advance();
			applyAnimScript(overlayAnim);
		}
		if (animation != null) {
			animation.update();
		}
		if (flashing) {
			flashTick++;
			flashTick %= 4;
		}
		if (popups.size() != 0) {
			int i = 0;
			while (i < popups.size()) {
				final int[] data = (int[]) popups.elementAt(i);
				// Each popup moves by its horizontal step, then its speed drops by 2 before being
				// subtracted from y. A speed of 6 lifts it by 4, 2 and 0, and then it falls. It is
				// dropped once y passes 320, the bottom of the screen.
				data[3] += data[6];
				data[5] -= 2;
				data[4] -= data[5];
				if (data[4] > 320) {
					popups.removeElementAt(i);
					continue;
				}
				i++;
			}
			animating = true;
		}
		// busyCount rises when animation starts and falls when it stops, never more than once per
		// change.
		if (animating && !busyLock) {
			busyLock = true;
			owner.rpgGame.busyCount++;
		}
		if (!animating && busyLock) {
			busyLock = false;
			owner.rpgGame.busyCount--;
		}
		if (needsSort) {
			needsSort = false;
			// draw order: sort by vertical position
			for (int i = 0; i < this.units.size() - 1; ++i) {
				for (int j = i; j < this.units.size(); ++j) {
					final BattleUnit first = (BattleUnit) this.units.elementAt(i);
					final BattleUnit second = (BattleUnit) this.units.elementAt(j);
					if (first.posY > second.posY) {
						this.units.setElementAt(first, j);
						this.units.setElementAt(second, i);
					}
				}
			}
		}
	}
	
	/**
	 * Creates a fresh overlay sprite set to loop once and resets lastOverlayFrame so
	 * applyAnimScript runs its first frame. Visibility stays under overlayVisible, which this
	 * method does not set.
	 */
	public final void loadOverlay(String overlay) {
		overlayAnim = new AnimatedSprite();
		overlayAnim.setSprite(overlay);
		overlayAnim.resetLoop(1);
		lastOverlayFrame = -1;
	}
	
	public final void applyAnimScript(AnimatedSprite anim) {
		// Scripts run once per new overlay frame. lastOverlayFrame is set to -1 on load, so the first
		// frame still runs when it is frame 0.
		if (lastOverlayFrame != anim.frameIndex) {
			lastOverlayFrame = anim.frameIndex;
			final int sequenceLen = anim.getPointCount();
			
			if (sequenceLen > 0) {
				final short sequenceId = anim.getCurrentFrame();

				// Each point id of the current frame is a command. Ids 20 to 28 start an Animation
				// of that type, replacing any running one.
				for (int i = 0; i < sequenceLen; ++i) {
					final short type = anim.getPointId(sequenceId, i);
					
					if (type > 19 && type < 29) {//show effect
						if (animation != null) {
							animation.release();
							animation = null;
						}
						animation = new Animation((byte) 0, 0, type, false, false, 0, 0);
					} else {//script
						switch (type) {
						case 10: //set flash color to red
							flashColor = 0xff0000;
							flashing = true;
							break;
						case 11://set flash color to white
							flashColor = 0xffffff;
							flashing = true;
							
							break;
						case 12://set flash color to black
							flashColor = 0x000000;
							flashing = true;
							break;
						case 1://shake map
							owner.rpgGame.shaking = true;
							break;
						case 9://stop shake
							owner.rpgGame.shaking = false;
							break;
						case 19: //stop flashing
							flashing = false;
							flashTick = 0;
							break;
						case 29: //remove animation
							if (animation != null) {
								animation.release();
								animation = null;
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the top panel and the skill carousel, plus a pool icon and a "cost/available" figure.
	 * Tile 1 and stat 5 are used when statsCoords[5] is 0, otherwise tile 0 and stat 3, matching
	 * the cost check in handleSkillMenu. A cost of 12 with 30 available reads "12/30".
	 */
	private void drawSkillPanel(Graphics g) {
		GameUtil.drawFramePanels(g, layoutSprite, 3, 2);
		drawTop(g);
		GameUtil.drawFramePanels(g, layoutSprite, 4, 7);
		skillCarousel.paint(g);
		Item item = (Item) skillCarousel.selectedItem;

		final short[] iconPos = GameUtil.getBoxRect(layoutSprite, 4, 3);
		poolIcon.drawTile(g, iconPos[0], iconPos[1], item.statsCoords[5] == 0 ? 1 : 0);

		final short[] costPos = GameUtil.getBoxRect(layoutSprite, 4, 4);
		GameUtil.drawDigits(
				g, 
				GameUtil.panelSprite,
				new StringBuffer().append(item.statsCoords[6]).append("/").append(activeUnit.stats[item.statsCoords[5] == 0 ? 5 : 3]).toString(),
				costPos[0],
				costPos[1] + ((costPos[3] - GameUtil.panelSprite.tileHeight) >> 1),
				true);
	}

	private void drawDetailPanel(Graphics g) {
		GameUtil.drawFramePanels(g, layoutSprite, 6, 6);
		shopGrid.paint(g);

		final short[] goldPos = GameUtil.getBoxRect(layoutSprite, 6, 3);
		final String gold = Integer.toString(owner.rpgGame.money);
		GameUtil.drawDigits(
				g, 
				GameUtil.panelSprite, 
				gold, 
				goldPos[0] + ((goldPos[2] - (6 * gold.length() - (gold.length() - 1))) >> 1),
				goldPos[1], 
				true);
		
		if (showDetail) {
			// The quantity dialog draws the frames of layout frame 7 from box 5 onward, then the
			// frame at screen centre, then the item name, "count/max" and the total price in boxes
			// 0 to 2.
			final short len = layoutSprite.getBoxCount(7);
			for (int i = 5; i < len; ++i) {
				final short[] framePos = GameUtil.getBoxRect(layoutSprite, 7, i);
				GameUtil.drawPanelFrame(
						g, 
						layoutSprite.getBoxStyle(7, i), 
						framePos[0], 
						framePos[1], 
						framePos[2], 
						framePos[3]);
			}
			
			layoutSprite.drawFrame(g, 7, 120, 160);
			StringBuffer sb = new StringBuffer();
			
			final short[] namePos = GameUtil.getBoxRect(layoutSprite, 7, 0);
			
			sb.append(GameUtil.descriptionTable[35]).append(selectedItem.name);
			
			final String label = sb.toString();
			GameUtil.drawText(
					g, label, namePos[0] + ((namePos[2] - GameUtil.measureTextWidth(label)) >> 1), namePos[1]);
			sb.delete(0, sb.length());
			
			sb.append(buyCount).append('/').append(maxBuy);
			
			final short[] countPos = GameUtil.getBoxRect(layoutSprite, 7, 1);
			GameUtil.drawDigits(
					g,
					GameUtil.panelSprite, 
					sb.toString(),
					countPos[0] + ((countPos[2] - (6 * sb.length() - (sb.length() - 1))) >> 1),
					countPos[1], 
					true);

			final short[] costPos = GameUtil.getBoxRect(layoutSprite, 7, 2);
			final String cost = Integer.toString(selectedItem.price * buyCount);
			
			GameUtil.drawDigits(
					g,
					GameUtil.panelSprite, 
					cost,
					costPos[0] + ((costPos[2] - (6 * cost.length() - (cost.length() - 1))) >> 1),
					costPos[1], 
					true);

		}
	}

	private void drawTop(Graphics g) {
		if (title != null) {
			final short[] titlePos = GameUtil.getBoxRect(layoutSprite, 3, 0);
			g.setColor(GameUtil.textColor);
			GameUtil.drawText(g, title, titlePos[0] + ((titlePos[2] - titleWidth) >> 1), titlePos[1]);
		}
		
		final short[] queuePos = GameUtil.getBoxRect(layoutSprite, 3, 1);
		if (heroCount > 0 && enemyCount > 0) {
			// upcoming turns, sliding in while the turn delay runs down
			int x = queuePos[0] + queuePos[2] - turnDelay;
			for (int i = 0; i < this.turnQueue.items.size(); ++i) {
				final BattleUnit u = (BattleUnit) this.turnQueue.get(i);
				
				u.idleAnim.drawAt(g, x, queuePos[1]);
				x -= 18;
			}
			this.turnIndicator.drawAt(g, queuePos[0] + queuePos[2], queuePos[1]);
		}
		
	}
	
	
	private void drawPopups(Graphics g) {
		if (popups.size() != 0) {
			g.setClip(0, 0, 240, 320);
			for (int i = 0; i < popups.size(); ++i) {
				int[] data = (int[]) popups.elementAt(i);

				switch (data[1]) {
				case POPUP_HP:
					// HP popups with the heal flag use the heal font and icon mode 3, which adds
					// two tiles. Other HP popups use the damage font and mode 0, which shows three
					// icon tiles for a zero value.
					if (data[2] == 1) {
						drawNumber(
								g, 
								healFont, 
								data[0], 
								data[3], 
								data[4], 
								3, 
								data[6] >= 0);
						break;
					}
					drawNumber(
							g, 
							damageFont, 
							data[0], 
							data[3], 
							data[4], 
							0, 
							data[6] >= 0);
					break;
				case POPUP_MP:
					drawNumber(
							g, 
							hitFont, 
							data[0], 
							data[3], 
							data[4], 
							1, 
							data[6] >= 0);
					break;
				case POPUP_HEAL_MP:
					drawNumber(
							g, 
							healFont, 
							data[0], 
							data[3], 
							data[4], 
							2, 
							data[6] >= 0);
					break;
				default:
					break;
				}
				
			}
		}
	}
	
	/**
	 * Results panel: a heading, a name tile and the pending experience for each living unit, the
	 * gold and points line, and then the drop carousel. Each text line advances y by 18.
	 */
	private void drawStatusPanel(Graphics g) {
		GameUtil.drawFramePanels(g, layoutSprite, 8, 3);
		g.setColor(GameUtil.textColor);
		final short[] p = GameUtil.getBoxRect(layoutSprite, 8, 0);
		GameUtil.drawText(g, GameUtil.descriptionTable[7], p[0], p[1]);
		p[1] += 18;
		
		final StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < units.size(); ++i) {
			final BattleUnit u = (BattleUnit) units.elementAt(i);
			if (u.defeated) {
				continue;
			}

			nameFont.drawTile(g, p[0], p[1], u.getNameTile());

			GameUtil.drawDigits(g, GameUtil.cursorSprite, Integer.toString(pendingExp), p[0] + nameFont.tileWidth, p[1] + ((nameFont.tileHeight - 7) >> 1), true);
			p[1] += nameFont.tileHeight;
		}
		
		GameUtil.drawText(g, GameUtil.descriptionTable[45], p[0], p[1]);
		p[1] += 18;
		
		sb.append(pendingGold).append("\\d ");
		if (pendingPoints > 0) {
			sb.append(pendingPoints).append("\\e");
		}
		
		GameUtil.drawText(
				g,
				sb.toString(),
				p[0], 
				p[1]);
		p[1] += 18;
		sb.delete(0, sb.length());
		
		if (droppedItems.size() > 0) {
			// The carousel is moved down to whatever y the lines above reached, so its position
			// depends on the number of living units.
			dropCarousel.bounds[1] = p[1];
			dropCarousel.scrollBounds[1] = p[1];
			dropCarousel.paint(g);
		}
	}
	
	public final void paint(Graphics g) {
		blinkTick++;
		blinkTick %= 4;
		
		g.setClip(0, 0, 240, 320);
		// During a flash, the screen is filled with flashColor on two of every four flash ticks
		// instead of showing the map.
		if (flashing && (flashTick >> 1) == 0) {
			
			g.setColor(flashColor);
			g.fillRect(0, 0, 240, 320);
		} else {
			g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// Units are drawn in list order, which update keeps sorted by posY, so lower units cover
		// higher ones.
		for (int i = 0; i < units.size(); ++i) {
			final BattleUnit u = (BattleUnit) units.elementAt(i);
			if (!u.visible) {
				if (u.isEnemy) {
					u.defeatAnim.drawAt(g, u.posX, u.posY);
				}
			} else {
				u.motion.drawAt(g, u.posX, u.posY);

				if (u.isEnemy) {
					g.setClip(0, 0, 240, 320);
					
					g.setColor(0xff0000);
					// Bar length is current HP (stat 1) scaled to the bar width by maximum HP
					// (stat 2). For example, 30 of 120 with a width of 39 gives 9 pixels. A stat 2
					// of 0 would throw.
					final int barWidth = u.stats[1] * u.hpBarWidth / 
							u.stats[2];
					g.fillRect(
							u.hpBarX + u.posX, 
							u.hpBarY + u.posY, 
							barWidth, 
							u.hpBarHeight);
					g.setColor(0);
					g.drawRect(
							u.hpBarX + u.posX, 
							u.hpBarY + u.posY, 
							u.hpBarWidth, 
							u.hpBarHeight);
				}
				
				if (u.selected) {	
					// cursorBob cycles from 0 to 7, and shifting it by 2 moves the cursor down 1
					// pixel for four paints and back up for four.
					++u.cursorBob;
					u.cursorBob %= 8;
					g.setClip(0, 0, 240, 320);
					g.drawImage(
							u.scene.cursorImage, 
							u.posX + u.offsetX, 
							(u.posY + u.offsetY) + (u.cursorBob >> 2), 
							Graphics.BOTTOM | Graphics.HCENTER);
				}
				
				if (u.showsOverlay) {
					u.scene.overlayAnim.drawAt(
							g, 
							u.posX, 
							u.posY);
				}
				
				for (int j = 0; j < u.effects.size(); ++j) {
					((AnimatedSprite) u.effects.elementAt(j)).draw(g);
				}
				
			}

		}
		
		if (overlayVisible && overlayFront) {
			overlayAnim.drawAt(g, 120, 160);
		}
		
		if (animation != null) {
			animation.paint(g);
		}
		
		GameUtil.drawFramePanels(g, layoutSprite, 3, 2);

		// A chosen target takes precedence over the acting unit in the info panel.
		BattleUnit charInfo = activeUnit;

		if (selectedTarget != null) {
			charInfo = selectedTarget;
		}

		int charInfoPos = 3;
		
		g.setClip(0, 0, 240, 320);
		
		if (charInfo != null) {
			GameUtil.drawFramePanels(g, layoutSprite, 0, 0);//draw character icon bg fading into map
			int iconFrameIdx;
			// isEnemy units use layout frame 2 with only an HP readout. Other units use frame 1,
			// which adds the stat 3 of 4 and stat 5 of 6 bars and a name tile.
			if (charInfo.isEnemy) {
				charInfoPos = 2;
				iconFrameIdx = 1;
			} else {
				charInfoPos = 1;
				iconFrameIdx = 3;
			}
			final short[] iconPos = GameUtil.getPointPos(layoutSprite, charInfoPos, iconFrameIdx);
			
			if (charInfo.icon != null) {
				g.drawImage(charInfo.icon, iconPos[0], iconPos[1], Graphics.BOTTOM | Graphics.HCENTER);
			}
				layoutSprite.drawFrame(g, charInfoPos, 120, 160);
		}
			
		
		drawTop(g);
		
		if (charInfo != null) {
			
			final short[] hpBarPos = GameUtil.getPointPos(layoutSprite, charInfoPos, 0);
			GameUtil.drawClippedImage(g, barImages[0], hpBarPos[0], hpBarPos[1], charInfo.stats[1], charInfo.stats[2], barImages[0].getWidth());
			final short[] hpTextPos = GameUtil.getBoxRect(layoutSprite, charInfoPos, 0);

			final StringBuffer sb = new StringBuffer();
			sb.append(charInfo.stats[1]).append("/").append(charInfo.stats[2]);

			int hpInset;
			// The inset is clamped at 0, so a figure wider than its box starts at the box's left
			// edge instead of before it.
			if ((hpInset = ((hpTextPos[2] - (6 * sb.length() - (sb.length() - 1))) >> 1)) < 0) {
				hpInset = 0;
			}
			GameUtil.drawDigits(
					g, 
					GameUtil.panelSprite,
					sb.toString(),
					hpTextPos[0] + hpInset,
					hpTextPos[1],
					true);
			
			if (charInfoPos == 1) {
				sb.delete(0, sb.length());
				final short[] mpBarPos = GameUtil.getPointPos(layoutSprite, charInfoPos, 1);
				
				GameUtil.drawClippedImage(g, barImages[1], mpBarPos[0], mpBarPos[1], charInfo.stats[3], charInfo.stats[4], barImages[1].getWidth());
				final short[] mpTextPos = GameUtil.getBoxRect(layoutSprite, 1, 1);
				
				
				sb.append(charInfo.stats[3]).append("/").append(charInfo.stats[4]);
				
				int mpInset;
				if ((mpInset = ((mpTextPos[2] - (6 * sb.length() - (sb.length() - 1))) >> 1)) < 0) {
					mpInset = 0;
				}
			
				GameUtil.drawDigits(
						g,
						GameUtil.panelSprite, 
						sb.toString(),
						mpTextPos[0] + mpInset,
						mpTextPos[1], 
						true);

				final short[] stat5BarPos = GameUtil.getPointPos(layoutSprite, charInfoPos, 2);
				
				GameUtil.drawClippedImage(g, barImages[2], stat5BarPos[0], stat5BarPos[1], charInfo.stats[5], charInfo.stats[6], barImages[2].getWidth());

				sb.delete(0, sb.length());
				
				final short[] stat5TextPos = GameUtil.getBoxRect(layoutSprite, 1, 2);
				sb.append(charInfo.stats[5]).append("/").append(charInfo.stats[6]);
				int stat5Inset;
				if ((stat5Inset = ((stat5TextPos[2] - (6 * sb.length() - (sb.length() - 1))) >> 1)) < 0) {
					stat5Inset = 0;
				}
			
				GameUtil.drawDigits(
						g,
						GameUtil.panelSprite, 
						sb.toString(),
						stat5TextPos[0] + stat5Inset,
						stat5TextPos[1], 
						true);
				
				final short[] namePos = GameUtil.getBoxRect(layoutSprite, 1, 3);

				nameFont.drawTile(g, namePos[0], namePos[1], charInfo.getNameTile());

			}

		}
		
		
		drawPopups(g);
		
		
		// The SKILL, ITEM and SHOP panels return early, so paintTick counts only the other paints.
		switch (phase) {
		case PHASE_SKILL:
			drawSkillPanel(g);
			return;
		case PHASE_ITEM:
			GameUtil.drawFramePanels(g, layoutSprite, 5, 5);
			itemGrid.paint(g);
			return;
		case PHASE_SHOP:
			drawDetailPanel(g);
			return;
		case PHASE_COMMAND:
			commandMenu.drawAt(g, 120, 160);
			optionMenu.drawAt(g, optionMenu.drawX + 120, optionMenu.drawY + 160);
			break;
		case PHASE_RESULTS:
			drawStatusPanel(g);
			break;
		default:
			break;
		}
		
		
		paintTick++;
		
		
	}
	
	
	
	
	/**
	 * Draws a signed number as font tiles: tile 10 or 11 for the sign of a positive or negative
	 * value, tiles 0 to 9 for the digits, then icon tiles 12 and 13 in mode 3, or 12 to 14 for a
	 * zero value in mode 0. A zero in mode 1 or 2 draws nothing. When reverse is true, posX is the
	 * left end. Otherwise tiles are drawn from the last one leftward, so -25 comes out as 11, 2, 5
	 * ending at posX.
	 */
	private static void drawNumber(Graphics g, TiledImage animFont, int number, int posX, int posY, int sysIcon, boolean reverse) {
		String numberStr = Integer.toString(Math.abs(number));
		
		int arrLen = 0;
		//sign, digits, then icon frames
		if (number != 0) {
			arrLen = 1 + numberStr.length();
		} else if (sysIcon == 0) {
			arrLen += 2 + 1;
		}
		if (sysIcon == 3) {//2 icons produced
			arrLen += 2;
		}
		if (arrLen == 0) {
			return;//nothing to draw
		}
		
		byte[] frames = new byte[arrLen];
		int cursor = 0;

		if (number != 0) {
			frames[cursor++] = (byte) (number < 0 ? 11 : 10);
			for (int i = 0; i < numberStr.length(); ++i) {
				final int digit = numberStr.charAt(i) - '0';
				frames[cursor++] = ((byte) digit);
			}
		}
		
		// In mode 3 the icon pair follows the sign and digits, or stands alone for a zero value.
		if (sysIcon == 3) {
			frames[cursor++] = 12;
			frames[cursor] = 13;
		} else if (number == 0 && sysIcon == 0) {
			frames[cursor++] = 12;
			frames[cursor++] = 13;
			frames[cursor] = 14;
		}
		
		
		
		
		int dir = 1;
		if (!reverse) {
			dir = -1;
		}
		
		for (int i = 0; i < frames.length; ++i) {
			animFont.drawTile(g, posX, posY, reverse ? frames[i] : frames[frames.length - (i + 1)]);
			posX += animFont.tileWidth * dir;
		}
	}
}
