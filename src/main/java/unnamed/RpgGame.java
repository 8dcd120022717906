/*
 * Runs the game's scripted flow. Scripts are queues of String arrays whose first token, such as
 * "`40", GameUtil.parseBacktickInt turns into a command number. update drains scriptQueue through
 * processScripts and executeCommand, but only while busyCount is not above 0 and delayTicks is 0.
 * Dialogs, payments, camera pans and held effects raise busyCount and lower it when they end, so a
 * waiting command returns false and the queue resumes on a later update. The class switches among
 * three sub-scenes with changeState, holds script variables, flags, strings, the party, the
 * reserve and the effect list, and saves or loads them in the record store "rpg_v1_record" with
 * three slots. init has to run before update or paint, and dispose undoes it.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class RpgGame extends Scene {
	/**
	 * Nesting depth of switch scopes opened by command 49; the top scope is found at index depth -
	 * 1 in stack and matchedStack, and 0 means no scope is open.
	 */
	private byte depth;
	/**
	 * One entry per open switch scope: the value command 49 evaluated, which case 19 compares with
	 * its literal argument.
	 */
	private IntList stack = new IntList(5);
	/**
	 * Integer marker per open scope, 0 until a case has matched and 1 afterwards, so that later
	 * cases in the same scope no longer skip.
	 */
	private Vector matchedStack = new Vector();
	/**
	 * Recomputed each update as busyCount > 0; while true the script queue is not run.
	 */
	private boolean busy;
	/**
	 * Count of outstanding waits. Payments, camera pans, held effects and command 103 raise it,
	 * and the dialog box and payment results lower it; scripts run only while it is 0 or below.
	 */
	public short busyCount;
	/**
	 * Frames left before the queue may run again; command 18 sets it and update lowers it by one
	 * per frame down to 0.
	 */
	public short delayTicks;
	public boolean inputBlocked;
	/**
	 * Raised and lowered together with busyCount by the waits above; while it is above 0, update
	 * switches Actor.globalUpdate off, and the menu hint in paint is drawn only when it is 0.
	 */
	public short pendingBilling;
	/**
	 * Remembers that Actor.globalUpdate was switched off, so update flips it only when
	 * pendingBilling crosses between 0 and positive, not on every frame.
	 */
	public boolean musicPaused;
	/**
	 * Set to true by processScripts just before any command other than 47 or 49 is handed to
	 * executeCommand.
	 */
	boolean hasQueuedAction;
	/**
	 * Pending script commands; each entry is a String array whose element 0 is the command token
	 * and whose other elements are its arguments.
	 */
	private ObjectQueue scriptQueue = new ObjectQueue();
	/**
	 * Six values written by command 11; a script value of -2 leaves that entry unchanged.
	 */
	public byte[] keyBindings = { -1, -1, -1, -1, -1, -1 };
	/**
	 * Kept between 0 and 9999999 by addMoney; coins is kept between 0 and 99999 by addCoins.
	 */
	public int money;
	public int coins;
	/**
	 * Script variables, flags and strings are sized by the declaration forms of runAssignment
	 * (commands 13, 28 and 104), read by resolveArgs and expandVariables, and written to and read
	 * from save records.
	 */
	private int[] variables;
	private byte[] flags;
	private String[] strings;
	/**
	 * Result of the last list selection or payment: the dialog's selected index, or 1 or 0 after a
	 * payment; scripts read it with token 44.
	 */
	public int lastResult;
	public short[] selectedIds;
	/**
	 * Zero-based slot of the last load; a save with slot -1 reuses it.
	 */
	private byte saveSlot;
	public DialogBox dialogBox;
	private BattleScreen menu;
	public Vector party = new Vector();
	private Vector reserve = new Vector();
	private Hashtable spriteMap;
	private Hashtable imageMap;
	private GlobalState payment;
	/**
	 * Reused one-element array, so that a single command passed to queueScript can be walked like
	 * a list of commands; its content is copied into the queue before the call returns.
	 */
	private Object[] singleArgs = new Object[1];
	/**
	 * Sub-scenes indexed by stateIndex: 0 is owner.pauseScene, 1 is owner.hud, which startBattle
	 * fills with units, and 2 is owner.level.
	 */
	private Scene[] states;
	private Scene currentState;
	private boolean initialized;
	/**
	 * True while changeState runs; update skips currentState.update during that time.
	 */
	private boolean transitioning;
	private byte stateIndex;
	private int pendingState;
	/**
	 * Active Animation objects, kept sorted by ascending id by spawnEffect; each belongs to the
	 * sub-scene whose index it was created under.
	 */
	private Vector effects;
	public boolean shaking;
	/**
	 * Random offsets picked each update while shaking, and applied with graphics.translate around
	 * the scene and back-layer effects in paint.
	 */
	private byte shakeX;
	private byte shakeY;
	public boolean menuEnabled = true;
	/**
	 * When command 4 clears the queue while this is set, a `103 command is queued again, so that
	 * command 103 still runs and clears this flag.
	 */
	public boolean pausedForInput;
	/**
	 * Music track for sub-scene 2, set by command 39; -1 means stop the music.
	 */
	private short mapTrack = -1;

	/**
	 * A request for the track already playing with loops -1 is ignored, so switching scenes does
	 * not restart it; -1 stops playback and records track -1.
	 */
	private void setMusicTrack(int track) {
		if (owner.music.track == track
				&& owner.music.loops == -1) {
			return;
		}
		if (track != -1) {
			owner.music.play(track, -1);
			return;
		}
		owner.music.stop();
		owner.music.track = -1;
	}

	/**
	 * Releases everything init created: actors, tilemap images, dialog and menu resources,
	 * loaded sprites and images, and effects. After this the fields are null, so init has to run
	 * again before update (the tick) or paint.
	 */
	public final void dispose() {
		// Actors are disposed while owner.level and its map are still set, and the tileset image
		// is released under the name it was loaded with, before the level is dropped.
		Level level = owner.level;
		for (int i = 0; i < level.actors.size(); i++) {
			((Actor) level.actors.elementAt(i)).dispose();
		}
		{
			TileMap map;
			(map = level.map).graphics = null;
			map.image = null;
			GameData.releaseImage(map.tilesetName);
			map.tileset = null;
		}
		owner.level = null;
		{
			DialogBox box;
			(box = this.dialogBox).host = null;
			GameData.releaseImage("system/2");
			box.itemList = null;
		}
		this.dialogBox = null;
		{
			BattleScreen bs;
			(bs = this.menu).sprites.unload();
			bs.sprites = null;
		}
		this.menu = null;
		// Passing null releases every sprite set and image that scripts loaded through commands 41
		// and 31, before both maps are dropped.
		toggleSpriteSet(null, false);
		spriteMap = null;
		toggleResource(null, false);
		imageMap = null;
		// Every remaining effect releases its resources before the list is dropped, whatever
		// sub-scene it belongs to.
		for (int i = 0; i < effects.size(); i++) {
			((Animation) effects.elementAt(i)).release();
		}
		effects = null;
	}

	/**
	 * Sub-scene 0 is the one the boot script enters through command 40.
	 */
	private void goToTitle() {
		changeState(0);
	}

	/**
	 * tokens[1] indexes the kinds table, so only 0 to 5 are valid; anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void openMenuPage(String[] tokens) {
		// For example, the tokens {"`107", "2"} select kinds[2], so the menu enters state 37.
		byte kind = (byte) Integer.parseInt(tokens[1]);
		byte[] kinds = {
			33, 1, 37, 38, 40, 41
		};
		menu.setState(kinds[kind]);
		menu.enter();
	}

	/**
	 * Opens menu state 35 and fills the shop list with one item per argument after the command
	 * token.
	 */
	private void openShop(String[] tokens) {
		{
			menu.setState((byte) 35);
			menu.enter();
			// For example, "`46 3 7" fills the shop with GameData.getItem(3) and
			// GameData.getItem(7), in that order.
			Vector items = new Vector();
			for (int i = 1; i < tokens.length; i++) {
				items.addElement(GameData.getItem(Integer
						.parseInt(tokens[i])));
			}
			menu.shopPanel.setItems(items);
		}
	}

	/**
	 * Switches to sub-scene newState (0, 1 or 2). The finally block waits until
	 * owner.loadingFinished is set, then clears keys and releases the transition lock, so input
	 * pressed during the switch is dropped.
	 */
	private void changeState(int newState) {
		transitioning = true;
		try {
			this.pendingState = newState;
			// owner.setActive(true) is called unless the new state is 0, the old state is 0, or
			// the switch goes from 1 to 2; the finally block calls setActive(false) in every case.
			if ((stateIndex != 1
							|| this.pendingState != 2)
					&& this.pendingState != 0 && stateIndex != 0) {
				owner.setActive(true);
			}
			switch (this.pendingState) {
			case 0:
				setMusicTrack(0);
				break;
			case 1:
				setMusicTrack(1);
				break;
			case 2:
				setMusicTrack(mapTrack);
				break;
			}
			Thread.sleep(30L);
			// stateIndex -1 marks that no sub-scene was entered yet, so nothing is disposed then.
			if (stateIndex != -1 && currentState != null) {
				currentState.dispose();
			}
			stateIndex = (byte) newState;
			currentState = states[newState];
			if (currentState != null) {
				currentState.init();
			}
		} catch (Exception e) {
			// An exception during dispose or init ends the switch early, but the finally block
			// still waits for loading and releases the transition lock, so the game does not stay
			// locked.
			return;
		} finally {
			while (!owner.loadingFinished) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
			}
			KeyState.clearKeys();
			transitioning = false;
			owner.setActive(false);
		}
	}

	public final void init() {
		// The data loads run only on the first call; later calls only set maxProgress to 100.
		if (!initialized) {
			scriptQueue.clear();
			initialized = true;
			// maxProgress rises from 5 to 100 as each load step finishes, giving the owner a
			// measure of loading progress.
			owner.maxProgress = 5;
			GameData.loadProperties();
			owner.maxProgress = 15;
			GameData.loadItemInfo();
			owner.maxProgress = 30;
			GameData.loadEvents();
			owner.maxProgress = 45;
			GameData.loadTasks();
			owner.maxProgress = 60;
			dialogBox = new DialogBox(this);
			menu = new BattleScreen(this);
			effects = new Vector();
			party = new Vector();
			owner.maxProgress = 65;
			spriteMap = new Hashtable();
			imageMap = new Hashtable();
			owner.maxProgress = 70;
			// GlobalState.instance is created on first use and then shared; payment refers to that
			// same object.
			if (GlobalState.instance == null) {
				GlobalState.instance = new GlobalState();
			}
			payment = GlobalState.instance;
			owner.maxProgress = 75;
			GameData.putLayout("still", new TileMover(owner));
			GameData.putLayout("manual", new PlayerMover(owner));
			GameData.putLayout("auto", new WanderMover(owner));
			GameData.putLayout("serial", new ScriptMover(owner));
			owner.maxProgress = 80;
			owner.hud = new Hud();
			owner.maxProgress = 85;
			owner.level = new Level();
			GameData.putLayout("chase", new ChaseMover(owner));
			owner.hud.owner = owner;
			owner.level.game = owner;
			// states can be filled only here, after owner.hud and owner.level exist, because the
			// array holds those objects.
			states = new Scene[3];
			states[0] = owner.pauseScene;
			states[1] = owner.hud;
			states[2] = owner.level;
			owner.maxProgress = 95;
			// Boot script: command 40 goes to the title, then command 9 plays effect 50 with the
			// boot effect kind and the pause flag set, so the queue waits for it.
			scriptQueue.add(new String[] { "`40" });
			scriptQueue.add(new String[] { "`9", "50",
					Integer.toString(GameUtil.bootEffectKind), "1" });
			GameData.loadAnimation("6");
			GameData.acquireImage("sprite/6");
		}
		owner.maxProgress = 100;
	}

	public final void addMoney(int amount, boolean set) {
		if (set) {
			// For example, 9999990 plus 20 is clamped to 9999999, and a negative amount that takes
			// the total below 0 leaves 0. A sum that wraps past Integer.MAX_VALUE becomes negative
			// and is then clamped to 0.
			this.money = amount;
		} else {
			this.money += amount;
		}
		if (this.money < 0) {
			this.money = 0;
		}
		if (this.money > 9999999) {
			this.money = 9999999;
		}
	}

	public final void addCoins(int amount, boolean set) {
		if (set) {
			// For example, 99990 plus 50 gives 99999, and set with -5 gives 0.
			this.coins = amount;
		} else {
			this.coins += amount;
		}
		if (this.coins < 0) {
			this.coins = 0;
		}
		if (this.coins > 99999) {
			this.coins = 99999;
		}
	}

	public final boolean saveOrLoad(int slot, boolean save) {
		if (!save) {
			// Loading uses record id slot + 1, because record ids in the store start at 1.
			saveSlot = (byte) slot;
			short sceneId;
			short playerX;
			short playerY;
			byte frame;
			try {
				RecordStore store;
				byte[] record = (store = RecordStore
						.openRecordStore("rpg_v1_record", false))
						.getRecord(saveSlot + 1);
				store.closeRecordStore();
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(
						record);
				DataInputStream in;
				// A leading byte of 0 marks an empty slot, as written for unused slots by the save
				// branch, and loading reports false.
				if ((in = new DataInputStream(bytesIn)).readByte() == 0) {
					return false;
				}
				// The timestamp string written on save is skipped here; listSaves is the only
				// place that shows it.
				in.readUTF();
				// The read order below has to match the write order of the save branch exactly,
				// field by field, or every later field is misread.
				variables = new int[in.readShort()];
				for (int i = 0; i < variables.length; i++) {
					variables[i] = in.readInt();
				}
				flags = new byte[in.readShort()];
				for (int i = 0; i < flags.length; i++) {
					flags[i] = in.readByte();
				}
				strings = new String[in.readShort()];
				for (int i = 0; i < strings.length; i++) {
					strings[i] = in.readUTF();
				}
				sceneId = in.readShort();
				String playerSprite = in.readUTF();
				playerX = in.readShort();
				playerY = in.readShort();
				frame = in.readByte();
				// The height byte is skipped on load. The frame byte read just before it is passed
				// to loadScene as the facing.
				in.readByte();
				// The sprite is set on owner.level before the step size, flip flag and state are
				// applied to owner.level.player.
				owner.level.setPlayerSprite(playerSprite);
				owner.level.player.stepSize = in.readByte();
				owner.level.player.tryMove(in.readByte() == 1);
				owner.level.player.setState(in.readByte());
				GameData.loadEventStates(in);
				GameData.loadInventory(in);
				GameData.loadTaskStates(in);
				money = in.readInt();
				coins = in.readInt();
				// The party and the reserve are each stored as a count byte followed by, per unit,
				// its unit key short and the data BattleUnit.load reads; both lists are emptied
				// first.
				byte partyCount = in.readByte();
				party.removeAllElements();
				for (int i = 0; i < partyCount; i++) {
					short unitKey = in.readShort();
					BattleUnit unit;
					(unit = new BattleUnit(unitKey, false))
							.load(in);
					party.addElement(unit);
				}
				byte reserveCount = in.readByte();
				reserve.removeAllElements();
				for (int i = 0; i < reserveCount; i++) {
					short unitKey = in.readShort();
					BattleUnit unit;
					(unit = new BattleUnit(unitKey, false))
							.load(in);
					reserve.addElement(unit);
				}
				in.close();
				bytesIn.close();
			} catch (Exception e) {
				return false;
			}
			// A load succeeds only after the whole record is read: the scene is rebuilt at the
			// saved position, event 1 is queued ahead of other commands, and sub-scene 2 is
			// entered.
			loadScene(sceneId, playerX, playerY, frame);
			runEvent(1);
			changeState(2);
			return true;
		}
		String message;
		// Saving is allowed only when the level's saveMode is 1; otherwise, as when writing the
		// record fails, only the refusal message is shown. slot -1 means the last loaded slot.
		if (owner.level.saveMode == 1) {
			if (slot == -1) {
				slot = saveSlot;
			}
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);
			try {
				// Leading byte 1 marks a used slot; the fields follow in the same order that the
				// load branch reads them, including the height byte that loading skips.
				out.writeByte(1);
				out.writeUTF(GameUtil.formatTimestamp(System
						.currentTimeMillis()));
				out.writeShort(variables.length);
				for (int i = 0; i < variables.length; i++) {
					out.writeInt(variables[i]);
				}
				out.writeShort(flags.length);
				for (int i = 0; i < flags.length; i++) {
					out.writeByte(flags[i]);
				}
				out.writeShort(strings.length);
				for (int i = 0; i < strings.length; i++) {
					out.writeUTF(strings[i]);
				}
				out.writeShort(owner.level.sceneId);
				Actor player = owner.level.player;
				out.writeUTF(player.sprite.spriteName);
				out.writeShort(player.x);
				out.writeShort(player.y);
				out.writeByte(player.frame);
				out.writeByte(player.height);
				out.writeByte(player.stepSize);
				out.writeByte(player.flipped ? 1 : 0);
				out.writeByte(player.state);
				GameData.saveEventStates(out);
				GameData.saveInventory(out);
				GameData.saveTaskStates(out);
				out.writeInt(money);
				out.writeInt(coins);
				out.writeByte(party.size());
				for (int i = 0; i < party.size(); i++) {
					BattleUnit unit = (BattleUnit) party
							.elementAt(i);
					out.writeShort(unit.unitKey);
					unit.save(out);
				}
				out.writeByte(reserve.size());
				for (int i = 0; i < reserve.size(); i++) {
					BattleUnit unit = (BattleUnit) reserve
							.elementAt(i);
					out.writeShort(unit.unitKey);
					unit.save(out);
				}
				byte[] bytes = bytesOut.toByteArray();
				out.close();
				bytesOut.close();
				RecordStore store = RecordStore.openRecordStore(
						"rpg_v1_record", true);
				// For example, slot 0 becomes record id 1; an existing store with three or more
				// records is overwritten in place.
				slot++;
				// a new store gets all three slots, unused ones hold a single 0 byte
				if (store.getNumRecords() >= 3) {
					store.setRecord(slot, bytes, 0, bytes.length);
				} else {
					for (int i = 1; i <= 3; i++) {
						if (i == slot) {
							store.addRecord(bytes, 0, bytes.length);
						} else {
							store.addRecord(new byte[] { 0 }, 0, 1);
						}
					}
				}
				store.closeRecordStore();
				message = GameUtil.descriptionTable[26];
			} catch (Exception e) {
				message = GameUtil.descriptionTable[27];
			}
		} else {
			message = GameUtil.descriptionTable[27];
		}
		// The save result is shown as a header dialog, and the method returns true whether or not
		// writing succeeded.
		showDialog(-1, message, null, true, 0);
		return true;
	}

	public final void onKey(int key) {
		GlobalState p = this.payment;
		// While a payment is active, keys go to the billing dialog as game actions and are
		// cleared.
		if (p.active) {
			p.billingDialog
					.keyPressed(Midlet.canvas.getGameAction(key));
			KeyState.clearKeys();
		}
		// payment.active is read again after the dialog handled the key, so a key that ends the
		// payment also reaches the current sub-scene.
		if (payment.active) {
			return;
		}
		if (currentState != null) {
			currentState.onKey(key);
		}
	}

	public final void processScripts() {
		if (this.scriptQueue != null) {
			// Commands are popped until the queue is empty or a command returns false; entries
			// whose first token parses to -1 are dropped without effect.
			while (this.scriptQueue.items.size() > 0) {
				String[] command;
				int cmd;
				if ((cmd = GameUtil
						.parseBacktickInt((command = (String[]) this.scriptQueue
								.pop())[0])) != -1) {
					// Command 47 is an if block. When its expression is 0, commands are popped up
					// to the matching 48, counting nested 47s: for 47, 47, 48, 48 the count goes
					// 1, 2, 1, 0. A 48 reached while executing goes to executeCommand, which has
					// no case for it and returns false, so the queue resumes on the next update.
					if (cmd == 47) {
						int depthCount = 1;
						if (evalExpr(command[1]) == 0) {
							String[] skipped;
							while ((skipped = (String[]) this.scriptQueue
									.pop()) != null) {
								if (GameUtil
										.parseBacktickInt(skipped[0]) == 47) {
									depthCount++;
								} else if (GameUtil
										.parseBacktickInt(skipped[0]) == 48) {
									depthCount--;
								}
								if (depthCount == 0) {
									break;
								}
							}
						}
						continue;
					}
					// Command 49 opens a switch scope: the evaluated value is pushed with marker
					// 0, and cases 19 and 22 compare against it until case 23 or 24 closes it.
					if (cmd == 49) {
						int value = evalExpr(command[1]);
						stack.add(value);
						matchedStack.addElement(new Integer(
								0));
						depth++;
						continue;
					}
					hasQueuedAction = true;
					if (!this.executeCommand(cmd, command)) {
						return;
					}
				}
			}
			return;
		}
	}

	public final boolean queueScript(Object[] commands, boolean front) {
		if (commands != null && commands.length > 0) {
			// A single command arrives as a String array and is wrapped, so the loop below handles
			// both forms alike.
			if (commands instanceof String[]) {
				singleArgs[0] = commands;
				commands = singleArgs;
			}
			Object[] saved = null;
			// With front set, the current queue is taken out and added back after the new
			// commands: for a queue [A, B], queueScript([C], true) leaves [C, A, B].
			if (front
					&& scriptQueue.items.size() > 0) {
				saved = new Object[scriptQueue.items
						.size()];
				for (int i = 0; i < saved.length; i++) {
					saved[i] = scriptQueue.pop();
				}
			}
			int i = 0;
			while (i < commands.length) {
				String[] command;
				int cmd = GameUtil
						.parseBacktickInt((command = (String[]) commands[i])[0]);
				// Outside sub-scene 0, a `9 command for effect 50 is queued before each scene load
				// (6) or battle start (70), using kind 0 for 6 and kind 8 with further arguments
				// for 70, both with the front and pause flags set.
				if (stateIndex != 0
						&& (cmd == 6 || cmd == 70)) {
					if (cmd == 6) {
						scriptQueue
								.add(new String[] {
									"`9", "50", "0",
									"1", "1" });
					} else if (cmd == 70) {
						scriptQueue
								.add(new String[] {
									"`9", "50", "8",
									"1", "1", "0",
									"16777215" });
					}
				}
				scriptQueue.add(command);
				i++;
			}
			if (saved != null) {
				for (int j = 0; j < saved.length; j++) {
					scriptQueue
							.add((String[]) saved[j]);
				}
			}
			return true;
		}
		// A null or empty command list queues nothing and reports false.
		return false;
	}

	public final void runEvent(int eventId) {
		String[][] script;
		// Negative ids name events of the current map: -3 looks for the map event with id 3 in
		// level.mapEvents; zero and positive ids are looked up with GameData.findEvent.
		if (eventId < 0) {
			Level level = owner.level;
			int key = -eventId;
			GameEvent found = null;
			int i = 0;
			while (true) {
				if (i < level.mapEvents.size()) {
					GameEvent candidate;
					if ((candidate = (GameEvent) level.mapEvents
							.elementAt(i)).id != key) {
						i++;
						continue;
					}
					found = candidate;
				}
				break;
			}
			script = found.toScript();
		} else {
			script = GameData.findEvent(eventId).toScript();
		}
		// The event's script goes ahead of the commands still queued, so it runs before the rest
		// of the current script.
		queueScript(script, true);
	}

	private Animation spawnEffect(int id, int kind,
			boolean visible, boolean hold, int x, int y) {
		// An effect with the same id is released and replaced, so each id is present at most once
		// after this call.
		for (int i = 0; i < effects.size(); i++) {
			Animation existing;
			if ((existing = (Animation) effects
					.elementAt(i)).id == id) {
				existing.release();
				effects.removeElementAt(i);
				break;
			}
		}
		// The effect records stateIndex as its layer, so update and renderEffects handle it only
		// while that sub-scene is current.
		Animation anim = new Animation(stateIndex, id, kind, visible,
				hold, x, y);
		effects.addElement(anim);
		if (effects.size() > 0) {
			{
				// The list is re-sorted by ascending id, comparing each position with every later
				// one: ids [5, 2, 7] become [2, 5, 7]. Since renderEffects walks the list in
				// order, lower ids are painted first.
				for (int i = 0; i < effects.size() - 1; i++) {
					int j = i;
					while (j < effects.size()) {
						Animation a = (Animation) effects
								.elementAt(i);
						Animation b = (Animation) effects
								.elementAt(j);
						if (a.id > b.id) {
							effects.setElementAt(b, i);
							effects.setElementAt(a, j);
						}
						j++;
					}
				}
			}
		}
		return anim;
	}

	private void popScope() {
		// Closing the outermost scope clears both stacks entirely; otherwise only the top value
		// and its marker are removed.
		depth--;
		if (depth == 0) {
			matchedStack.removeAllElements();
			stack.clear();
			return;
		}
		stack.removeAt(stack.size - 1);
		matchedStack.removeElementAt(matchedStack.size() - 1);
	}

	/**
	 * Executes one script command. Returns true to keep processing the queue this frame, or false
	 * to stop until the next update. Commands that wait (dialogs, pausing effects, payments,
	 * menu) end with break and fall through to false.
	 */
	private boolean executeCommand(int cmd, String[] ss) {
		switch (cmd) {
		case 0:
			// Dialog commands end with break, so they return false and the queue waits until the
			// dialog box lowers busyCount.
			showDialog(Integer.parseInt(ss[1]), ss[2], null,
					false, 0);
			break;
		case 1:
			runAssignment(ss[1]);
			return true;
		case 3: {
			// Arguments are the id, x and y expressions, type, an index 5 that is not read, frame,
			// state, sprite name and behavior layout name, then optional size and param, which
			// default to GameUtil values.
			byte id = (byte) Integer.parseInt(ss[1]);
			int x = evalExpr(ss[2]);
			int y = evalExpr(ss[3]);
			byte type = (byte) Integer.parseInt(ss[4]);
			byte frame = (byte) Integer.parseInt(ss[6]);
			byte state = (byte) Integer.parseInt(ss[7]);
			String name = ss[8];
			String behavior = ss[9];
			byte sizeIndex = GameUtil.defaultActorSize;
			if (ss.length > 10) {
				sizeIndex = (byte) Integer.parseInt(ss[10]);
			}
			byte param = GameUtil.defaultActorParam;
			if (ss.length > 11) {
				param = (byte) Integer.parseInt(ss[11]);
			}
			{
				Level level = this.owner.level;
				Actor actor;
				(actor = new Actor(id, type, state, sizeIndex, name,
						GameData.getLayout(behavior), null,
						param, null)).setPosition(x, y, frame);
				level.actors.addElement(actor);
			}
			return true;
		}
		case 4:
			// The whole queue is dropped, including any commands left from other scripts.
			this.scriptQueue.clear();
			if (pausedForInput) {
				queueScript(new String[] { "`103" }, true);
			}
			return true;
		case 5: {
			// "`5 0" queues `9 9 0 1 1 ahead of `5 0 0, since the later front call lands first;
			// that `5 0 0 has three tokens and only returns true. "`5" or "`5 1" queues effect 9
			// kind 1 with front and pause flags, and sets showMenu.
			if (ss.length >= 2
					&& (Integer.parseInt(ss[1]) == 1 ? 1
							: 0) == 0) {
				if (ss.length < 3) {
					this.owner.rpgGame
							.queueScript(new String[] {
								"`5", "0", "0" }, true);
					this.owner.rpgGame
							.queueScript(new String[] {
								"`9", "9", "0", "1",
								"1" }, true);
				}
				return true;
			}
			this.owner.rpgGame
					.queueScript(new String[] { "`9", "9",
						"1", "1", "1" }, true);
			this.owner.level.showMenu = true;
			return true;
		}
		case 6:
			loadScene(evalExpr(ss[1]), evalExpr(ss[2]),
					evalExpr(ss[3]), evalExpr(ss[4]));
			return true;
		case 7:
			runEvent(Integer.parseInt(ss[1]));
			return true;
		case 8: {
			// With no id every party unit is added to the reserve, otherwise only the first unit
			// with that key; this command does not remove anything from the party.
			int all = ss.length == 1 ? 1 : 0;
			int id = ss.length > 1 ? Integer
					.parseInt(ss[1]) : -1;
			for (int i = 0; i < party.size(); i++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) party
						.elementAt(i)).unitKey == id
						|| all != 0) {
					reserve.addElement(unit);
					if (all == 0) {
						break;
					}
				}
			}
			return true;
		}
		case 9: {
			int effectId = Integer.parseInt(ss[1]);
			int kind = Integer.parseInt(ss[2]);
			// The loop body runs once. Kind -1 finishes and removes the effect with that id; any
			// other kind spawns it with optional front, pause and x, y arguments, and only a set
			// pause makes this return false.
			for (;;) {
				boolean pause = false;
				if (kind == -1) {
					for (int i = 0; i < effects.size(); i++) {
						Animation anim;
						if ((anim = (Animation) effects
								.elementAt(i)).id == effectId) {
							anim.finish();
							anim.release();
							effects.removeElementAt(i);
							break;
						}
					}
				} else {
					int x = 0;
					int y = 16777215;
					boolean front = false;
					if (ss.length > 3) {
						front = Integer.parseInt(ss[3]) == 1;
					}
					if (ss.length > 4) {
						pause = Integer.parseInt(ss[4]) == 1;
					}
					if (ss.length > 5) {
						x = Integer
								.parseInt(ss[5]);
					}
					if (ss.length > 6) {
						y = Integer.parseInt(ss[6]);
					}
					spawnEffect(effectId, kind, front, pause,
							x, y);
				}
				if (!pause) {
					return true;
				}
				break;
			}
			return false;
		}
		case 10: {
			this.getActor(Integer.parseInt(ss[1]))
					.tryMove(Integer.parseInt(ss[2]) == 1);
			return true;
		}
		case 11: {
			byte value;
			// Exactly six values are read from ss[1] to ss[6], so fewer arguments throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < 6; i++) {
				if ((value = (byte) Integer
						.parseInt(ss[i + 1])) != -2) {
					this.keyBindings[i] = value;
				}
			}
			return true;
		}
		case 12: {
			this.getActor(Integer.parseInt(ss[1]))
					.setState((byte) Integer.parseInt(ss[2]));
			// Setting an actor state ends with break, so the queue stops until the next update.
			break;
		}
		case 18:
			// For example, "`18 30" keeps the queue from running for the next 30 updates.
			delayTicks = (short) evalExpr(ss[1]);
			break;
		case 19:
		// 19 is a case with a value; 22 is a default. Once a scope has matched (marker 1), later
		// cases fall through into the current body. A mismatch skips to the next 24 or 23, or up
		// to the next 19 or 22, which is then compared in turn; nested switches are skipped by
		// counting 49 against 23.
		case 22: {
			int matched = ((Integer) matchedStack
					.elementAt(depth - 1)).intValue();
			if (matched == 0) {
				int expected;
				int target = expected = stack.data[depth - 1];
				if (cmd == 19) {
					target = Integer.parseInt(ss[1]);
				}
				if (expected != target) {
					while (this.scriptQueue.items.size() > 0) {
						int nextCmd;
						if ((nextCmd = GameUtil
								.parseBacktickInt(((String[]) this.scriptQueue
										.get(0))[0])) == 19 || nextCmd == 22) {
							return true;
						}
						this.scriptQueue.removeHead();
						if (nextCmd == 49) {
							int nest = 1;
							while (this.scriptQueue.items
									.size() > 0) {
								int innerCmd;
								if ((innerCmd = GameUtil
										.parseBacktickInt(((String[]) this.scriptQueue
												.pop())[0])) == 49) {
									nest++;
								}
								if (innerCmd == 23) {
									nest--;
								}
								if (nest == 0) {
									break;
								}
							}
							continue;
						}
						if (nextCmd == 24 || nextCmd == 23) {
							if (nextCmd == 23) {
								popScope();
							}
							return true;
						}
					}
					return true;
				}
				matchedStack.setElementAt(new Integer(1),
						depth - 1);
			}
			return true;
		}
		case 20:
			for (int i = 1; i < ss.length; i++) {
				this.owner.level
						.removeActor(Integer.parseInt(ss[i]));
			}
			return true;
		case 21: {
			// The last argument decides visibility (1 shows, anything else hides) for every actor
			// id evaluated from the arguments before it.
			boolean on = evalExpr(ss[ss.length - 1]) == 1;
			int last = ss.length - 1;
			for (int i = 1; i < last; i++) {
				getActor(evalExpr(ss[i])).visible = on;
			}
			return true;
		}
		case 23:
			popScope();
			return true;
		case 24:
			// Command 24 leaves the current switch: commands are popped up to the 23 that closes
			// this scope, nested 49 to 23 blocks are skipped whole, and that scope is then popped.
			while (this.scriptQueue.items.size() > 0) {
				String[] skipped = (String[]) this.scriptQueue
						.pop();
				int skippedCmd;
				if ((skippedCmd = GameUtil
						.parseBacktickInt(skipped[0])) == 49) {
					int nest = 1;
					while (this.scriptQueue.items.size() > 0) {
						int innerCmd;
						if ((innerCmd = GameUtil
								.parseBacktickInt(((String[]) this.scriptQueue
										.pop())[0])) == 49) {
							nest++;
						} else if (innerCmd == 23) {
							nest--;
						}
						if (nest == 0) {
							break;
						}
					}
					continue;
				}
				if (skippedCmd == 23) {
					popScope();
					break;
				}
			}
			return true;
		case 26: {
			int found = 0;
			int id = evalExpr(ss[1]);
			// A unit already in the reserve is moved into the party; otherwise a new BattleUnit
			// with that key is created. Either way only one party entry is added.
			for (int i = 0; i < reserve.size(); i++) {
				if (((BattleUnit) reserve.elementAt(i)).unitKey == id) {
					party.addElement(reserve
							.elementAt(i));
					reserve.removeElementAt(i);
					found = 1;
					break;
				}
			}
			if (found == 0) {
				party.addElement(new BattleUnit(id, false));
			}
			return true;
		}
		case 27: {
			if (ss.length != 1) {
				int id = evalExpr(ss[1]);
				for (int i = 0; i < party.size(); i++) {
					if (((BattleUnit) party.elementAt(i)).unitKey == id) {
						party.removeElementAt(i);
						return true;
					}
				}
				return true;
			}
			party.removeAllElements();
			return true;
		}
		case 29: {
			// Arguments are item id and amount pairs: "`29 5 2 8 -1" adds 2 of item 5 and removes
			// 1 of item 8. Amount 0 removes the free count total - used, so total 5 and used 2
			// gives -3, and nothing changes when that count is 0 or less.
			int pairs = ss.length - 1 >> 1;
			for (int i = 0; i < pairs; i++) {
				int amount = Integer
						.parseInt(ss[(i << 1) + 2]);
				int itemId = Integer
						.parseInt(ss[(i << 1) + 1]);
				if (amount == 0) {
					Item item;
					int diff;
					if ((diff = (item = GameData
							.getItem(itemId)).total
							- item.used) <= 0) {
						continue;
					}
					amount = -diff;
				}
				GameData.changeItemCount(itemId, amount);
			}
			break;
		}
		case 31:
			if (ss.length == 1) {
				toggleResource(null, false);
			} else {
				boolean on = Integer
						.parseInt(ss[ss.length - 1]) != 0;
				int last = ss.length - 1;
				for (int i = 1; i < last; i++) {
					toggleResource(ss[i], on);
				}
			}
			return true;
		case 32:
			getActor(Integer.parseInt(ss[1]))
					.setOwner(GameData.getLayout(ss[2]));
			return true;
		case 33:
			this.owner.level.followTarget = this
					.getActor(Integer.parseInt(ss[1]));
			return true;
		case 34: {
			int targetX;
			int targetY;
			int steps;
			if (ss.length == 4) {
				targetX = evalExpr(ss[1]);
				targetY = evalExpr(ss[2]);
				steps = Integer.parseInt(ss[3]);
			} else {
				Actor actor;
				targetX = (actor = this.owner.level
						.findActor(Integer.parseInt(ss[1]))).x;
				targetY = actor.y;
				steps = Integer.parseInt(ss[2]);
			}
			// The pan runs steps * 2 frames: "`34 40 60 8" pans toward 40, 60 over 16 frames. The
			// camera is centered only to compute the end position and is put back right after, and
			// a pan already pending is not replaced.
			int moveSteps = steps << 1;
			TileMap map;
			int savedX = (map = this.owner.level.map).cameraX;
			int savedY = map.cameraY;
			map.centerCamera(targetX, targetY);
			{
				Level lvl = this.owner.level;
				int cameraX = map.cameraX;
				int cameraY = map.cameraY;
				if (!lvl.movePending) {
					lvl.movePending = true;
					lvl.panEndX = (short) cameraX;
					lvl.panEndY = (short) cameraY;
					lvl.moveSteps = (short) moveSteps;
					lvl.followTarget = null;
					lvl.game.rpgGame.pendingBilling++;
					lvl.game.rpgGame.busyCount++;
				}
			}
			map.cameraX = savedX;
			map.cameraY = savedY;
			break;
		}
		case 35: {
			// The last argument is a sequence index for each listed actor's shadow; -1 removes the
			// shadow instead.
			int sequence = Integer.parseInt(ss[ss.length - 1]);
			int last = ss.length - 1;
			for (int i = 1; i < last; i++) {
				Actor actor;
				(actor = this.getActor(Integer
						.parseInt(ss[i]))).setShadow(sequence != -1);
				if (sequence != -1) {
					actor.shadow.setSequence(sequence);
					actor.shadow.resetLoop(1);
				}
			}
			return true;
		}
		case 36:
			this.owner.level
					.setMode((byte) Integer.parseInt(ss[1]));
			return true;
		case 37:
			changeState(Integer.parseInt(ss[1]));
			return true;
		case 38:
			shaking = Integer.parseInt(ss[1]) == 1;
			return true;
		case 39:
			mapTrack = (short) Integer.parseInt(ss[1]);
			setMusicTrack(mapTrack);
			return true;
		case 40:
			goToTitle();
			return true;
		case 41:
			if (ss.length == 1) {
				toggleSpriteSet(null, false);
			} else {
				boolean on = Integer
						.parseInt(ss[ss.length - 1]) != 0;
				int last = ss.length - 1;
				for (int i = 1; i < last; i++) {
					toggleSpriteSet(ss[i], on);
				}
			}
			return true;
		case 45: {
			int frame = 0;
			if (ss.length > 5) {
				frame = Integer
						.parseInt(ss[5]);
			}
			TileMap map = this.owner.level.map;
			int layer = Integer.parseInt(ss[1]);
			int col = Integer.parseInt(ss[2]);
			int row = Integer.parseInt(ss[3]);
			int value = Integer.parseInt(ss[4]);
			// The cell is row * mapCols + col, and the same formula is used for all three
			// layers. Layer 2 is collision and has no visible tile, so it is never redrawn.
			int cell = row * map.mapCols + col;
			switch (layer) {
			case 0:
				map.tileLayer[cell] = (byte) value;
				map.tileFrames[cell] = (byte) frame;
				break;
			case 1:
				map.overlayLayer[cell] = (byte) value;
				map.overlayFrames[cell] = (byte) frame;
				break;
			case 2:
				map.collisionLayer[row * map.mapCols
						+ col] = (byte) value;
				break;
			}
			// Only visible tiles are redrawn. The position wraps inside the screen buffer with
			// 16-pixel tiles: col = firstCol + 2 with tileCursorX 8 gives x = 40 before the
			// modulo.
			if (layer != 2
					&& col >= map.firstCol
					&& col <= map.firstCol
							+ map.visibleCols
					&& row >= map.firstRow
					&& row <= map.firstRow
							+ map.visibleRows) {
				map.drawTile(row, col, ((col - map.firstCol << 4) + map.tileCursorX)
							% map.screenWidth, ((row - map.firstRow << 4) + map.tileCursorY)
							% map.screenHeight);
			}
			return true;
		}
		case 46:
			openShop(ss);
			break;
		case 62: {
			Actor actor;
			if ((actor = this.getActor(Integer
					.parseInt(ss[1]))) != null) {
				ObjectQueue queue = new ObjectQueue();
				// The path text holds rows separated by '/' with fields separated by ','; each row
				// becomes one queued movement command for the actor.
				String[][] rows = GameUtil.parseTable(
						ss[2], '/', ',');
				for (int i = 0; i < rows.length; i++) {
					queue.add(rows[i]);
				}
				actor.setQueue(queue);
			}
			// A third argument of 0 lets the script continue at once; otherwise the queue waits
			// until the next update.
			if (ss.length > 3
					&& Integer.parseInt(ss[3]) == 0) {
				return true;
			}
			break;
		}
		case 63:
			// Revives every party unit, setting stat 1 to stat 2 and stat 3 to stat 4 as levelUp
			// does.
			for (int i = 0; i < party.size(); i++) {
				BattleUnit unit;
				(unit = (BattleUnit) party.elementAt(i)).defeated = false;
				unit.modifyStat(1, unit.stats[2], true);
				unit.modifyStat(3, unit.stats[4], true);
			}
			return true;
		case 64: {
			Actor actor;
			if ((actor = this.getActor(Integer
					.parseInt(ss[1]))) != null) {
				actor.params = GameUtil.parseTable(ss[2],
						'/', ',');
			}
			return true;
		}
		case 67: {
			int id = Integer.parseInt(ss[1]);
			int ok = Integer.parseInt(ss[2]) == 1 ? 1
					: 0;
			int value = id;
			RpgGame game = this;
			// With the check flag set and the item's bit already present in payment.itemIds,
			// lastResult becomes 1 and no payment starts.
			if (ok != 0
					&& GameUtil.getBit(
							game.payment.itemIds,
							value)) {
				game.lastResult = 1;
				return true;
			}
			GlobalState pay = game.payment;
			int item = value;
			GlobalState gs = pay;
			pay.currentItem = item;
			RpgGame host = Midlet.canvas.rpgGame;
			RpgGame game2 = host;
			host.busyCount++;
			game2.pendingBilling++;
			gs.active = true;
			// The message comes from the application property "SMS-Billing-Code" followed by the
			// item id; update ends the payment, lowers the counters again and sets lastResult.
			gs.setMessage(Midlet
					.getProperty("SMS-Billing-Code"
							+ gs.currentItem));
			gs.billingDialog
					.doBwPay(
							Integer.parseInt(gs.priceCode),
							gs.currentItem,
							gs.description,
							true,
							gs.threshold != -1
									&& gs.purchaseCount >= gs.threshold);
			// billingStarted records whether the canvas already had focus; update clears focus
			// after the payment only when this call was the one that set it.
			gs.billingStarted = Midlet.canvas.isFocused();
			if (!gs.billingStarted) {
				Midlet.canvas.setFocused(true);
			}
			return false;
		}
		case 68: {
			// An argument of 0 shows and enables type-2 actors; any other value hides and stops them.
			boolean on = Integer.parseInt(ss[1]) == 0;
			Vector actors = this.owner.level.actors;
			for (int i = 0; i < actors.size(); i++) {
				Actor actor;
				if ((actor = (Actor) actors.elementAt(i)).type == 2) {
					actor.enabled = on;
					actor.visible = on;
				}
			}
			return true;
		}
		case 69:
			this.owner.exit();
			break;
		case 70:
			startBattle(ss);
			break;
		case 71: {
			int targetId = -1;
			if (ss.length > 2) {
				targetId = Integer.parseInt(ss[2]);
			}
			int times = Integer.parseInt(ss[1]);
			// Levels up each matching party unit times times, or every party unit when no id is
			// given; the loop runs once and returns true.
			for (;;) {
				for (int i = 0; i < times; i++) {
					for (int j = 0; j < party.size(); j++) {
						BattleUnit unit = (BattleUnit) party
								.elementAt(j);
						if (targetId == -1
								|| unit.unitKey == targetId) {
							levelUp(unit, 0);
						}
					}
				}
				return true;
			}
		}
		case 72: {
			int unitKey = Integer.parseInt(ss[1]);
			int count = ss.length - 2;
			int i = 0;
			while (i < count) {
				equipItem(unitKey, Integer
						.parseInt(ss[i + 2]));
				i++;
			}
			return true;
		}
		case 73: {
			int duration = 0;
			if (ss.length > 2) {
				duration = Integer.parseInt(ss[2]);
			}
			showDialog(-1, ss[1], null, true, duration);
			break;
		}
		case 74: {
			// A missing slot argument saves to slot 0; command 110 loads the same way.
			saveOrLoad(ss.length > 1 ? Integer.parseInt(ss[1]) : 0, true);
			return true;
		}
		case 75:
			this.selectedIds = null;
			// With no arguments selectedIds stays null; otherwise it holds each argument as a
			// short.
			if (ss.length - 1 != 0) {
				this.selectedIds = new short[ss.length - 1];
				for (int i = 0; i < this.selectedIds.length; i++) {
					this.selectedIds[i] = (short) Integer
							.parseInt(ss[i + 1]);
				}
			}
			return true;
		case 76:
			showMessage(ss[1]);
			break;
		case 77: {
			short unitKey = (short) Integer.parseInt(ss[1]);
			int i = 0;
			while (i < party.size()) {
				BattleUnit unit;
				if ((unit = (BattleUnit) party
						.elementAt(i)).unitKey != unitKey) {
					i++;
					continue;
				}
				// Each argument after the unit key is an item id that the first party unit with
				// that key learns.
				for (int j = 0; j < ss.length - 2; j++) {
					unit.learnCard(
							GameData.getItem(Integer
									.parseInt(ss[j + 2])),
							true);
				}
				break;
			}
			return true;
		}
		case 79:
			// Three tokens set a task's kind. Five tokens update the requirement whose entry 1
			// equals ss[2] and entry 0 equals ss[3] to ss[4]; when entry 1 is the current scene
			// id, the actor with id entry 0 gets the new variant at once.
			if (ss.length == 3) {
				ItemTemplate template = GameData
						.findTask(Integer.parseInt(ss[1]));
				template.kind = (byte) Integer
						.parseInt(ss[2]);
			} else if (ss.length == 5) {
				ItemTemplate template = GameData
						.findTask(Integer.parseInt(ss[1]));
				int value = Integer.parseInt(ss[3]);
				int key = Integer.parseInt(ss[2]);
				for (int i = 0; i < template.requirements.length; i++) {
					if (template.requirements[i][1] == key
							&& template.requirements[i][0] == value) {
						template.requirements[i][2] = (short) Integer
								.parseInt(ss[4]);
						{
							Actor actor;
							if (template.requirements[i][1] == this.owner.level.sceneId
									&& (actor = this.getActor(template.requirements[i][0])) != null) {
								actor.setEffectVariant((byte) template.requirements[i][2]);
							}
						}
						break;
					}
				}
			}
			return true;
		case 80: {
			Actor actor = this.getActor(Integer
					.parseInt(ss[1]));
			actor.knockbackPhase = 1;
			break;
		}
		case 83: {
			// After the move, stepHandled is reset and the actor's behavior gets onIdle; if the
			// camera follows this actor, it is recentered and the view redrawn right away.
			Actor actor;
			(actor = this.getActor(evalExpr(ss[1])))
					.setPosition(evalExpr(ss[2]),
							evalExpr(ss[3]),
							(byte) evalExpr(ss[4]));
			actor.stepHandled = false;
			actor.getOwner().onIdle(actor);
			if (this.owner.level.followTarget != null
					&& actor.id == this.owner.level.followTarget.id) {
				this.owner.level.map
						.centerCamera(actor.x, actor.y);
				this.owner.level.map.drawView();
			}
			return true;
		}
		case 85: {
			// With no ids every trigger is activated; with ids, listed triggers become active and
			// all others inactive.
			int all = 0;
			short[] ids = null;
			if (ss.length == 1) {
				all = 1;
			} else {
				ids = new short[ss.length - 1];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = (short) Integer
							.parseInt(ss[i + 1]);
				}
			}
			for (int i = 0; i < this.owner.level.triggers
					.size(); i++) {
				Trigger trigger = (Trigger) this.owner.level.triggers
						.elementAt(i);
				if (all == 0) {
					int hit = 0;
					for (int j = 0; j < ids.length; j++) {
						if (trigger.id == ids[j]) {
							hit = 1;
							trigger.active = true;
							break;
						}
					}
					if (hit == 0) {
						trigger.active = false;
					}
				} else {
					trigger.active = true;
				}
			}
			return true;
		}
		case 86: {
			Trigger trigger;
			(trigger = new Trigger()).active = true;
			trigger.id = (byte) Integer.parseInt(ss[1]);
			trigger.kind = (byte) Integer
					.parseInt(ss[2]);
			trigger.x = (short) Integer.parseInt(ss[3]);
			trigger.y = (short) Integer.parseInt(ss[4]);
			trigger.width = (short) Integer
					.parseInt(ss[5]);
			trigger.height = (short) Integer
					.parseInt(ss[6]);
			trigger.scripts = GameUtil.parseTable(ss[7],
					'/', ',');
			this.owner.level.triggers.addElement(trigger);
			return true;
		}
		case 89: {
			Actor actor;
			(actor = this.getActor(Integer
					.parseInt(ss[1]))).sprite
					.setSequence(Integer.parseInt(ss[2]));
			actor.sprite.resetLoop(Integer
					.parseInt(ss[3]));
			return true;
		}
		case 91:
			showDialog(Integer.parseInt(ss[1]), ss[2],
					ss[3], false, 0);
			break;
		case 92:
			// Changing the layout drops lineOffsets and text, so the next dialog lays out its text
			// again.
			this.dialogBox.compact = Integer.parseInt(ss[1]) == 1;
			this.dialogBox.persistent = Integer
					.parseInt(ss[2]) == 0;
			this.dialogBox.lineOffsets = null;
			this.dialogBox.text = null;
			return true;
		case 93:
			this.dialogBox.fixedX = evalExpr(ss[1]);
			return true;
		case 94:
			this.dialogBox.fixedY = evalExpr(ss[1]);
			return true;
		case 95:
			this.dialogBox.maxLines = evalExpr(ss[1]);
			return true;
		case 96:
			this.dialogBox.maxWidth = evalExpr(ss[1]);
			return true;
		case 98: {
			int id = Integer.parseInt(ss[1]);
			// Sets the effect to kind 7. With hold 1 it is marked started and the queue waits; the
			// counters are expected to drop when it ends.
			int hold = Integer.parseInt(ss[2]) == 1 ? 1
					: 0;
			int i = 0;
			while (i < effects.size()) {
				Animation anim;
				if ((anim = (Animation) effects
						.elementAt(i)).id != id) {
					i++;
					continue;
				}
				anim.kind = 7;
				if (hold != 0) {
					anim.started = true;
					busyCount++;
					pendingBilling++;
				}
				break;
			}
			if (hold == 0) {
				return true;
			}
			break;
		}
		case 99: {
			int unitKey = Integer.parseInt(ss[1]);
			int i = 0;
			while (i < party.size()) {
				if (((BattleUnit) party.elementAt(i)).unitKey == unitKey) {
					party.removeElementAt(i);
					break;
				}
				i++;
			}
			return true;
		}
		case 100: {
			// The target effect id is 49 unless a seventh token gives one. When ss[1] is the
			// command token `69, only the effect with id ss[3] is removed.
			int effectId = 49;
			if (ss.length > 6) {
				effectId = Integer.parseInt(ss[6]);
			}
			if (GameUtil
					.parseBacktickInt(ss[1]) == 69
					&& ss.length > 3) {
				effectId = Integer.parseInt(ss[3]);
			}
			for (int i = 0; i < effects.size(); i++) {
				Animation anim;
				if ((anim = (Animation) effects
						.elementAt(i)).id == effectId) {
					anim.release();
					effects.removeElementAt(i);
					break;
				}
			}
			if (GameUtil.parseBacktickInt(ss[1]) != 69) {
				int kind = Integer.parseInt(ss[1]);
				// Three 0 to 255 components are packed as r << 16 | g << 8 | b: 255, 128, 0 gives
				// 16744448.
				int color = Integer.parseInt(ss[2])
						<< 16
						| Integer.parseInt(ss[3]) << 8
						| Integer.parseInt(ss[4]);
				byte intensity = 15;
				if (ss.length > 5) {
					intensity = (byte) Integer
							.parseInt(ss[5]);
					if (intensity <= 0) {
						intensity = 1;
					} else if (intensity > 15) {
						intensity = 15;
					}
				}
				// Kind 0 spawns kind 4 on the back layer without holding; kinds 1 and 2 spawn held
				// front-layer kinds 2 and 3 with the clamped intensity from 1 to 15.
				switch (kind) {
				case 0:
					spawnEffect(effectId, 4, false,
							false, color, 0);
					break;
				case 1:
					spawnEffect(effectId, 2, true, true,
							color, 0).intensity = intensity;
					break;
				case 2:
					spawnEffect(effectId, 3, true, true,
							color, 0).intensity = intensity;
					break;
				}
			}
			break;
		}
		case 101: {
			Hud hud = this.owner.hud;
			// Only defeated, non-enemy units not marked dirty are restored; hud.battleEnded is
			// cleared afterwards.
			for (int i = 0; i < hud.units.size(); i++) {
				BattleUnit unit;
				if (!(unit = (BattleUnit) hud.units
							.elementAt(i)).dirty
						&& unit.defeated && !unit.isEnemy) {
					unit.modifyStat(1, unit.stats[2], true);
					unit.modifyStat(3, unit.stats[4], true);
					unit.dirty = false;
					unit.defeated = false;
				}
			}
			hud.battleEnded = false;
			break;
		}
		case 102: {
			Hud hud = this.owner.hud;
			// Every enemy on the hud is defeated: hpChange becomes minus its stat 1, results are
			// flushed, command 9 is added, and stat 1 is set to 0.
			for (int i = 0; i < hud.units.size(); i++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) hud.units
						.elementAt(i)).isEnemy) {
					unit.attackChange = 0;
					unit.mpChange = 0;
					unit.hpChange = 0;
					unit.hpChange = -unit.stats[1];
					unit.flushResults();
					unit.addCommand(9, 0, 0);
					unit.modifyStat(1, 0, true);
					unit.defeated = true;
				}
			}
			hud.animating = true;
			break;
		}
		case 103:
			// Raises busyCount and continues only if that makes it exactly 0; otherwise the queue
			// stops for this frame.
			pausedForInput = false;
			busyCount++;
			if (busyCount == 0) {
				return true;
			}
			return false;
		case 105: {
			Actor actor;
			(actor = this.getActor(Integer
					.parseInt(ss[1]))).sprite
					.unload();
			actor.sprite.setSprite(Integer
					.toString(this.owner.rpgGame
							.evalExpr(ss[2])));
			actor.update();
			break;
		}
		case 106: {
			Level level = this.owner.level;
			String name = ss[1];
			// ss[2] is only parsed, so a value that is not a number throws.
			Integer.parseInt(ss[2]);
			level.setPlayerSprite(name);
			return true;
		}
		case 107:
			openMenuPage(ss);
			break;
		case 108:
			this.owner.hud.victoryEvent = (short) Integer
					.parseInt(ss[1]);
			return true;
		case 109:
			menuEnabled = Integer.parseInt(ss[1]) == 1;
			return true;
		case 110: {
			saveOrLoad(ss.length > 1 ? Integer.parseInt(ss[1]) : 0, false);
			return true;
		}
		case 113: {
			Level level;
			(level = this.owner.level).fillColor = ss.length > 3 ? Integer
					.parseInt(ss[1])
					<< 16
					| Integer.parseInt(ss[2]) << 8
					| Integer.parseInt(ss[3])
					: -1;
			boolean visible = level.fillColor == -1;
			for (int i = 0; i < level.actors.size(); i++) {
				Actor actor;
				if ((actor = (Actor) level.actors
						.elementAt(i)).id == -1) {
					actor.visible = visible;
				}
			}
			break;
		}
		case 114: {
			int unitKey = Integer.parseInt(ss[1]);
			int count;
			short[] args;
			(args = new short[(count = ss.length - 2) + 4])[1] = 3;
			int i = 0;
			while (i < party.size()) {
				BattleUnit unit;
				if ((unit = (BattleUnit) party
						.elementAt(i)).unitKey != unitKey) {
					i++;
					continue;
				}
				for (int j = 0; j < count; j++) {
					args[j + 4] = (short) Integer
							.parseInt(ss[j + 2]);
				}
				unit.applySkillEffect(unit, new Item(0, 1,
						"", "", 0, null, args), true);
				break;
			}
			return true;
		}
		case 115:
			menu.populateList(-1);
			break;
		case 116: {
			int argCount = ss.length - 1;
			Level level = this.owner.level;
			// The number of arguments picks the action: 0 resets the level, 1 closes the window
			// with that id, 5 adds a window that stays at one point, and 8 to 11 add a window
			// moving between two points with optional compact flag, an unused value and speed.
			switch (argCount) {
			case 0:
				level.reset();
				break;
			case 1: {
				int id = Integer.parseInt(ss[1]);
				int i = 0;
				while (i < level.windows.size()) {
					Window window;
					if ((window = (Window) level.windows
							.elementAt(i)).id != id) {
						i++;
						continue;
					}
					window.close();
					level.windows.removeElementAt(i);
					break;
				}
				break;
			}
			case 5:
				if (level.windows == null) {
					level.windows = new Vector();
				}
				int px = evalExpr(ss[3]);
				int py = evalExpr(ss[4]);
				level.windows.addElement(new Window(
						Integer.parseInt(ss[1]), ss[2],
						px, py, ss[5], px, py, ss[5],
						false, 0));
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				if (level.windows == null) {
					level.windows = new Vector();
				}
				boolean compact = true;
				if (ss.length > 9) {
					compact = Integer.parseInt(ss[9]) != 0;
				}
				if (ss.length > 10) {
					Integer.parseInt(ss[10]);
				}
				int speed = 1;
				if (ss.length > 11) {
					speed = Integer.parseInt(ss[11]);
				}
				level.windows
						.addElement(new Window(
								Integer.parseInt(ss[1]),
								ss[2],
								evalExpr(ss[3]),
								evalExpr(ss[4]),
								ss[5],
								evalExpr(ss[6]),
								evalExpr(ss[7]),
								ss[8], compact, speed));
				break;
			}
			break;
		}
		}
		// Unknown command numbers also end here and stop the queue until the next update.
		return false;
	}

	private void toggleResource(String name, boolean on) {
		// A null name releases every image loaded through this method and empties the map.
		if (name == null) {
			Enumeration keys = imageMap.elements();
			while (keys.hasMoreElements()) {
				GameData.releaseImage((String) keys
						.nextElement());
			}
			imageMap.clear();
			return;
		}
		String existing = (String) imageMap.get(name);
		// Turning on an image that is already loaded does nothing, so repeated commands do not
		// load it twice.
		if (on) {
			if (existing == null) {
				imageMap.put(name, name);
				GameData.loadImage(name);
				return;
			}
		} else {
			GameData.releaseImage(name);
			imageMap.remove(name);
		}
	}

	public final void showMessage(String text) {
		String expanded = expandVariables(text);
		// Unlike showDialog, the fifth argument passed is true and there is no icon or item list.
		dialogBox.show(-1, expanded, null, false, true, 0);
	}

	private String expandVariables(String text) {
		// Each marker is followed by a number: %%n inserts variables[n], ##n an item name, @@n a
		// property name and AAn strings[n]. With variables[3] = 50, "Gold: %%3" becomes "Gold:
		// 50".
		String[] markers = { "%%", "##", "@@", "AA" };
		for (int m = 0; m < markers.length; m++) {
			int pos;
			StringBuffer buffer;
			// The search restarts from the start after each replacement, so a marker inside
			// inserted text is expanded as well.
			while ((pos = text.indexOf(markers[m])) != -1) {
				String number = GameUtil
						.readNumberAt(buffer = new StringBuffer(
								text), pos + 2);
				buffer.delete(pos, pos
						+ number.length() + 2);
				int id = Integer.parseInt(number);
				switch (m) {
				case 0:
					buffer.insert(pos,
							variables[id]);
					break;
				case 1:
					buffer.insert(pos, GameData
							.getItem(id).name);
					break;
				case 2:
					buffer.insert(pos, GameData
							.getProperty(id).name);
					break;
				case 3:
					buffer.insert(pos,
							strings[id]);
					break;
				}
				text = buffer.toString();
			}
		}
		return text;
	}

	public final void showDialog(int iconKey, String text,
			String items, boolean hasHeader, int duration) {
		String expanded = expandVariables(text);
		dialogBox.show(iconKey, expanded, items, hasHeader, false, duration);
	}

	private void toggleSpriteSet(String name, boolean on) {
		// A null name releases every sprite set with its image and empties the map.
		if (name == null) {
			Enumeration keys = spriteMap.elements();
			while (keys.hasMoreElements()) {
				String key;
				GameData
						.releaseSprite(key = (String) keys
								.nextElement());
				GameData.releaseImage(GameUtil
						.resolveSpritePath(key));
			}
			spriteMap.clear();
			return;
		}
		String existing = (String) spriteMap.get(name);
		if (on) {
			if (existing == null) {
				spriteMap.put(name, name);
				int number;
				// Numbers from 501 to 999 load as sprites, others as animations; the name has to
				// parse as an integer or this throws.
				if ((number = Integer.parseInt(name)) > 500
						&& number < 1000) {
					GameData.loadSprite(name);
				} else {
					GameData.loadAnimation(name);
				}
				GameData.acquireImage(GameUtil
						.resolveSpritePath(name));
				return;
			}
		} else {
			GameData.releaseSprite(name);
			GameData.releaseImage(GameUtil
					.resolveSpritePath(name));
			spriteMap.remove(name);
		}
	}

	private void runAssignment(String line) {
		Vector tokens = new Vector();
		// Tokens are split on spaces; the first is the command, which picks what is assigned.
		GameUtil.tokenize(line, " ", tokens);
		int cmd = GameUtil.parseBacktickInt((String) tokens
				.elementAt(0));
		String value = null;
		if (cmd != -1) {
			int slot = -1;
			switch (cmd) {
			case 13:
			case 28:
			case 104: {
				// A four-token line such as "`28 [ 20 ]" declares storage instead of assigning:
				// flags get (20 + 7) / 8 = 3 bytes, and strings start out empty.
				if (tokens.size() == 4) {
					String sizeText = (String) tokens
							.elementAt(2);
					switch (cmd) {
					case 13:
						variables = new int[Integer.parseInt(sizeText)];
						break;
					case 28:
						flags = new byte[(Integer
								.parseInt(sizeText) + 7) / 8];
						break;
					case 104:
						strings = new String[Integer
								.parseInt(sizeText)];
						for (int i = 0; i < strings.length; i++) {
							strings[i] = "";
						}
						break;
					}
					break;
				}
				int eq;
				// The target index is the text between the first '[' and its matching ']', so
				// "`13[`13[2]] = 5" keeps the nested brackets and evaluates them as one
				// expression.
				for (eq = 0; eq < line.length()
						&& line.charAt(eq) != '='; eq++) {
				}
				String lhs = line.substring(0, eq);
				value = line.substring(eq + 1, line
						.length());
				int depthCount = 0;
				int inside = 0;
				int start = 0;
				int end = 0;
				for (int k = 0; k < lhs.length(); k++) {
					switch (lhs.charAt(k)) {
					case '[':
						if (inside == 0) {
							start = k + 1;
							inside = 1;
						}
						depthCount++;
						break;
					case ']':
						depthCount--;
						break;
					}
					if (depthCount == 0 && inside == 1) {
						end = k;
						break;
					}
				}
				slot = evalExpr(lhs.substring(start,
						end));
				break;
			}
			case 30:
			case 87:
			case 112: {
				int eq;
				for (eq = 0; eq < line.length()
						&& line.charAt(eq) != '='; eq++) {
				}
				// Coins, money and GameUtil.globalValue take the evaluated right side directly,
				// and coins and money are clamped by addCoins and addMoney.
				int amount = evalExpr(line.substring(eq + 1,
						line.length()));
				switch (cmd) {
				case 30:
					addCoins(amount, true);
					return;
				case 87:
					addMoney(amount, true);
					return;
				case 112:
					GameUtil.globalValue = amount;
					break;
				}
				return;
			}
			}
			if (slot != -1) {
				if (cmd != 104) {
					int v = evalExpr(value);
					switch (cmd) {
					case 13:
						variables[slot] = v;
						return;
					case 28:
						// Any nonzero value stores flag bit 1.
						if (v != 0) {
							v = 1;
						}
						GameUtil.setBit(flags, slot, v);
						break;
					}
					return;
				}
				// String assignments keep the raw text after '=' without evaluating it.
				strings[slot] = value;
			}
		}
	}

	/**
	 * Per frame: billing has priority; then the dialog box animation, the menu overlay or
	 * effects, then the script queue, which runs only when nothing is busy and no delay is
	 * pending. pendingBilling toggles actor updates, and the current scene updates only when no
	 * transition or overlay is in progress.
	 */
	public final void update() {
		GlobalState p = payment;
		String[] result;
		if (p.active
				&& (result = p.billingDialog.update()) != null
				&& result[0] != null) {
			int code;
			// Billing result 2 is success and 3 is failure; only these end the payment. Either way
			// the pause is lifted, unless the game was already paused beforehand; on success the
			// item bit is set.
			if ((code = Integer.parseInt(result[0])) == 2
					|| code == 3) {
				RpgGame game = Midlet.canvas.rpgGame;
				RpgGame g2 = game;
				game.busyCount--;
				g2.pendingBilling--;
				p.active = false;
				if (!p.billingStarted) {
					Midlet.canvas.setFocused(false);
				}
				if (code == 2) {
					g2.lastResult = 1;
					p.purchaseCount++;
					GameUtil.setBit(p.itemIds,
							p.currentItem, 1);
					p.setResult(true);
				} else {
					g2.lastResult = 0;
				}
			}
			KeyState.clearKeys();
		}
		if (payment.active) {
			return;
		}
		{
			DialogBox box;
			if ((box = this.dialogBox).active) {
				// Opening animation: the box grows for 6 frames, until openFrame passes 5.
				if (box.opening) {
					box.innerY -= box.cellHeight;
					box.innerX -= box.cellWidth;
					box.innerHeight += box.cellHeight << 1;
					box.innerWidth += box.cellWidth << 1;
					box.openFrame++;
					if (box.itemList != null) {
						box.listFrameGrowth[1] += box.listFrameGrowth[0];
					}
					if (box.openFrame > 5) {
						box.opening = false;
					}
				} else {
					if (!box.finished) {
						if (box.hasHeader) {
							// A header dialog counts frames in revealedChars and dismisses itself
							// once the count passes duration.
							if (++box.revealedChars > box.duration) {
								box.dismissed = true;
							}
						} else {
							// Keys 16 or 32 turn the page: with the page ending at the end of the
							// text the box closes, otherwise the next page types from there.
							switch (KeyState.getKeys()) {
							case 16:
							case 32:
								box.finished = true;
								if (box.textLength >= box.text
										.length()) {
									box.dismissed = true;
									break;
								}
								box.shownChars = box.textLength;
								box.maxChars = box.textLength;
								box.textLength = box.text
										.length();
								break;
							}
							if (box.itemList != null) {
								box.itemList.handleInput();
							} else {
								KeyState.clearKeys();
							}
						}
						// On dismissal the selected list index becomes lastResult, the list is
						// freed, and both counters drop, which can let the queue run again.
						if (box.dismissed) {
							box.lineOffsets = null;
							if (box.itemList != null) {
								box.host.lastResult = box.itemList.selectedIndex;
								box.itemList.dispose();
								box.itemList = null;
								box.listFrameGrowth = null;
							}
							box.active = false;
							box.host.busyCount--;
							box.host.pendingBilling--;
						}
					} else if (!box.hasHeader
							&& KeyState.getKeys() == 16) {
						box.maxChars = box.text.length();
						KeyState.clearKeys();
					}
					// maxChars grows by one each frame, so text appears one character per update.
					if (box.finished) {
						box.maxChars++;
					}
					// Cycles 0 to 7 for the page arrow.
					box.arrowBob++;
					box.arrowBob %= 8;
				}
			}
		}
		// The menu overlay is stepped through update before effects run; while it is running,
		// effects are frozen.
		if (!menu.isExited()) {
			menu.update();
		} else {
			if (shaking) {
				shakeX = (byte) GameUtil.randomInt(4);
				shakeY = (byte) GameUtil.randomInt(4);
			}
			int i = 0;
			while (i < effects.size()) {
				Animation anim;
				// Only effects of the current sub-scene advance; a finished one is removed without
				// advancing i, because the removal shifts the next element into this index.
				if ((anim = (Animation) effects
						.elementAt(i)).layer == stateIndex) {
					anim.update();
					if (anim.finished) {
						anim.finish();
						anim.release();
						effects.removeElementAt(i);
						continue;
					}
				}
				i++;
			}
		}
		busy = busyCount > 0;
		if (delayTicks > 0) {
			delayTicks--;
		}
		// Scripts run only when nothing is waiting, no delay is left and the queue has entries.
		if (!busy && delayTicks == 0
				&& scriptQueue.items.size() > 0) {
			inputBlocked = false;
			processScripts();
		}
		// Actor updates are switched off when waits appear and back on when they are gone, once
		// per change rather than every frame.
		if (pendingBilling > 0 && !musicPaused) {
			musicPaused = true;
			Actor.globalUpdate = false;
		}
		if (pendingBilling == 0 && musicPaused) {
			musicPaused = false;
			Actor.globalUpdate = true;
		}
		// The current sub-scene is frozen while a transition or the menu overlay is running.
		if (stateIndex != -1
				&& currentState != null
				&& !transitioning
				&& menu != null
				&& menu.isExited()) {
			currentState.update();
		}
	}

	public final void paint(Graphics graphics) {
		GlobalState p = this.payment;
		// During a payment only the billing dialog is painted.
		if (p.active) {
			p.billingDialog.paint(graphics);
		}
		if (p.active) {
			return;
		}
		if (shaking) {
			graphics.translate(shakeX, shakeY);
		}
		if (currentState != null) {
			currentState.paint(graphics);
		}
		renderEffects(graphics, false);
		if (shaking) {
			// Translation is reset to 0 so the menu, dialog and front effects do not shake.
			graphics.translate(-graphics.getTranslateX(),
					-graphics.getTranslateY());
		}
		// The menu overlay is drawn only on the map sub-scene after showMenu was set, and while
		// menuEnabled is true.
		if (menuEnabled && stateIndex == 2
				&& owner.level.showMenu) {
			BattleScreen screen = this.menu;
			if (!screen.entered) {
				// While the menu is closed, frame 34 is drawn as a hint, but only in state 34,
				// with no pending waits and with the player moved by PlayerMover.
				if (screen.state == 34
						&& screen.game.pendingBilling == 0
						&& screen.game.owner.level.player.getOwner() instanceof PlayerMover) {
					screen.sprites
							.drawFrame(graphics, 34, 120, 160);
				}
			} else {
				int iconIndex;
				int blinking;
				short[] cursorPos;
				switch (screen.state) {
				case 33: {
					GameUtil.drawFramePanels(graphics, screen.sprites,
							33, 8);
					short[] rect = GameUtil.getBoxRect(
							screen.sprites, 33, 0 + screen.cursor);
					// animFrame >> 1 bobs the cursor one pixel for every two animation frames.
					graphics.drawImage(screen.cursorImage, rect[0] + rect[2]
							- 5 + (screen.animFrame >> 1), rect[1]
							+ rect[3] - 5 + (screen.animFrame >> 1), Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 35:
				case 36:
					screen.paintShop(graphics);
					break;
				case 37:
				case 38: {
					GameUtil.drawFramePanels(graphics, screen.sprites,
							37, 5);
					short[] rect = GameUtil.getBoxRect(
							screen.sprites, 37, 0 + screen.menuIndex);
					GameUtil.drawFramePanels(graphics, screen.sprites, 39,
							0, false, rect[0], rect[1]);
					short[] offset = GameUtil
							.getPointPos(
									screen.sprites, 39, 0,
									false);
					graphics.drawImage(screen.cursorImage, rect[0] + offset[0]
							+ (screen.animFrame >> 1), rect[1]
							+ offset[1] + (screen.animFrame >> 1), Graphics.TOP | Graphics.LEFT);
					for (int i = 0; i < 3; i++) {
						short[] slotRect = GameUtil
								.getBoxRect(
										screen.sprites, 37, i);
						// Each save name is centered in its box: width 100 and text width 40 give
						// an offset of 30, and the vertical offset is (height - 18) / 2.
						GameUtil.drawText(
								graphics,
								screen.saveNames[i],
								slotRect[0]
										+ (slotRect[2] - GameUtil
												.measureTextWidth(screen.saveNames[i]) >> 1),
								slotRect[1] + (slotRect[3] - 18 >> 1));
					}
					break;
				}
				case 40: {
					GameUtil.drawFramePanels(graphics, screen.sprites,
							40, 5);
					short[] rect = GameUtil.getBoxRect(
							screen.sprites, 40, 0);
					// The volume picks the frame, so volume 70 draws frame 7.
					screen.hintSprite.drawFrame(graphics,
							Midlet.canvas.music.volume / 10,
							rect[0], rect[1]);
					break;
				}
				case 41:
				case 42:
					GameUtil.drawFramePanels(graphics,
							screen.sprites, screen.state, 4);
					screen.dialog.paint(graphics);
					break;
				default: {
					GameUtil.drawFramePanels(graphics,
							screen.sprites, 0, 9);
					short[] moneyPos = GameUtil.getBoxRect(
							screen.sprites, 0, 5);
					GameUtil.drawDigits(graphics,
							GameUtil.arrowSprite, Integer
									.toString(screen.game.money),
							moneyPos[0], moneyPos[1], true);
					short[] coinsPos = GameUtil.getBoxRect(
							screen.sprites, 0, 6);
					GameUtil.drawDigits(graphics,
							GameUtil.arrowSprite, Integer
									.toString(screen.game.coins),
							coinsPos[0], coinsPos[1], true);
					// iconIndex chooses the tab box where the cursor icon goes, and blinking
					// states animate it with frames 47 onward instead of the still frame 46.
					iconIndex = -1;
					blinking = 0;
					switch (screen.state) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						screen.paintEquipment(graphics);
						iconIndex = 0;
						blinking = screen.state == 1 ? 1 : 0;
						break;
					case 7: {
						if (screen.subStates[screen.subIndex] == 1) {
							screen.paintEquipment(graphics);
						} else {
							screen.paintItems(graphics);
						}
						GameUtil.drawFramePanels(graphics, screen.sprites,
								7, 11);
						short[] rect = GameUtil
								.getBoxRect(
										screen.sprites, 7, 0);
						screen.font
								.drawTile(
										graphics,
										rect[0]
												+ (rect[2] - screen.font.tileWidth >> 1),
										rect[1],
										screen.heroes[0].getNameTile());
						int deltaIndex = 0;
						for (int slot = 1; slot <= 8; slot++) {
							short[] slotRect = GameUtil
									.getBoxRect(
											screen.sprites, 7, slot);
							String text = Integer
									.toString(screen.statDeltas[deltaIndex]);
							// Non-negative deltas get a plus sign: 3 draws "+3" and -2 draws "-2".
							if (screen.statDeltas[deltaIndex++] >= 0) {
								text = new StringBuffer().append("+")
										.append(text).toString();
							}
							GameUtil.drawDigits(graphics, GameUtil.cursorSprite, text,
									slotRect[0] + slotRect[2],
									slotRect[1], false);
						}
						iconIndex = screen.subStates[screen.subIndex] == 1 ? 0
								: 1;
						blinking = 0;
						break;
					}
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
						screen.paintItems(graphics);
						iconIndex = 1;
						blinking = screen.state == 8 ? 1 : 0;
						break;
					case 22:
					case 23:
						screen.paintSkills(graphics);
						iconIndex = 2;
						blinking = screen.state == 22 ? 1 : 0;
						break;
					case 24:
						screen.paintSkillPage(graphics);
						iconIndex = screen.subStates[screen.subIndex] == 22 ? 2
								: 3;
						blinking = 0;
						break;
					case 25:
					case 26:
						screen.paintMemberPage(graphics);
						iconIndex = 3;
						blinking = screen.state == 25 ? 1 : 0;
						break;
					case 29:
					case 30:
					case 31:
					case 32:
						screen.paintTasks(graphics);
						iconIndex = 4;
						blinking = screen.state == 29 ? 1 : 0;
						break;
					}
					cursorPos = GameUtil.getBoxRect(
							screen.sprites, 0, iconIndex);
					if (blinking != 0) {
						screen.sprites
								.drawFrame(
										graphics,
										47 + (screen.animFrame >> 1),
										cursorPos[0],
										cursorPos[1]);
						break;
					}
					screen.sprites.drawFrame(graphics,
							46, cursorPos[0],
							cursorPos[1]);
					break;
				}
				}
			}
		}
		dialogBox.paint(graphics);
		renderEffects(graphics, true);
	}

	private void renderEffects(Graphics graphics,
			boolean front) {
		int size = effects.size();
		for (int i = 0; i < size; i++) {
			Animation anim;
			if ((anim = (Animation) effects
					.elementAt(i)).visible == front
					&& anim.layer == stateIndex) {
				anim.paint(graphics);
			}
		}
	}

	private Actor getActor(int id) {
		return owner.level.findActor(id);
	}

	private void resolveArgs(Vector vector) {
		// Tokens are scanned from the right. An indexed value such as "`13 [ 4 ]" loses its
		// bracket tokens and has its command token replaced by the value, so with variables[4] = 7
		// the tokens "`13 [ 4 ] + 1" become "7 + 1".
		int i = vector.size() - 1;
		loop:
		while (i >= 0) {
			String token;
			if ((token = (String) vector
					.elementAt(i)).equals("[")) {
				// After each replacement the scan restarts at the end, so for "`13 [ `13 [ 2 ] ]"
				// the inner index is resolved first and the outer one then sees a plain number.
				switch (GameUtil
						.parseBacktickInt((String) vector
								.elementAt(i - 1))) {
				case 10:
				case 13:
				case 14:
				case 28:
				case 29:
				case 67:
				case 71:
				case 79:
				case 112: {
					// The argument has to be a literal number when it is read; tokens that remain
					// unresolved there throw NumberFormatException.
					int arg = Integer.parseInt((String) vector
							.elementAt(i + 1));
					for (int k = 0; k < 3; k++) {
						vector.removeElementAt(i);
					}
					int result = 0;
					int ok = 1;
					switch (GameUtil
							.parseBacktickInt((String) vector
									.elementAt(i - 1))) {
					case 10:
						result = owner.level.findActor(arg).flipped ? 1
								: 0;
						break;
					case 13:
						result = variables[arg];
						break;
					case 14: {
						GameEvent ev = GameData.findEvent(arg);
						// Event lookups yield bit 0 of the event's flags as 1 or 0.
						result = ((ev.flags & 1) != 0 ? 1
								: 0) != 0 ? 1 : 0;
						break;
					}
					case 28:
						result = GameUtil
								.getBit(flags, (short) arg) ? 1
								: 0;
						break;
					case 29:
						result = GameData.getItem(arg).total;
						break;
					case 67:
						result = GameUtil
								.getBit(
										payment.itemIds,
										arg) ? 1 : 0;
						break;
					case 71: {
						int k = 0;
						// Indexed 71 yields stat 0 of the first party unit with that key, or 0
						// when none matches.
						while (k < party.size()) {
							BattleUnit unit;
							if ((unit = (BattleUnit) party
									.elementAt(k)).unitKey == arg) {
								result = unit.stats[0];
								break;
							}
							k++;
						}
						break;
					}
					case 79:
						result = GameData.findTask(arg).kind;
						break;
					case 112:
						result = GameUtil.globalValue;
						break;
					default:
						ok = 0;
						break;
					}
					if (ok != 0) {
						vector.setElementAt(Integer
								.toString(result), i - 1);
					}
					i = vector.size() - 1;
					continue loop;
				}
				case 16: {
					// Actor queries read the actor id at i + 1 and the property at i + 4, then
					// remove six tokens from the '[' on; property 3 sums the step durations of the
					// current sprite sequence.
					int actorId = Integer
							.parseInt((String) vector
									.elementAt(i + 1));
					int prop = Integer
							.parseInt((String) vector
									.elementAt(i + 4));
					for (int k = 5; k >= 0; k--) {
						vector.removeElementAt(i);
					}
					int result = 0;
					Actor actor = getActor(actorId);
					int ok = 1;
					switch (prop) {
					case 0:
						result = actor.x;
						break;
					case 1:
						result = actor.y;
						break;
					case 2:
						result = getActor(actorId).frame;
						break;
					case 3: {
						short count = actor.sprite.spriteData
								.getSequenceSize(actor.sprite.sequenceIndex);
						int k = 0;
						while (k < count) {
							result += actor.sprite.spriteData
									.getStepDuration(
											actor.sprite.sequenceIndex,
											k);
							k++;
						}
						break;
					}
					default:
						ok = 0;
						break;
					}
					if (ok != 0) {
						vector.setElementAt(Integer
								.toString(result), i - 1);
					}
					i = vector.size() - 1;
					continue loop;
				}
				default:
					i--;
					continue loop;
				}
			}
			int result = 0;
			int ok = 1;
			// Plain tokens are replaced with live values: 15 is a non-negative random number, 17 a
			// signed one, and 71 the highest stat 0 in the party; 65, 66 and 97 yield fixed
			// numbers.
			switch (GameUtil.parseBacktickInt(token)) {
			case 15:
			case 17:
				result = GameUtil.random.nextInt();
				if (GameUtil
						.parseBacktickInt(token) == 15) {
					result = Math.abs(result);
				}
				break;
			case 30:
				result = coins;
				break;
			case 44:
				result = lastResult;
				break;
			case 65:
				result = 240;
				break;
			case 66:
				result = 320;
				break;
			case 71: {
				result = 0;
				int k = 0;
				while (k < party.size()) {
					int level;
					if ((level = ((BattleUnit) party
							.elementAt(k)).stats[0]) > result) {
						result = level;
					}
					k++;
				}
				break;
			}
			case 78:
				result = owner.level.sceneId;
				break;
			case 87:
				result = money;
				break;
			case 97:
				result = 18;
				break;
			default:
				ok = 0;
				break;
			}
			// Tokens with no known meaning are left as they are for
			// GameUtil.evaluateParenthesized.
			if (ok != 0) {
				vector.setElementAt(Integer.toString(result), i);
			}
			i--;
		}
	}

	private void loadScene(int sceneId, int x, int y, int dir) {
		owner.setActive(true);
		// Effects and script-loaded resources are dropped on every load, even when the scene is
		// the same.
		for (int i = 0; i < effects.size(); i++) {
			((Animation) effects.elementAt(i)).release();
		}
		menuEnabled = true;
		effects.removeAllElements();
		toggleSpriteSet(null, false);
		toggleResource(null, false);
		shaking = false;
		owner.hud.victoryEvent = 0;
		Level level = owner.level;
		// When the scene id is unchanged, map events and triggers are kept, and their records in
		// the file are skipped below instead of being read again.
		boolean sceneChanged = sceneId != level.sceneId;
		level.sceneId = sceneId;
		level.showMenu = false;
		level.player.visible = true;
		level.player.setOwner(GameData.getLayout("manual"));
		level.fillColor = -1;
		level.reset();
		GameData.clearInactiveEvents();
		if (sceneChanged) {
			level.mapEvents.removeAllElements();
			level.triggers.removeAllElements();
		}
		// The scene file is read in a fixed order: sprite id, map id, encounter table, save mode,
		// scene script, actors, triggers and map events. Reads and skips have to follow that
		// layout.
		GameUtil.openResource("/scene/" + level.sceneId + ".sce");
		short spriteId = GameUtil.readShort();
		short mapId = GameUtil.readShort();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("/mapdata/")
				.append(mapId).append(".map");
		String mapPath = buffer.toString();
		buffer.delete(0, buffer.length());
		// on the same map, actors with id -1 are kept
		boolean keepActors = level.map.mapPath != null
				&& mapPath.endsWith(level.map.mapPath);
		int ai = 0;
		// Actors of type 0 are always kept; others are disposed and removed, and the index only
		// advances past kept actors.
		while (ai < level.actors.size()) {
			Actor actor;
			if ((actor = (Actor) level.actors
					.elementAt(ai)).type == 0) {
				ai++;
				continue;
			}
			if (keepActors && actor.id == -1) {
				ai++;
				continue;
			}
			actor.dispose();
			level.actors.removeElementAt(ai);
		}
		System.gc();
		level.game.maxProgress = 10;
		if (sceneChanged) {
			String bundle;
			if ((bundle = GameUtil.readUtf8String()) != null) {
				String[][] rows = GameUtil.parseTable(
						bundle, '/', ',');
				level.encounterTable = new short[rows.length][];
				for (int r = 0; r < rows.length; r++) {
					level.encounterTable[r] = new short[rows[r].length];
					for (int c = 0; c < rows[r].length; c++) {
						level.encounterTable[r][c] = (short) Integer
								.parseInt(rows[r][c]);
					}
				}
			} else {
				level.encounterTable = null;
			}
		} else {
			// On the same scene the encounter block is skipped, keeping the current table.
			GameUtil.skipBlock();
		}
		level.saveMode = GameUtil.readByteDecoded();
		String[][] sceneScript = GameUtil.readStringTable();
		level.game.maxProgress = 20;
		byte actorCount = GameUtil.readByteDecoded();
		for (int r = 0; r < actorCount; r++) {
			byte actorId = GameUtil.readByteDecoded();
			short ax = GameUtil.readShort();
			short ay = GameUtil.readShort();
			String[][] actorParams = GameUtil.readStringTable();
			byte actorType = GameUtil.readByteDecoded();
			// The string read here and the byte at the end of each actor record are not used.
			GameUtil.readUtf8String();
			byte actorFrame = GameUtil.readByteDecoded();
			byte actorState = GameUtil.readByteDecoded();
			String actorSprite = GameUtil.readUtf8String();
			String[][] queueRows = GameUtil.readStringTable();
			ObjectQueue queue = null;
			if (queueRows != null) {
				queue = new ObjectQueue();
				for (int q = 0; q < queueRows.length; q++) {
					queue.add(queueRows[q]);
				}
			}
			String behaviorName = GameUtil.readUtf8String();
			byte actorSizeIndex = GameUtil.readByteDecoded();
			byte actorParam = GameUtil.readByteDecoded();
			GameUtil.readByteDecoded();
			// Actor type 2 always uses the chase behavior with param 1, whatever the file says.
			if (actorType == 2) {
				behaviorName = "chase";
				actorParam = 1;
			}
			Actor actor;
			(actor = new Actor(actorId, actorType,
					actorState, actorSizeIndex, actorSprite,
					GameData.getLayout(behaviorName), queue,
					actorParam, actorParams)).setPosition(ax,
					ay, actorFrame);
			level.actors.addElement(actor);
		}
		level.game.maxProgress = 50;
		byte triggerCount = GameUtil.readByteDecoded();
		for (int r = 0; r < triggerCount; r++) {
			if (sceneChanged) {
				Trigger trigger;
				(trigger = new Trigger()).active = true;
				trigger.id = GameUtil.readByteDecoded();
				trigger.kind = GameUtil.readByteDecoded();
				trigger.x = GameUtil.readShort();
				trigger.y = GameUtil.readShort();
				trigger.width = GameUtil.readShort();
				trigger.height = GameUtil.readShort();
				trigger.scripts = GameUtil.readStringTable();
				level.triggers.addElement(trigger);
			} else {
				// 10 bytes cover a trigger's id and kind bytes plus four shorts, and skipBlock
				// covers its script table; both have to match the read branch.
				GameUtil.skipBytes(10);
				GameUtil.skipBlock();
			}
		}
		level.game.maxProgress = 60;
		byte mapEventCount = GameUtil.readByteDecoded();
		for (int r = 0; r < mapEventCount; r++) {
			if (sceneChanged) {
				byte eventId = GameUtil.readByteDecoded();
				byte eventKind = GameUtil.readByteDecoded();
				byte eventFlags = GameUtil.readByteDecoded();
				String eventName = GameUtil.readUtf8String();
				level.mapEvents
						.addElement(new GameEvent(eventId, eventFlags,
								eventKind, (byte) 0, eventName));
			} else {
				// 3 bytes cover a map event's id, kind and flags, and skipBlock covers its name.
				GameUtil.skipBytes(3);
				GameUtil.skipBlock();
			}
		}
		GameUtil.closeResource();
		buffer.append("mappic/").append(spriteId);
		String imagePath = buffer.toString();
		level.game.maxProgress = 70;
		TileMap map = level.map;
		map.cameraX = 0;
		map.cameraY = 0;
		map.centeredY = false;
		map.centeredX = false;
		// The tileset is replaced only when the image path changes; with 16-pixel tiles, a
		// 256-pixel-wide image gives 16 columns.
		if (map.tilesetName == null
				|| !imagePath.endsWith(map.tilesetName)) {
			if (map.tilesetName != null) {
				GameData.releaseImage(map.tilesetName);
			}
			map.tilesetName = imagePath;
			map.tileset = GameData.loadImage(map.tilesetName);
			map.tilesetCols = (short) (map.tileset.getWidth() / 16);
		}
		map.loadMap(mapPath);
		level.followTarget = level.player;
		level.player.setPosition(x, y, (byte) dir);
		level.applyQuestMarkers();
		level.game.maxProgress = 80;
		level.map.centerCamera(x, y);
		level.map.drawView();
		// The scene's own script goes ahead of anything still queued.
		level.game.rpgGame.queueScript(sceneScript, true);
		level.game.maxProgress = 100;
		// The method returns only after the owner reports loading finished, so callers see a fully
		// built scene.
		while (!owner.loadingFinished) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		}
		owner.setActive(false);
	}

	private int evalExpr(String expr) {
		// An expression is split on spaces, live values are substituted by resolveArgs, and
		// GameUtil.evaluateParenthesized computes the result.
		Vector tokens = new Vector();
		GameUtil.tokenize(expr, " ", tokens);
		resolveArgs(tokens);
		return GameUtil.evaluateParenthesized(tokens);
	}

	/**
	 * Adds one level, up to 99, and stat gains from the growthTable row whose first column matches
	 * the current stat 2; if none matches, row -1 throws. HP and MP are refilled, and level-gated
	 * rewards for this unit are granted.
	 */
	public final boolean levelUp(BattleUnit unit, int amount) {
		// At level 99 nothing changes and false is returned.
		if (unit.stats[0] + 1 > 99) {
			return false;
		}
		unit.modifyStat(0, 1, false);
		// Stat 14 drops by amount; command 71 passes 0.
		unit.modifyStat(14, -amount, true);
		int row = -1;
		for (int i = 0; i < GameUtil.growthTable.length; i++) {
			if (GameUtil.growthTable[i][0] == unit
					.getStat(2)) {
				row = i;
				break;
			}
		}
		unit.modifyStat(2, GameUtil.growthTable[row][1],
				false);
		unit.modifyStat(4, GameUtil.growthTable[row][2],
				false);
		unit.modifyStat(1, unit.stats[2], true);
		unit.modifyStat(3, unit.stats[4], true);
		unit.modifyStat(7, GameUtil.growthTable[row][3],
				false);
		unit.modifyStat(8, GameUtil.growthTable[row][4],
				false);
		unit.modifyStat(9, GameUtil.growthTable[row][5],
				false);
		unit.modifyStat(10, GameUtil.growthTable[row][6],
				false);
		unit.modifyStat(12, GameUtil.growthTable[row][7],
				false);
		unit.defeated = false;
		// Each pending entry grants item entry[0] once the unit reaches level entry[2] and its key
		// equals entry[3]: type 2 items are equipped, others are added to the inventory, and a
		// header dialog names the item. entry[1] is not read.
		for (int i = 0; i < GameUtil.pendingMessages.size(); i++) {
			int[] entry;
			if ((entry = (int[]) GameUtil.pendingMessages
					.elementAt(i)) != null
					&& unit.stats[0] == entry[2]
					&& unit.unitKey == entry[3]) {
				Item item;
				switch ((item = GameData
						.getItem(entry[0])).type) {
				case 2:
					equipItem(unit.unitKey, entry[0]);
					showDialog(
							-1,
							new StringBuffer()
									.append(GameUtil.descriptionTable[4])
									.append(item.name).toString(),
							null, true, 0);
					break;
				default: {
					GameData.changeItemCount(entry[0], 1);
					showDialog(
							-1,
							new StringBuffer()
									.append(GameUtil.descriptionTable[2])
									.append(item.name).toString(),
							null, true, 0);
					break;
				}
				}
			}
		}
		return true;
	}

	private void equipItem(int unitKey, int itemId) {
		// The first party unit with the key is equipped, otherwise the first reserve unit; with no
		// match nothing happens.
		Item item = GameData.getItem(itemId);
		for (int i = 0; i < party.size(); i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) party
					.elementAt(i)).unitKey == unitKey) {
				unit.equipSkill(item, true, true);
				return;
			}
		}
		for (int i = 0; i < reserve.size(); i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) reserve
					.elementAt(i)).unitKey == unitKey) {
				unit.equipSkill(item, true, true);
				return;
			}
		}
	}

	/**
	 * The arguments are canCast, the battle map id, restoring, then enemy unit ids; the party is
	 * added first.
	 */
	private void startBattle(String[] tokens) {
		owner.hud.canCast = Integer
				.parseInt(tokens[1]) == 1;
		owner.hud.mapId = (short) Integer.parseInt(tokens[2]);
		owner.hud.restoring = Integer
				.parseInt(tokens[3]) == 1;
		for (int i = 0; i < party.size(); i++) {
			BattleUnit unit = (BattleUnit) party
					.elementAt(i);
			owner.hud.addUnit(unit);
		}
		int count = tokens.length - 4;
		for (int i = 0; i < count; i++) {
			owner.hud.addUnit(new BattleUnit(Integer
					.parseInt(tokens[i + 4]), true));
		}
		// Units are added to the hud before changeState runs the hud's init.
		changeState(1);
	}

	public static String[] listSaves() {
		// Every slot starts with the empty-slot text; a used record, with leading byte nonzero,
		// shows its saved timestamp between the "\\f" and "\\g" markers, and record id i + 1 fills
		// entry i.
		String[] result = new String[3];
		for (int i = 0; i < 3; i++) {
			result[i] = GameUtil.descriptionTable[29];
		}
		try {
			RecordStore store;
			int numRecords = (store = RecordStore
					.openRecordStore("rpg_v1_record", false))
					.getNumRecords();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < numRecords; i++) {
				byte[] record = store.getRecord(i + 1);
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(
						record);
				DataInputStream in;
				if ((in = new DataInputStream(bytesIn)).readByte() != 0) {
					result[i] = buffer.append("\\f")
							.append(in.readUTF()).append("\\g")
							.toString();
					buffer.delete(0, buffer.length());
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return result;
	}
}
