/*
 * Runs the title/home menu as a small state machine in screenState: sound prompt (0), intro
 * animation (6), main menu (1), volume (2), two text panels (3, 4), save slot picker (5) and news
 * (7). init loads the shared sprite, dialogs and save labels and picks the first state. Each tick
 * update reads KeyState for the current state and moves between states through setScreen, which
 * prepares state-specific data. paint draws the matching layout from the sprite's frame boxes, and
 * dispose releases everything init and the news state loaded. The music volume is kept in the
 * "syscfg" record store.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class HomeScreen extends Scene {

	public GameCanvas host;

	/**
	 * Starts at 0, which is why the first init's setScreen(0) returns without work while the
	 * prompt is already active.
	 */
	private byte screenState;

	private Image background;

	/**
	 * Highlighted main-menu entry, 0 to 6 with wrap-around. init starts it at 1 when any save
	 * label lacks the suffix from descriptionTable[29].
	 */
	private int selectedIndex = 0;

	private AnimatedSprite menu;

	/**
	 * -1 makes the intro's first frame count as a change in update.
	 */
	private short lastIntroFrame;

	/**
	 * Gates both queuing the start script and loading a slot. It is cleared after the first start
	 * or the first successful load, so each can happen at most once per init.
	 */
	private boolean firstRun;

	private Dialog primaryChoice;

	private Dialog secondaryChoice;

	/**
	 * Snapshot of music volume and mute taken on entering the volume screen, restored when key 64
	 * backs out; a muted snapshot stores volume 0.
	 */
	private byte savedVolume;

	private boolean savedMuted;

	private AnimatedSprite volumeSprite;

	private Dialog newsPanel;

	/**
	 * One randomly chosen news triple: panel text, request URL and image name.
	 */
	private String[] newsItems;

	private Image newsImage;

	private byte optionIndex;

	private String[] optionLabels;

	private Image decorImage;

	/**
	 * Cycles 0 to 5 while the slot picker is idle, and shifts the marker image by blinkTick/2
	 * pixels.
	 */
	private byte blinkTick;

	/**
	 * When true, the slot picker shows the descriptionTable[34] prompt and keys answer it instead
	 * of moving the cursor.
	 */
	private boolean confirming;

	private AnimatedSprite mainMenu;

	private Animation backdropAnimation;

	/**
	 * Only the first init loads settings and shows the sound prompt; later ones go straight to the
	 * intro.
	 */
	private boolean initial = true;

	/**
	 * Renders the home screen, choosing the draw routine based on the active
	 * sub‑state (main menu, volume, news, etc.).
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// The whole screen is cleared to black before each state draws.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int textIndex;
		short[] bounds;
		switch (screenState) {
		default:
			return;

		case 6: // Intro / splash
			paintBackdrop(g);
			menu.drawAt(g, 120, 160);
			return;

		case 0: // Sound on/off prompt
			GameUtil.drawFramePanels(g, menu, 0, 3);
			g.setColor(GameUtil.textColor);
			bounds = GameUtil.getBoxRect(menu, 0, 0);
			String text = GameUtil.descriptionTable[33];
			// Centres the text horizontally in the box: a 200-wide box with 120-wide text starts
			// 40 pixels in.
			GameUtil.drawText(g, text, bounds[0]
					+ (bounds[2] - GameUtil.measureTextWidth(text) >> 1),
					bounds[1] + 0);
			return;

		case 1: // Main menu
			paintBackdrop(g);
			GameUtil.drawFramePanels(g, menu, 10, 1);
			GameUtil.drawFramePanels(g, menu, 11 + selectedIndex, 1);
			mainMenu.draw(g);
			return;

		case 2: // Volume setting
			paintBackdrop(g);
			GameUtil.drawFramePanels(g, menu, 4, 5);
			bounds = GameUtil.getBoxRect(menu, 4, 0);
			volumeSprite.drawFrame(g, Midlet.canvas.music.volume / 10, bounds[0], bounds[1]);
			return;

		case 3: // Info dialog #1
			paintBackdrop(g);
			GameUtil.drawFramePanels(g, menu, 5, 3);
			primaryChoice.paint(g);
			return;

		case 4: // Info dialog #2
			paintBackdrop(g);
			GameUtil.drawFramePanels(g, menu, 6, 3);
			secondaryChoice.paint(g);
			return;

		case 5: // Save/Load slot selector
			paintBackdrop(g);
			GameUtil.drawFramePanels(g, menu, 1, 5);
			bounds = GameUtil.getBoxRect(menu, 1, 0 + optionIndex);
			GameUtil.drawFramePanels(g, menu, 2, 0, false, bounds[0], bounds[1]);
			short[] off = GameUtil.getPointPos(menu, 2, 0, false);
			// blinkTick 0..5 gives an offset of 0,0,1,1,2,2 pixels on both axes.
			g.drawImage(decorImage, bounds[0] + off[0] + (blinkTick * 1 >> 1),
					bounds[1] + off[1] + (blinkTick * 1 >> 1), Graphics.TOP | Graphics.LEFT);
			textIndex = 0;
			for (int row = 0; row < 3; row++) {
				bounds = GameUtil.getBoxRect(menu, 1, row);
				GameUtil.drawText(g, optionLabels[textIndex], bounds[0]
						+ (bounds[2] - GameUtil.measureTextWidth(optionLabels[textIndex]) >> 1),
						bounds[1] + (bounds[3] - 18 >> 1));
				textIndex++;
			}
			if (confirming) {
				GameUtil.drawFramePanels(g, menu, 3, 3);
				bounds = GameUtil.getBoxRect(menu, 3, 0);
				textIndex = 34;
				String msg = GameUtil.descriptionTable[textIndex];
				GameUtil.drawText(g, msg, bounds[0]
						+ (bounds[2] - GameUtil.measureTextWidth(msg) >> 1),
						bounds[1] + 0);
			}
			return;

		case 7:
			GameUtil.drawFramePanels(g, menu, 7, 5);
			GameUtil.drawFramePanels(g, menu, 8, 0);
			bounds = GameUtil.getBoxRect(menu, 7, 0);
			// The news image is clipped to its box and centred in it; a failed image load leaves
			// only the panel.
			g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
			if (newsImage != null) {
				g.drawImage(newsImage, bounds[0] + (bounds[2] >> 1),
						bounds[1] + (bounds[3] >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
			newsPanel.paint(g);
			return;
		}
	}

	/** Draws the shared background and its animation. */
	private void paintBackdrop(Graphics g) {
		g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		backdropAnimation.paint(g);
	}

	/**
	 * Loads the title assets and secondary resources (help text, dialogs).
	 */
	public final void init() {
		lastIntroFrame = -1;
		firstRun = true;
		menu = new AnimatedSprite();
		menu.setSprite("902");
		mainMenu = new AnimatedSprite();
		mainMenu.setSprite(Integer.toString(menu.getPointId(10, 0)));
		// Child sprites and the backdrop are placed at frame points measured from screen centre
		// (120, 160).
		mainMenu.drawX = (short) (120 + menu.getPointX(10, 0));
		mainMenu.drawY = (short) (160 + menu.getPointY(10, 0));
		mainMenu.setSequence(2);
		backdropAnimation = new Animation((byte) -1, 0, menu.getPointId(10, 1), false, false,
				0, 0);
		int x = 120 + menu.getPointX(10, 1);
		int y = 160 + menu.getPointY(10, 1);
		backdropAnimation.x = (short) x;
		backdropAnimation.y = (short) y;
		background = GameData.loadImage("0");
		// help.bin is read with this decoding switched off and switched back on afterwards; the
		// about text comes first, then the help text.
		GameUtil.setXorDecoding(false);
		GameUtil.openResource("/bin/help.bin");
		String aboutText = GameUtil.readUtf8String();
		String helpText = GameUtil.readUtf8String();
		GameUtil.closeResource();
		GameUtil.setXorDecoding(true);
		primaryChoice = new Dialog(GameUtil.getBoxRect(menu, 5, 0),
				GameUtil.getBoxRect(menu, 5, 1));
		secondaryChoice = new Dialog(GameUtil.getBoxRect(menu, 6, 0),
				GameUtil.getBoxRect(menu, 6, 1));
		primaryChoice.setText(aboutText);
		secondaryChoice.setText(helpText);
		volumeSprite = new AnimatedSprite();
		volumeSprite.setSprite("13");
		optionLabels = RpgGame.listSaves();
		for (int i = 0; i < optionLabels.length; i++) {
			// Any slot label without the descriptionTable[29] suffix moves the initial menu
			// highlight to entry 1.
			if (!optionLabels[i].endsWith(GameUtil.descriptionTable[29])) {
				selectedIndex = 1;
				break;
			}
		}
		decorImage = GameData.loadImage("system/9");
		if (initial) {
			persistSettings(false);
			setScreen(0);
			initial = false;
		} else {
			setScreen(6);
		}
	}

	/** Releases all assets associated with the home screen. */
	public final void dispose() {
		menu.unload();
		menu = null;
		mainMenu.unload();
		mainMenu = null;
		backdropAnimation.release();
		backdropAnimation = null;
		GameData.releaseImage("0");
		background = null;
		primaryChoice.dispose();
		primaryChoice = null;
		secondaryChoice.dispose();
		secondaryChoice = null;
		volumeSprite.unload();
		volumeSprite = null;
		optionLabels = null;
		GameData.releaseImage("system/9");
		decorImage = null;
		// News resources exist only if state 7 loaded them, hence the null checks.
		if (newsImage != null) {
			GameData.releaseImage(newsItems[2]);
			newsImage = null;
		}
		if (newsPanel != null) {
			newsPanel.dispose();
			newsPanel = null;
		}
		newsItems = null;
	}

	/**
	 * Transitions to a new menu sub‑state, performing any necessary loads or
	 * asset preparation.
	 */
	private void setScreen(int screen) {
		// Re-entering the current state is a no-op, so per-state preparation runs once per
		// transition.
		if (screenState == screen) {
			return;
		}
		screenState = (byte) screen;
		switch (screenState) {
		case 0:
			break;

		case 6: // Play intro animation
			menu.setSequence(0);
			menu.resetLoop(1);
			break;

		case 1: // Main menu
			break;

		case 2: // Volume setting
			savedMuted = host.music.muted;
			savedVolume = (byte) (savedMuted ? 0 : host.music.volume);
			break;

		case 3: // Info panel
			break;

		case 4: // Info panel
			break;

		case 5: // Save/Load slots
			break;

		case 7: // News panel
			// "/news" holds a count byte and then count triples of strings. If it cannot be
			// opened, the game session is torn down, the midlet is reset and the state is forced
			// to 1 without preparation.
			if (GameUtil.openResource("/news")) {
				newsPanel = new Dialog(GameUtil.getBoxRect(menu, 7, 1),
						GameUtil.getBoxRect(menu, 7, 2));
				newsItems = new String[3];
				GameUtil.setXorDecoding(false);
				int count = GameUtil.readByteDecoded();
				String[] buffer = new String[3 * count];
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = GameUtil.readUtf8String();
				}
				// Picks the start of one triple: if randomInt returns 2, entries 6, 7 and 8 are
				// used.
				int offset = 3 * GameUtil.randomInt(count);
				for (int i = 0; i < 3; i++) {
					newsItems[i] = buffer[offset + i];
				}
				GameUtil.closeResource();
				// Removes the last four characters when the name contains ".png", so the extension
				// is added back exactly once below.
				if (newsItems[2].indexOf(".png") != -1) {
					newsItems[2] = newsItems[2].substring(0,
							newsItems[2].length() - 4);
				}
				try {
					newsImage = Image.createImage("/" + newsItems[2] + ".png");
				} catch (Exception e) {
				}
				newsPanel.setText(newsItems[0]);
			} else {
				host.rpgGame.dispose();
				GlobalState.savedState = null;
				Midlet.reset();
				screenState = 1;
			}
			break;
		}
	}

	/**
	 * Per‑tick update for the current sub‑state: handles navigation input,
	 * volume options, save/load choices, and title transitions.
	 */
	public final void update() {
		// The backdrop keeps animating even while the game's dialog box is open; all input
		// handling waits for it to close.
		backdropAnimation.update();
		if (!host.rpgGame.dialogBox.isClosed()) {
			return;
		}
		int action;
		switch (screenState) {
		case 6: // Intro animation
			menu.advance();
			if (menu.finished) {
				setScreen(1);
				return;
			}
			// The shake flag is only re-evaluated when the intro frame changes, and is set when
			// the frame's first point id equals 1.
			if (lastIntroFrame != menu.frameIndex) {
				lastIntroFrame = menu.frameIndex;
				if (menu.getPointCount() > 0) {
					host.rpgGame.shaking = (menu.getPointId(
							menu.getCurrentFrame(), 0) == 1);
					return;
				}
			}
			break;

		case 0: // Sound on/off prompt input
			// Action 2 means no answer yet: key 32 unmutes, key 64 mutes and zeroes the volume,
			// and other keys are ignored.
			action = 2;
			switch (KeyState.getKeys()) {
			case 32:
				action = 0;
				break;

			case 64:
				action = 1;
				break;
			}
			if (action != 2) {
				host.music.setMuted(action != 0);
				if (host.music.muted) {
					host.music.setVolume(0);
				}
				setScreen(6);
				KeyState.clearKeys();
			}
			return;

		case 1: // Main menu navigation
			mainMenu.advance();
			switch (KeyState.getKeys()) {
			case 1:
				selectedIndex--;
				if (selectedIndex < 0) {
					// Key 1 wraps from 0 to 6 and key 2 wraps 6 back to 0 through the modulo, over
					// 7 entries.
					selectedIndex = 6;
				}
				KeyState.clearKeys();
				return;

			case 2:
				selectedIndex++;
				selectedIndex %= 7;
				KeyState.clearKeys();
				return;

			case 16:
				// The selected entry's action comes from the box style stored in sprite frame
				// 11+selectedIndex, not from its index.
				switch (menu.getBoxStyle(11 + selectedIndex, 0)) {
				case 2: // Volume setting
					setScreen(2);
					break;

				case 3: // Info panel
					setScreen(3);
					break;

				case 4: // Info panel
					setScreen(4);
					break;

				case 0: // Start script
					if (firstRun) {
						firstRun = false;
						host.rpgGame.queueScript(new String[] { "`7", "0" }, false);
					}
					break;

				case 1: // Save slots
					optionIndex = 0;
					setScreen(5);
					break;

				case 5: // News
					setScreen(7);
					break;

				case 7:
				case 6: // Open the game center URL
					// Uses the WAPURL property, falling back to GameCenterUrl when it is absent or
					// empty. A WAPEXIT property makes the app exit after the request.
					String url = Midlet.getProperty("WAPURL");
					if (url == null || url.length() <= 0) {
						url = Midlet.getProperty("GameCenterUrl");
					}
					try {
						((MIDlet) Midlet.instance).platformRequest(url);
					} catch (Exception e) {
						// ignore
					}
					if (Midlet.getProperty("WAPEXIT") != null) {
						host.exit();
					}
					break;
				}
				KeyState.clearKeys();
				return;

			default:
				return;
			}

		case 2: // Volume setting
			if (KeyState.getKeys() != 0) {
				Overlay music = host.music;
				switch (KeyState.getKeys()) {
				case 4:
					// Volume moves in steps of 10 and stays within 0..100: lowering to 0 also
					// mutes, and raising first unmutes. Example: 90 rises to 100, while 95 is not
					// raised.
					if (music.volume > 9) {
						music.setVolume(music.volume - 10);
						if (music.volume == 0) {
							music.setMuted(true);
						}
					}
					break;
				case 8:
					if (music.volume < 91) {
						if (music.muted) {
							music.setMuted(false);
						}
						music.setVolume(music.volume + 10);
					}
					break;

				case 16:
				case 32:
				case 64:
					// Key 64 restores the snapshot from setScreen; keys 16 and 32 keep the new
					// volume and store it.
					if (KeyState.getKeys() == 64) {
						music.setVolume(savedVolume);
						music.setMuted(savedMuted);
					} else {
						persistSettings(true);
					}
					setScreen(1);
					break;
				}
				KeyState.clearKeys();
			}
			return;

		case 3: // Info dialog 
			switch (primaryChoice.getResult()) {
			case 1:
			case 2:
				setScreen(1);
				break;
			}
			return;

		case 4: // Info dialog 
			switch (secondaryChoice.getResult()) {
			case 1:
			case 2:
				setScreen(1);
				break;
			}
			return;

		case 5: // Save/Load slots
			if (confirming) {
				if (KeyState.getKeys() != 0) {
					switch (KeyState.getKeys()) {
					case 16:
					case 32:
						// A confirmed slot is loaded only while firstRun is set. A failed load
						// shows descriptionTable[25]; either way the confirmation closes.
						if (firstRun) {
							if (!host.rpgGame.saveOrLoad(optionIndex, false)) {
								host.rpgGame.showDialog(-1,
										GameUtil.descriptionTable[25], null,
										true, 0);
							} else {
								firstRun = false;
							}
						}
						confirming = false;
						break;

					case 64:
						confirming = false;
						break;
					}
					KeyState.clearKeys();
				}
				return;
			}
			blinkTick++;
			blinkTick %= 6;
			if (KeyState.getKeys() != 0) {
				switch (KeyState.getKeys()) {
				case 1:
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex = 2;
					}
					break;
				case 2:
					optionIndex++;
					optionIndex %= 3;
					break;

				case 16:
				case 32:
					// Slots whose label ends with the descriptionTable[29] suffix show
					// descriptionTable[36] instead of asking for confirmation.
					if (optionLabels[optionIndex]
							.endsWith(GameUtil.descriptionTable[29])) {
						host.rpgGame.showDialog(-1,
								GameUtil.descriptionTable[36], null, true, 0);
					} else {
						confirming = true;
					}
					break;

				case 64:
					setScreen(1);
					break;
				}
				KeyState.clearKeys();
			}
			return;

		case 7: // News panel
			action = newsPanel.getResult();
			switch (action) {
			// Result 1 falls through into case 2, so the app exits after opening the news URL as
			// well.
			case 1:
				try {
					((MIDlet) Midlet.instance).platformRequest(newsItems[1]);
				} catch (Exception e) {
				}
			case 2:
				host.exit();
				break;
			}
			return;
		}
	}

	/**
	 * Saves or loads the audio volume in the "syscfg" record store.
	 */
	public final void persistSettings(boolean save) {
		if (save) { // Store
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			try {
				dos.writeByte(host.music.volume);
				RecordStore recordStore = RecordStore.openRecordStore(
						"syscfg", true);
				// setRecord needs an existing record, and RMS record ids start at 1, so an empty
				// store first gets a blank record.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(null, 0, 0);
				}
				byte[] bytes = os.toByteArray();
				recordStore.setRecord(1, bytes, 0, bytes.length);
				recordStore.closeRecordStore();
				dos.close();
				os.close();
			} catch (Exception e) {
			}
		} else { // Load
			try {
				RecordStore recordStore = RecordStore.openRecordStore(
						"syscfg", true);
				// The volume is read back from the single byte in record 1; an empty store
				// defaults it to 50. Any exception ends the load quietly.
				if (recordStore.getNumRecords() != 0) {
					ByteArrayInputStream is = new ByteArrayInputStream(
							recordStore.getRecord(1));
					DataInputStream in = new DataInputStream(is);
					host.music.setVolume(in.readByte());
					in.close();
					is.close();
				} else {
					host.music.setVolume(50);
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
