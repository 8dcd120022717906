/*
 * Runs a set of in-game menu pages (equipment, items, skills, party members, tasks) and the shop,
 * save/load, volume, help-text and six-row choice modes as one state machine held in the byte
 * field state. The wanted mode must be in state before enter() is called, because enter() switches
 * on it to load only what that mode needs. After that, update() runs once per frame and handles
 * keys for the current state, either inline or through the handle methods, and the paint methods
 * draw the current page from boxes read out of sprite "903". setState() does the entry work for
 * each new state, and exit() frees what enter() built, clears entered and puts state back to 34.
 * Key handling only runs while game.dialogBox is closed and game.busyCount is exactly 1, and
 * enter() raises that count by one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All working data lives in instance fields. The menu pages create most of them in enter() and
 * null them in exit(), so the paint and key methods for those pages can only run between those two
 * calls.
 */
public final class BattleScreen {
    AnimatedSprite sprites;
    RpgGame game;
    /**
     * 34 is the idle value. exit() always restores it, and enter() treats it like any other value
     * outside its special cases, which means it builds the full menu pages.
     */
    byte state = 34;
    private Image[] statIcons;
    private ItemGrid detailPanel;
    private ItemGrid[] panels;
    private ItemCarousel skillList;
    private ItemCarousel leftList;
    private ItemCarousel rightList;
    BattleUnit[] heroes;
    private Image[] heroImages;
    Image cursorImage;
    /**
     * Shared index with several roles: the equipment slot in state 2 (0 to equipSlotCount - 1),
     * the slot filter used by populateList(3), and the choice row 0 to 5 in state 33. exit() sets
     * it back to 0.
     */
    short cursor;
    /**
     * Horizontal offset of the one-line description marquee. After scrollDelay frames it drops by
     * 2 each frame, and once the text has fully passed scrollLimit (the text width) it wraps to
     * the box width. A limit of 0 keeps the text still. Example: 100-wide text starts moving after
     * 30 frames and wraps after 51 more steps, when scrollX reaches -102.
     */
    private short scrollX;
    private short scrollLimit;
    private byte scrollDelay;
    /**
     * Cycles 0, 1, 2, 3 once per handled frame. animFrame >> 1 gives 0, 0, 1, 1, which serves both
     * as a one-pixel pointer bob and as the choice between two blinking cursor frames.
     */
    byte animFrame;
    boolean entered;
    /**
     * Page order that keys 4 and 8 cycle through on the top level (states 1, 8, 22, 25, 29).
     * subIndex points into it, and shared code also uses subIndex to tell which page the skill
     * purchase prompt or the card confirmation came from.
     */
    byte[] subStates;
    byte subIndex;
    /**
     * Item tab states 9, 10 and 11. They are matched by index to the grid states in tabGridStates
     * and to the layer 8 marker entities in tabMarkerEntities.
     */
    private byte[] tabStates;
    private byte[] tabMarkerEntities;
    private byte[] tabGridStates;
    private byte tabIndex;
    /**
     * Filled by previewEquip() with the change a trial equip caused in each of eight stats. It is
     * created on first use and dropped by exit().
     */
    int[] statDeltas;
    TiledImage font;
    /**
     * First hero marked by selectHeroes(). State 20 moves it with keys 1 and 2, and setState(17)
     * starts it at 0.
     */
    private byte targetSlot;
    /**
     * Frames left after an item use in state 20 before the screen returns to state 13. While it
     * counts down, no keys are read.
     */
    private byte pendingTimer;
    private byte[] taskTabStates;
    private byte taskTabIndex;
    /**
     * Vertical offset of the task body in state 32. textEndY is the bottom that the last paint
     * reported, and scrollTimer is the delay before scrolling starts. scrollState is -1 while
     * undecided, 0 when the body stays still and 1 while it scrolls.
     */
    private short textScroll;
    private short textEndY;
    private byte scrollTimer;
    private byte scrollState;
    /**
     * Layer 26 entities of the two member portraits. Entry partyIndex - 1 receives the active
     * marker.
     */
    private byte[] heroPanelIndex;
    /**
     * Member shown on the member page. It only ever holds 1 or 2, because it is reset to 1 and
     * otherwise changed only by p % 2 + 1.
     */
    private byte partyIndex = 1;
    /**
     * Cursor over the eight skill slots of the member page. It wraps from 7 to 0 and from 0 to 7.
     */
    private byte skillSlot = 0;
    /**
     * Quantity in the sell prompt (19) and the buy prompt (36). setState() sets it to 1 on entry,
     * and update() keeps it between 1 and the stock limit.
     */
    private short amount;
    /**
     * Counts the frames a direction key has been held, so that the amount changes only on every
     * third frame.
     */
    private byte amountStep;
    /**
     * Save slot 0 to 2 in states 37 and 38. dialogState tracks which question is open.
     */
    byte menuIndex;
    String[] saveNames;
    private byte dialogState;
    public ItemGrid shopPanel;
    AnimatedSprite hintSprite;
    /**
     * Volume and mute flag captured by enter() in state 40, so that key 64 can restore them. A
     * muted player is stored with volume 0.
     */
    private byte savedVolume;
    private boolean savedMuted;
    Dialog dialog;

    /**
     * The screen layout comes from sprite "903". Every box used below is read from it through
     * GameUtil.getBoxRect.
     */
    public BattleScreen(RpgGame parent) {
        this.game = parent;
        this.sprites = new AnimatedSprite();
        this.sprites.setSprite("903");
    }

    /**
     * Reports true once exit() has cleared entered, and also before the first enter(), since
     * entered starts false.
     */
    public final boolean isExited() {
        if (!entered) {
            return true;
        }
        return false;
    }

    /**
     * Draws the equipment page. It shows portrait, name tile and stats[0] on layer 1 and a box for
     * each equipment slot. It then shows either the card list (states 3 and 7) or the layer 2 stat
     * panel with the prompts of states 4 to 6, and draws the slot cursor last.
     */
    final void paintEquipment(Graphics g) {
        GameUtil.drawFramePanels(g, sprites, 1, 9);
        short[] spriteBox = GameUtil.getBoxRect(sprites, 1, 6);
        g.setClip(spriteBox[0], spriteBox[1], spriteBox[2], spriteBox[3]);
        g.drawImage(heroImages[0], spriteBox[0], spriteBox[1], Graphics.TOP | Graphics.LEFT);
        short[] box = GameUtil.getBoxRect(sprites, 1, 7);
        g.setClip(box[0], box[1], box[2], box[3]);
        // The name tile is centred as box left + (box width - tile width) / 2. For example, a
        // 60-wide box and a 50-wide tile start 5 pixels in.
        font.drawTile(g, box[0] + (box[2] - font.tileWidth >> 1), box[1], heroes[0].getNameTile());
        // Back to the full 240 by 320 clip before drawing outside the portrait and name boxes.
        g.setClip(0, 0, 240, 320);
        short[] labelBox = GameUtil.getBoxRect(sprites, 1, 0);
        GameUtil.drawDigits(g, GameUtil.arrowSprite, Integer.toString(heroes[0].stats[0]), labelBox[0], labelBox[1], true);
        // One slot is drawn for each of the GameUtil.equipSlotCount equipment positions. cursor
        // wraps within the same count.
        for (int i = 0; i < GameUtil.equipSlotCount; ++i) {
            short[] slotBox = GameUtil.getBoxRect(sprites, 1, i + 1);
            g.setColor(0);
            g.fillRect(slotBox[0], slotBox[1], slotBox[2], slotBox[3]);
            g.setColor(11054251);
            g.drawRect(slotBox[0], slotBox[1], slotBox[2] - 1, slotBox[3] - 1);
            // Empty slots hold -1 and keep only the black fill and border.
            if (heroes[0].equipped[i] == -1) continue;
            GameUtil.drawItemIcon(g, slotBox[0] + 1, slotBox[1] + 1, GameData.getItem(heroes[0].equipped[i]));
        }
        // The description appears only while the slot row has the cursor and the slot holds a
        // card. It scrolls by scrollX, with the name fixed on the line above.
        if (state == 2 && heroes[0].equipped[cursor] != -1) {
            short[] descBox = GameUtil.getBoxRect(sprites, 1, 8);
            Item it = GameData.getItem(heroes[0].equipped[cursor]);
            g.setColor(GameUtil.textColor);
            setClipRect(g, descBox);
            GameUtil.drawText(g, it.name, descBox[0], descBox[1]);
            GameUtil.drawText(g, it.description, descBox[0] + scrollX, descBox[1] + 18);
            // Both clips are widened again, because setClipRect() narrowed the Graphics clip and
            // the TiledImage clip together.
            TiledImage.setClip(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
        }
        // The card list covers the stat panel while a card is being picked for the slot (3) or
        // confirmed (7).
        if (state == 3 || state == 7) {
            detailPanel.paint(g);
        } else {
            sprites.drawFrame(g, 2, 120, 160);
            StringBuffer buf = new StringBuffer();
            // Each row holds: the stat index of the current value, the maximum shown after "/",
            // the text entity and the gauge entity. The third row takes its maximum from
            // expTable indexed by stats[0].
            int[][] infoRows = new int[][]{{1, heroes[0].stats[2], 0, 1}, {3, heroes[0].stats[4], 2, 3}, {14, GameUtil.expTable[heroes[0].stats[0]], 4, 5}};
            for (int r = 0; r < infoRows.length; ++r) {
                buf.append(heroes[0].stats[infoRows[r][0]]).append("/").append(infoRows[r][1]);
                short[] textBox = GameUtil.getBoxRect(sprites, 2, infoRows[r][2]);
                // The x passed is the box's right edge (x + width), not its left edge.
                GameUtil.drawDigits(g, GameUtil.panelSprite, buf.toString(), textBox[0] + textBox[2], textBox[1], false);
                // The buffer is emptied so that each row builds a fresh current/maximum string.
                buf.delete(0, buf.length());
                short[] barBox = GameUtil.getBoxRect(sprites, 2, infoRows[r][3]);
                // The gauge receives the current value, the maximum and the box width of its
                // entity.
                GameUtil.drawClippedImage(g, statIcons[r], barBox[0], barBox[1], heroes[0].stats[infoRows[r][0]], infoRows[r][1], barBox[2]);
            }
            // Six more stats, each drawn as a single number into layer 2 entities 6 to 11 in this
            // index order.
            int[] indices = new int[]{7, 11, 12, 8, 10, 9};
            for (int r = 0; r < indices.length; ++r) {
                short[] textBox = GameUtil.getBoxRect(sprites, 2, r + 6);
                GameUtil.drawDigits(g, GameUtil.panelSprite, Integer.toString(heroes[0].stats[indices[r]]), textBox[0] + textBox[2], textBox[1], false);
            }
            // Only the prompt states 4, 5 and 6 draw a prompt layer and set a pointer position.
            // Other states leave the position null and draw no pointer.
            short[] cursorPos = null;
            switch (state) {
                case 4: {
                    GameUtil.drawFramePanels(g, sprites, 4, 1);
                    cursorPos = GameUtil.getPointPos(sprites, 4, 0);
                    break;
                }
                case 5: {
                    GameUtil.drawFramePanels(g, sprites, 5, 2);
                    cursorPos = GameUtil.getPointPos(sprites, 5, 0);
                    break;
                }
                case 6: {
                    GameUtil.drawFramePanels(g, sprites, 6, 2);
                    cursorPos = GameUtil.getPointPos(sprites, 6, 0);
                }
            }
            if (cursorPos != null) {
                // The pointer moves diagonally by animFrame >> 1, that is 0 or 1 pixel.
                g.drawImage(cursorImage, cursorPos[0] + (animFrame >> 1), cursorPos[1] + (animFrame >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The cursor sits on slot entity 1 + cursor. It alternates frames 44 and 45 every two
        // frames while the slot row is active (state 2) and uses the still frame 43 otherwise.
        short[] slotBox = GameUtil.getBoxRect(sprites, 1, 1 + cursor);
        if (state == 2) {
            sprites.drawFrame(g, 44 + (animFrame >> 1), slotBox[0], slotBox[1]);
        } else {
            sprites.drawFrame(g, 43, slotBox[0], slotBox[1]);
        }
    }

    /**
     * Draws the item page: the layer 8 frame, the tab layer and grid for tabIndex and the tab
     * marker. It then adds the layer for the current state, from the prompts 15 to 18 to the sell
     * amount (19) and the target choice (20).
     */
    final void paintItems(Graphics g) {
        GameUtil.drawFramePanels(g, sprites, 8, 3);
        sprites.drawFrame(g, tabStates[tabIndex], 120, 160);
        panels[tabIndex].paint(g);
        short[] slotBox = GameUtil.getBoxRect(sprites, 8, tabMarkerEntities[tabIndex]);
        // The marker blinks (frames 50 and 51) while the tab row itself has focus (states 9 to
        // 11). It stays still (49) once a grid or prompt is open.
        if (state == 10 || state == 11 || state == 9) {
            sprites.drawFrame(g, 50 + (animFrame >> 1), slotBox[0], slotBox[1]);
        } else {
            sprites.drawFrame(g, 49, slotBox[0], slotBox[1]);
        }
        switch (state) {
            case 15: {
                this.paintPrompt(g, 15);
                break;
            }
            case 16: {
                this.paintPrompt(g, 16);
                break;
            }
            case 17: {
                this.paintPrompt(g, 17);
                break;
            }
            case 18: {
                this.paintPrompt(g, 18);
                break;
            }
            case 19: {
                GameUtil.drawFramePanels(g, sprites, 19, 7);
                int panelId = -1;
                // tabGridStates holds exactly 12, 13 and 14, so one of these cases always sets panelId
                // to 0, 1 or 2.
                switch (tabGridStates[tabIndex]) {
                    case 12: {
                        panelId = 0;
                        break;
                    }
                    case 13: {
                        panelId = 1;
                        break;
                    }
                    case 14: {
                        panelId = 2;
                    }
                }
                // States 15 to 19 are only reached after handleGridKeys() found a non-null
                // selection in this grid.
                Item it = (Item)panels[panelId].selectedItem;
                short[] nameBox = GameUtil.getBoxRect(sprites, 19, 0);
                // The line is descriptionTable[22] followed by the item name, centred in entity 0
                // by its measured width.
                StringBuffer buf = new StringBuffer(GameUtil.descriptionTable[22]);
                buf.append(it.name);
                String text = buf.toString();
                buf.delete(0, buf.length());
                GameUtil.drawText(g, text, nameBox[0] + (nameBox[2] - GameUtil.measureTextWidth(text) >> 1), nameBox[1]);
                short[] countBox = GameUtil.getBoxRect(sprites, 19, 1);
                // Shows amount, the literal "//" and the stock left (total - used). That stock is
                // also the upper limit update() allows for amount.
                buf.append(amount).append("//").append(it.total - it.used);
                String countStr = buf.toString();
                buf.delete(0, buf.length());
                // The centring width counts 6 per character minus 1 per gap. For example, "3//12"
                // has 5 characters, so 30 - 4 = 26.
                GameUtil.drawDigits(g, GameUtil.cursorSprite, countStr, countBox[0] + (countBox[2] - (countStr.length() * 6 - (countStr.length() - 1)) >> 1), countBox[1], true);
                short[] coinBox = GameUtil.getBoxRect(sprites, 19, 2);
                // The sell value per unit is price / 5 in integer division. Price 23 with amount 3
                // gives 4 * 3 = 12. This matches the credit given in update() state 19.
                String coins = Integer.toString(it.price / 5 * amount);
                // The same centring at 7 per character. For example, "12" gives 14 - 1 = 13.
                GameUtil.drawDigits(g, GameUtil.arrowSprite, coins, coinBox[0] + (coinBox[2] - (coins.length() * 7 - (coins.length() - 1)) >> 1), coinBox[1], true);
                break;
            }
            case 20: {
                GameUtil.drawFramePanels(g, sprites, 20, 5);
                StringBuffer buf = new StringBuffer();
                // For each stat row s (0 or 1), four bytes start at s * 4: the number entity, the
                // current stat index, the maximum stat index and the gauge entity in layer 21. Row
                // 0 reads entity 1, stats[1]/stats[2] and gauge entity 2. Row 1 reads entity 3,
                // stats[3]/stats[4] and gauge entity 4.
                byte[] layout = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};
                for (int h = 0; h < heroes.length; ++h) {
                    // Empty party slots leave their portrait box blank.
                    if (heroes[h] == null) continue;
                    short[] portraitBox = GameUtil.getBoxRect(sprites, 20, h);
                    sprites.drawFrame(g, 21, portraitBox[0], portraitBox[1]);
                    // Layer 21 boxes are read with false and added to the portrait box origin, so
                    // each hero card repeats the same inner layout.
                    short[] lvlPos = GameUtil.getBoxRect(sprites, 21, 0, false);
                    font.drawTile(g, portraitBox[0] + lvlPos[0] + (lvlPos[2] - font.tileWidth >> 1), portraitBox[1] + lvlPos[1], heroes[h].getNameTile());
                    for (int s = 0; s < 2; ++s) {
                        int base = s << 2;
                        short[] numPos = GameUtil.getBoxRect(sprites, 21, layout[base], false);
                        buf.append(heroes[h].stats[layout[base + 1]]).append("/").append(heroes[h].stats[layout[base + 2]]);
                        GameUtil.drawDigits(g, GameUtil.cursorSprite, buf.toString(), portraitBox[0] + numPos[0] + numPos[2], portraitBox[1] + numPos[1], false);
                        buf.delete(0, buf.length());
                        short[] gaugePos = GameUtil.getBoxRect(sprites, 21, layout[base + 3], false);
                        GameUtil.drawClippedImage(g, statIcons[s], portraitBox[0] + gaugePos[0], portraitBox[1] + gaugePos[1], heroes[h].stats[layout[base + 1]], heroes[h].stats[layout[base + 2]], gaugePos[2]);
                    }
                    // Only heroes marked selected by selectHeroes() get the bobbing target pointer.
                    if (!heroes[h].selected) continue;
                    short[] fxPos = GameUtil.getPointPos(sprites, 21, 0, false);
                    g.drawImage(cursorImage, portraitBox[0] + fxPos[0] + (animFrame >> 1), portraitBox[1] + fxPos[1] + (animFrame >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the two-entity prompt layer spriteIndex and the bobbing pointer at its point 0.
     * Prompts 15 to 18 use it.
     */
    private void paintPrompt(Graphics g, int spriteIndex) {
        GameUtil.drawFramePanels(g, sprites, spriteIndex, 2);
        short[] iconPos = GameUtil.getPointPos(sprites, spriteIndex, 0);
        g.drawImage(cursorImage, iconPos[0] + (animFrame >> 1), iconPos[1] + (animFrame >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the skill view named by subStates[subIndex] (22 for the own list, otherwise the member
     * page) and then the layer 24 purchase footer. The footer's description uses the scrollX
     * marquee that resetScroll(1) starts and handleSkillBuyKeys() advances.
     */
    final void paintSkillPage(Graphics g) {
        if (subStates[subIndex] == 22) {
            this.paintSkills(g);
        } else {
            this.paintMemberPage(g);
        }
        GameUtil.drawFramePanels(g, sprites, 24, 5);
        Item current;
        if (subStates[subIndex] == 22) {
            current = (Item)skillList.selectedItem;
        } else {
            // In member mode the cursor is skillSlot into the skills of heroes[partyIndex].
            current = GameData.getItem(heroes[partyIndex].skills.data[skillSlot]);
        }
        // statsCoords[8] is the id of the linked item whose name, level (statsCoords[9]),
        // description and price the footer shows.
        Item details = GameData.getItem(current.statsCoords[8]);
        short[] headerBox = GameUtil.getBoxRect(sprites, 24, 0);
        setClipRect(g, headerBox);
        // The title is the name up to its first space. Carousel entries carry the two spaces and
        // level suffix added in refreshSkillList(), so an entry named "Bolt" plus that suffix is
        // shown as "Bolt".
        String title = current.name.indexOf(' ') != -1 ? current.name.substring(0, current.name.indexOf(' ')) : current.name;
        StringBuffer buf = new StringBuffer(title);
        // descriptionTable[46] and [47] enclose the linked item's statsCoords[9] value.
        buf.append(GameUtil.descriptionTable[46]).append(details.statsCoords[9]).append(GameUtil.descriptionTable[47]);
        GameUtil.drawText(g, buf.toString(), headerBox[0], headerBox[1]);
        short[] descBox = GameUtil.getBoxRect(sprites, 24, 1);
        setClipRect(g, descBox);
        GameUtil.drawText(g, details.description, descBox[0] + scrollX, descBox[1]);
        TiledImage.setClip(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        short[] costBox = GameUtil.getBoxRect(sprites, 24, 2);
        // The linked item's price is drawn as the cost. handleSkillBuyKeys() charges the same price in
        // coins.
        GameUtil.drawDigits(g, GameUtil.arrowSprite, Integer.toString(details.price), costBox[0], costBox[1], true);
    }

    /**
     * Draws layer 22 and the skill carousel built by refreshSkillList().
     */
    final void paintSkills(Graphics g) {
        GameUtil.drawFramePanels(g, sprites, 22, 0);
        skillList.paint(g);
    }

    /**
     * Applies the same rectangle to the Graphics clip and the TiledImage clip, so text drawn
     * either way is cut to the box. Callers reset both clips afterwards.
     */
    private static void setClipRect(Graphics g, short[] box) {
        g.setClip(box[0], box[1], box[2], box[3]);
        TiledImage.setClip(box[0], box[1], box[2], box[3]);
    }

    /**
     * Draws the member page for heroes[partyIndex]. It shows the name, stats[0], three gauges and
     * six stats as the equipment page does, the inspected skill line in state 26, the two
     * portraits, eight skill slots and the cursors. An empty member slot draws frame 27 instead of
     * the stats.
     */
    final void paintMemberPage(Graphics g) {
        GameUtil.drawFramePanels(g, sprites, 25, 0);
        sprites.drawFrame(g, 26, 120, 160);
        if (heroes[partyIndex] != null) {
            short[] numBox = GameUtil.getBoxRect(sprites, 26, 2);
            font.drawTile(g, numBox[0], numBox[1], heroes[partyIndex].getNameTile());
            short[] counterBox = GameUtil.getBoxRect(sprites, 26, 3);
            GameUtil.drawDigits(g, GameUtil.arrowSprite, Integer.toString(heroes[partyIndex].stats[0]), counterBox[0], counterBox[1], true);
            // Same row layout as paintEquipment(): stat index, maximum, text entity, gauge entity.
            // Only the entity numbers differ on layer 26.
            int[][] rows = new int[][]{{1, heroes[partyIndex].stats[2], 4, 5}, {3, heroes[partyIndex].stats[4], 6, 7}, {14, GameUtil.expTable[heroes[partyIndex].stats[0]], 8, 9}};
            StringBuffer buf = new StringBuffer();
            for (int r = 0; r < rows.length; ++r) {
                buf.append(heroes[partyIndex].stats[rows[r][0]]).append("/").append(rows[r][1]);
                short[] valPos = GameUtil.getBoxRect(sprites, 26, rows[r][2]);
                GameUtil.drawDigits(g, GameUtil.panelSprite, buf.toString(), valPos[0] + valPos[2], valPos[1], false);
                buf.delete(0, buf.length());
                short[] gaugePos = GameUtil.getBoxRect(sprites, 26, rows[r][3]);
                GameUtil.drawClippedImage(g, statIcons[r], gaugePos[0], gaugePos[1], heroes[partyIndex].stats[rows[r][0]], rows[r][1], gaugePos[2]);
            }
            int[] statIds = new int[]{7, 11, 12, 8, 10, 9};
            for (int s = 0; s < statIds.length; ++s) {
                short[] valPos = GameUtil.getBoxRect(sprites, 26, s + 10);
                GameUtil.drawDigits(g, GameUtil.panelSprite, Integer.toString(heroes[partyIndex].stats[statIds[s]]), valPos[0] + valPos[2], valPos[1], false);
            }
            // skillSlot ranges 0..7 while a hero may know fewer skills. The bound check keeps
            // data[] reads within size.
            if (state == 26 && skillSlot < heroes[partyIndex].skills.size) {
                short[] infoBox = GameUtil.getBoxRect(sprites, 26, 24);
                Item inspect = GameData.getItem(heroes[partyIndex].skills.data[skillSlot]);
                setClipRect(g, infoBox);
                buf.append(inspect.name).append("  ");
                if (inspect.statsCoords[8] >= 0) {
                    // The level suffix appears only for skills with a linked item (statsCoords[8]
                    // >= 0), as in refreshSkillList().
                    buf.append(inspect.statsCoords[9]).append("\u7ea7");
                }
                GameUtil.drawText(g, buf.toString(), infoBox[0], infoBox[1]);
                GameUtil.drawText(g, inspect.description, infoBox[0] + scrollX, infoBox[1] + 18);
                g.setClip(0, 0, 240, 320);
                TiledImage.setClip(0, 0, 240, 320);
            }
        } else {
            sprites.drawFrame(g, 27, 120, 160);
        }
        // Portraits come from heroImages[1] and [2]. A missing member leaves its box blank.
        for (int p = 0; p < 2; ++p) {
            if (heroImages[p + 1] == null) continue;
            short[] portraitBox = GameUtil.getBoxRect(sprites, 26, heroPanelIndex[p]);
            g.setClip(portraitBox[0], portraitBox[1], portraitBox[2], portraitBox[3]);
            g.drawImage(heroImages[p + 1], portraitBox[0], portraitBox[1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
        int i = 0;
        // Eight slot boxes at entities 16 to 23. i runs 0 to 7 alongside them and picks the skill
        // id, and slots past skills.size get a plain black box.
        for (int s = 16; s <= 23; ++s) {
            short[] slotBox = GameUtil.getBoxRect(sprites, 26, s);
            if (heroes[partyIndex] != null && i < heroes[partyIndex].skills.size) {
                GameUtil.drawItemIcon(g, slotBox[0], slotBox[1], GameData.getItem(heroes[partyIndex].skills.data[i]));
            } else {
                g.setColor(0);
                g.fillRect(slotBox[0], slotBox[1], slotBox[2], slotBox[3]);
            }
            g.setColor(11054251);
            g.drawRect(slotBox[0], slotBox[1], slotBox[2] - 1, slotBox[3] - 1);
            ++i;
        }
        // Frame 28 marks the active member's portrait: partyIndex 1 uses heroPanelIndex[0] and 2
        // uses heroPanelIndex[1].
        short[] activeBox = GameUtil.getBoxRect(sprites, 26, heroPanelIndex[partyIndex - 1]);
        sprites.drawFrame(g, 28, activeBox[0], activeBox[1]);
        short[] cursorBox = GameUtil.getBoxRect(sprites, 26, 16 + skillSlot);
        // The slot cursor blinks (44 and 45) only while the slots take keys in state 26.
        sprites.drawFrame(g, state == 26 ? 44 + (animFrame >> 1) : 43, cursorBox[0], cursorBox[1]);
    }

    /**
     * Draws the task page. It shows layer 29 and the layer of the current task tab, then either
     * that tab's carousel or, in state 32, the detail view with the wrapped body and the scrolling
     * details line.
     */
    final void paintTasks(Graphics g) {
        GameUtil.drawFramePanels(g, sprites, 29, 2);
        // Three values per taskTabIndex: the layer to draw, its entity count and the tab cursor
        // entity. taskTabIndex 0 reads {30,2,0}; taskTabIndex 1 reads {31,2,1}.
        int[] rows = new int[]{30, 2, 0, 31, 2, 1};
        int base = taskTabIndex * 3;
        GameUtil.drawFramePanels(g, sprites, rows[base], rows[base + 1]);
        if (state == 32) {
            GameUtil.drawFramePanels(g, sprites, 32, 2);
            // A taskTabStates value of 31 means rightList, anything else leftList. This matches the ==
            // 30 test in resetScroll() and handleTaskListKeys().
            ItemCarousel activeCarousel = taskTabStates[taskTabIndex] == 31 ? rightList : leftList;
            Item selected = (Item)activeCarousel.selectedItem;
            // The carousel entry's id is the index into GameData.tasks that buildLists() gave it.
            ItemTemplate tmpl = GameData.tasks[selected.id];
            short[] bodyBox = GameUtil.getBoxRect(sprites, 32, 0);
            setClipRect(g, bodyBox);
            // The body is drawn shifted up by textScroll. The returned end position is kept in
            // textEndY so handleTaskDetailKeys() can tell when the text has scrolled out.
            textEndY = (short)GameUtil.drawWrappedText(g, tmpl.description, bodyBox[0], bodyBox[1] + textScroll, bodyBox[2], bodyBox[3] - textScroll, null);
            short[] detailsBox = GameUtil.getBoxRect(sprites, 32, 1);
            setClipRect(g, detailsBox);
            GameUtil.drawText(g, tmpl.details, detailsBox[0] + scrollX, detailsBox[1]);
            g.setClip(0, 0, 240, 320);
            TiledImage.setClip(0, 0, 240, 320);
        } else {
            (taskTabStates[taskTabIndex] == 31 ? rightList : leftList).paint(g);
        }
        short[] cursorPos = GameUtil.getBoxRect(sprites, 29, rows[base + 2]);
        // The tab cursor blinks in states 30 and 31 and shows the still frame 52 elsewhere, such
        // as in the detail view.
        sprites.drawFrame(g, state == 31 || state == 30 ? 53 + (animFrame >> 1) : 52, cursorPos[0], cursorPos[1]);
    }

    /**
     * Draws the shop grid and the player's money. In state 36 it adds the buy prompt with the item
     * name, the amount and the total cost.
     */
    final void paintShop(Graphics g) {
        GameUtil.drawFramePanels(g, sprites, 35, 6);
        shopPanel.paint(g);
        short[] moneyBox = GameUtil.getBoxRect(sprites, 35, 3);
        GameUtil.drawDigits(g, GameUtil.arrowSprite, Integer.toString(game.money), moneyBox[0], moneyBox[1], true);
        if (state == 36) {
            GameUtil.drawFramePanels(g, sprites, 36, 7);
            // Encloses the text in the same literal \f and \g codes that buildLists() puts around
            // task names.
            StringBuffer buf = new StringBuffer("\\f");
            Item it = (Item)shopPanel.selectedItem;
            buf.append(GameUtil.descriptionTable[35]).append(it.name).append("\\g");
            short[] labelBox = GameUtil.getBoxRect(sprites, 36, 0);
            String text = buf.toString();
            GameUtil.drawText(g, text, labelBox[0] + (labelBox[2] - GameUtil.measureTextWidth(text) >> 1), labelBox[1]);
            short[] countBox = GameUtil.getBoxRect(sprites, 36, 1);
            String counter = Integer.toString(amount);
            GameUtil.drawDigits(g, GameUtil.cursorSprite, counter, countBox[0] + (countBox[2] - (counter.length() * 6 - (counter.length() - 1)) >> 1), countBox[1], true);
            short[] valueBox = GameUtil.getBoxRect(sprites, 36, 2);
            // The buy price is price * amount, five times the sell rate used in state 19.
            GameUtil.drawDigits(g, GameUtil.arrowSprite, Integer.toString(amount * it.price), valueBox[0], valueBox[1], true);
        }
    }

    /**
     * Marks the screen entered, raises game.busyCount and game.pendingBilling (exit() lowers both)
     * and loads the pointer image. States 33, 35, 37, 38, 40, 41 and 42 set up only their own
     * small mode and return. Every other state builds the full menu pages: the order arrays, the
     * font, gauge images, heroes, grids and carousels.
     */
    public final void enter() {
        this.entered = true;
        this.game.busyCount++;
        this.game.pendingBilling++;
        cursorImage = GameData.loadImage("system/9");
        switch (this.state) {
            // The six-row choice needs only the pointer image.
            case 33: {
                return;
            }
            case 35: {
                this.shopPanel = new ItemGrid(GameUtil.getBoxRect(this.sprites, 35, 0), GameUtil.getBoxRect(this.sprites, 35, 1), GameUtil.getBoxRect(this.sprites, 35, 2));
                this.shopPanel.showCounts = false;
                return;
            }
            case 37: 
            case 38: {
                // Save names are read once on entry. update() later checks them for a
                // descriptionTable[29] suffix.
                this.saveNames = RpgGame.listSaves();
                return;
            }
            case 40: {
                this.savedVolume = (byte)this.game.owner.music.volume;
                this.savedMuted = this.game.owner.music.muted;
                // A muted player is stored with volume 0, so key 64 restores volume 0 together
                // with the mute flag.
                if (this.savedMuted) {
                    this.savedVolume = 0;
                }
                this.hintSprite = new AnimatedSprite();
                this.hintSprite.setSprite("13");
                return;
            }
            case 41: 
            case 42: {
                // Three bytes per mode: the layer, the text box entity and the second box entity.
                // State 41 reads layer 41 and state 42 reads layer 42, both with entities 0 and 1.
                byte[] layout = new byte[]{41, 0, 1, 42, 0, 1};
                int dialogIdx = this.state == 41 ? 0 : 1;
                this.dialog = new Dialog(GameUtil.getBoxRect(this.sprites, layout[dialogIdx * 3], layout[dialogIdx * 3 + 1]), GameUtil.getBoxRect(this.sprites, layout[dialogIdx * 3], layout[dialogIdx * 3 + 2]));
                // The help resource holds two UTF-8 strings, read in order with XOR decoding off.
                // State 41 shows the first and state 42 the second.
                GameUtil.setXorDecoding(false);
                GameUtil.openResource("/bin/help.bin");
                String guideA = GameUtil.readUtf8String();
                String guideB = GameUtil.readUtf8String();
                GameUtil.closeResource();
                this.dialog.setText(this.state == 41 ? guideA : guideB);
                return;
            }
        }
        // Default path, the menu pages. These arrays fix the order of pages, item tabs and task
        // tabs that the key handlers cycle through.
        this.subStates = new byte[]{1, 8, 22, 25, 29};
        this.tabStates = new byte[]{9, 10, 11};
        this.tabMarkerEntities = new byte[]{0, 1, 2};
        this.tabGridStates = new byte[]{12, 13, 14};
        this.taskTabStates = new byte[]{30, 31};
        this.heroPanelIndex = new byte[]{0, 1};
        this.font = new TiledImage("system/1", 49, 13);
        this.statIcons = new Image[3];
        // Gauge images for the three stat rows, loaded as system/20, system/21 and system/23.
        // exit() releases the same three names.
        int[] iconIds = new int[]{20, 21, 23};
        for (int i = 0; i < 3; ++i) {
            this.statIcons[i] = GameData.loadImage(new StringBuffer().append("system/").append(iconIds[i]).toString());
        }
        this.heroes = new BattleUnit[3];
        // Slot 0 takes the first party member whose getStat(2) is below 21. The others fill slots
        // 1 and 2 in party order, and any further members are left out. Example: a party A (30), B
        // (10), C (25) gives heroes = {B, A, C}. The pages read heroes[0] directly, so they expect
        // one member to qualify.
        int slot = 1;
        for (int i = 0; i < this.game.party.size(); ++i) {
            BattleUnit h = (BattleUnit)this.game.party.elementAt(i);
            if (h.getStat(2) < 21 && this.heroes[0] == null) {
                this.heroes[0] = h;
                continue;
            }
            if (slot >= 3) continue;
            this.heroes[slot++] = h;
        }
        this.heroImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            if (this.heroes[i] != null) {
                // Portraits are loaded using the template's indexes[1] as the name, and exit()
                // releases them by that same name.
                this.heroImages[i] = GameData.loadImage(Integer.toString(this.heroes[i].template.indexes[1]));
            }
        }
        // Card list for an equipment slot. It uses boxes 0 and 1 of layer 3 and, as third box, the
        // layer 1 entity 8 that also holds the equipment description.
        this.detailPanel = new ItemGrid(GameUtil.getBoxRect(this.sprites, 3, 0), GameUtil.getBoxRect(this.sprites, 3, 1), GameUtil.getBoxRect(this.sprites, 1, 8));
        this.panels = new ItemGrid[3];
        byte[] boxEntities = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2};
        for (int i = 0; i < 3; ++i) {
            // Grid i uses entities 0, 1 and 2 of its own layer tabGridStates[i] (12, 13 or 14).
            // Focus stays off until its tab is opened.
            this.panels[i] = new ItemGrid(GameUtil.getBoxRect(this.sprites, this.tabGridStates[i], boxEntities[i * 3]), GameUtil.getBoxRect(this.sprites, this.tabGridStates[i], boxEntities[i * 3 + 1]), GameUtil.getBoxRect(this.sprites, this.tabGridStates[i], boxEntities[i * 3 + 2]));
            this.panels[i].focused = false;
        }
        // Fills all three grids before the first paint.
        this.populateList(-1);
        this.skillList = new ItemCarousel(GameUtil.getBoxRect(this.sprites, 23, 0), GameUtil.getBoxRect(this.sprites, 23, 1), GameUtil.getBoxRect(this.sprites, 23, 2), false);
        // The skill carousel stays hidden until setState(23).
        this.skillList.visible = false;
        this.refreshSkillList();
        this.leftList = new ItemCarousel(GameUtil.getBoxRect(this.sprites, 30, 0), GameUtil.getBoxRect(this.sprites, 30, 1), null, false);
        this.rightList = new ItemCarousel(GameUtil.getBoxRect(this.sprites, 31, 0), GameUtil.getBoxRect(this.sprites, 31, 1), null, false);
        this.buildLists();
    }

    /**
     * Splits GameData.tasks into two carousels: repeatable tasks go to leftList and the rest to
     * rightList. Each entry keeps the task index as its id. Only kinds 2 and 3 show their name,
     * and all other kinds show descriptionTable[42].
     */
    private void buildLists() {
        Vector repeatableEntries = new Vector();
        Vector otherEntries = new Vector();
        ItemTemplate[] tasks = GameData.tasks;
        StringBuffer namebuf = new StringBuffer();
        int mainActiveIdx = -1;
        int altActiveIdx = -1;
        boolean mainFound = false;
        boolean altFound = false;
        for (int i = 0; i < tasks.length; ++i) {
            String display = tasks[i].kind != 2 && tasks[i].kind != 3 ? GameUtil.descriptionTable[42] : namebuf.append("\\f").append(tasks[i].name).append("\\g").toString();
            // Clears the buffer for the next task. When display is the table text the buffer is
            // already empty, and StringBuffer.delete clamps the end to the buffer length.
            namebuf.delete(0, display.length());
            short[] coords = null;
            // The single-value statsCoords stores 1 for kind 2, 0 for kind 3 and -1 for any other
            // kind on the entry.
            switch (tasks[i].kind) {
                case 2: {
                    coords = new short[]{1};
                    break;
                }
                case 3: {
                    coords = new short[]{0};
                    break;
                }
                default: {
                    coords = new short[]{-1};
                }
            }
            Item entry = new Item(i, 0, display, "", 0, null, coords);
            if (tasks[i].repeatable) {
                repeatableEntries.addElement(entry);
                // Picks the initial selection. Kind 2 falls through into kind 3, so each kind 3
                // entry updates the index while the search continues, and the first kind 2 entry
                // fixes it and ends the search. Kinds 3, 1, 3, 2, 3 in this list give index 3. A
                // list without kind 2 ends on its last kind 3 entry.
                if (!mainFound) {
                    boolean selectable = false;
                    switch (tasks[i].kind) {
                        case 2: {
                            mainFound = true;
                        }
                        case 3: {
                            selectable = true;
                        }
                    }
                    if (selectable) {
                        mainActiveIdx = repeatableEntries.size() - 1;
                    }
                }
            } else {
                otherEntries.addElement(entry);
                // The same selection rule for the non-repeatable list.
                if (!altFound) {
                    boolean selectable = false;
                    switch (tasks[i].kind) {
                        case 2: {
                            altFound = true;
                        }
                        case 3: {
                            selectable = true;
                        }
                    }
                    if (selectable) {
                        altActiveIdx = otherEntries.size() - 1;
                    }
                }
            }
        }
        // With no kind 2 or 3 entry in a list, its first entry is selected.
        if (mainActiveIdx == -1) {
            mainActiveIdx = 0;
        }
        if (altActiveIdx == -1) {
            altActiveIdx = 0;
        }
        this.leftList.setItems(repeatableEntries);
        this.leftList.select(mainActiveIdx);
        this.rightList.setItems(otherEntries);
        this.rightList.select(altActiveIdx);
    }

    /**
     * Rebuilds the skill carousel from heroes[0].skills. Each skill is copied into a new Item
     * whose name gets two spaces and, for skills with a linked item, statsCoords[9] and a suffix.
     * With no skills it returns without changing the carousel.
     */
    private void refreshSkillList() {
        if (this.heroes[0].skills == null || this.heroes[0].skills.size == 0) {
            return;
        }
        Vector availableSkills = new Vector();
        IntList unlockedSkillIds = this.heroes[0].skills;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < unlockedSkillIds.size; ++i) {
            Item skill = GameData.getItem(unlockedSkillIds.data[i]);
            buf.append(skill.name).append("  ");
            if (skill.statsCoords[8] >= 0) {
                buf.append(skill.statsCoords[9]).append("\u7ea7");
            }
            // The copy keeps id, type, description, price and both coordinate arrays, so lookups
            // through statsCoords[8] still work on it.
            Item enriched = new Item(skill.id, skill.type, buf.toString(), skill.description, skill.price, skill.iconCoords, skill.statsCoords);
            buf.delete(0, buf.length());
            availableSkills.addElement(enriched);
        }
        this.skillList.setItems(availableSkills);
    }

    /**
     * Refills item lists from GameData. 0 fills panels[0] with type 0 items, 1 fills panels[1]
     * with type 1, 2 fills panels[2] with type 3, and -1 or -2 fill all three alike. 3 fills the
     * card list for the slot in cursor. Each filled list is sorted by id.
     */
    public final void populateList(int tabFilter) {
        if (tabFilter == 0 || tabFilter == -1 || tabFilter == -2) {
            Vector list = new Vector();
            short[] filter = new short[]{0};
            GameData.collectItemsByType(filter, list);
            GameUtil.sortItemsById(list);
            this.panels[0].setItems(list);
        }
        if (tabFilter == 1 || tabFilter == -1 || tabFilter == -2) {
            Vector list = new Vector();
            short[] filter = new short[]{1};
            GameData.collectItemsByType(filter, list);
            GameUtil.sortItemsById(list);
            this.panels[1].setItems(list);
        }
        if (tabFilter == 2 || tabFilter == -1 || tabFilter == -2) {
            Vector list = new Vector();
            short[] filter = new short[]{3};
            GameData.collectItemsByType(filter, list);
            GameUtil.sortItemsById(list);
            this.panels[2].setItems(list);
        }
        if (tabFilter == 3) {
            Vector list = new Vector();
            short[] filter = new short[]{0};
            GameData.collectItemsByType(filter, list);
            if (list.size() > 0) {
                Item entry;
                int idx = 0;
                while (idx < list.size()) {
                    entry = (Item)list.elementAt(idx);
                    // Keeps only type 0 items whose slot (statsCoords[1]) equals cursor and that
                    // have stock left. Removing without advancing idx re-reads the element that
                    // moved into place. Example: with cursor 2 and entries for slots 2, 1, 2,
                    // where the last has total 3 and used 3, only the first stays.
                    if (entry.statsCoords[1] != this.cursor || entry.total - entry.used <= 0) {
                        list.removeElementAt(idx);
                        continue;
                    }
                    ++idx;
                }
            }
            if (list.size() > 0) {
                GameUtil.sortItemsById(list);
                this.detailPanel.setItems(list);
            } else {
                // An empty result resets the card list instead of giving it an empty vector.
                this.detailPanel.reset(true);
            }
        }
    }

    /**
     * Undoes enter(). It lowers both counters, releases the pointer image and the resources of the
     * current mode, then sets cursor to 0 and state to 34. For the menu pages it also clears every
     * hero's selected flag before dropping the array, and zeroes tab, page and slot indices
     * (partyIndex back to 1).
     */
    private void exit() {
        this.entered = false;
        this.game.busyCount--;
        this.game.pendingBilling--;
        GameData.releaseImage("system/9");
        this.cursorImage = null;
        switch (this.state) {
            case 33: {
                break;
            }
            case 35: {
                this.shopPanel.dispose();
                this.shopPanel = null;
                break;
            }
            case 37: 
            case 38: {
                this.saveNames = null;
                // Save mode leaves slot and question state at zero for the next visit.
                this.menuIndex = 0;
                this.dialogState = 0;
                break;
            }
            case 40: {
                this.hintSprite.unload();
                this.hintSprite = null;
                break;
            }
            case 41: 
            case 42: {
                this.dialog.dispose();
                this.dialog = null;
                break;
            }
            default: {
                this.subStates = null;
                this.tabStates = null;
                this.tabMarkerEntities = null;
                this.tabGridStates = null;
                int[] iconIds = new int[]{20, 21, 23};
                for (int i = 0; i < 3; ++i) {
                    GameData.releaseImage(new StringBuffer().append("system/").append(iconIds[i]).toString());
                }
                this.statIcons = null;
                for (int i = 0; i < 3; ++i) {
                    if (this.heroes[i] == null) continue;
                    GameData.releaseImage(Integer.toString(this.heroes[i].template.indexes[1]));
                }
                this.heroImages = null;
                for (int i = 0; i < this.heroes.length; ++i) {
                    if (this.heroes[i] == null) continue;
                    this.heroes[i].selected = false;
                }
                this.heroes = null;
                this.detailPanel.dispose();
                this.detailPanel = null;
                this.font.unload();
                this.font = null;
                for (int i = 0; i < this.panels.length; ++i) {
                    this.panels[i].dispose();
                }
                this.panels = null;
                this.skillList.dispose();
                this.skillList = null;
                this.leftList.dispose();
                this.leftList = null;
                this.rightList.dispose();
                this.rightList = null;
                this.statDeltas = null;
                this.tabIndex = 0;
                this.subIndex = 0;
                this.taskTabStates = null;
                this.taskTabIndex = 0;
                this.partyIndex = 1;
                this.skillSlot = 0;
            }
        }
        this.cursor = 0;
        this.state = 34;
    }

    /**
     * Switches state and runs the entry work for the new state. Setting the current state again
     * does nothing at all, so, for example, a repeated setState(19) does not reset amount to 1.
     */
    public final void setState(byte code) {
        if (this.state == code) {
            return;
        }
        byte oldState = this.state;
        this.state = code;
        switch (this.state) {
            case 2: {
                this.resetScroll(0);
                break;
            }
            case 3: {
                // Rebuilds the slot's card list only when arriving from the empty-slot prompt (4)
                // or the change prompt (5). Returning from state 7 keeps the list and its
                // selection.
                if (oldState != 4 && oldState != 5) break;
                this.populateList(3);
                break;
            }
            case 8: {
                // Entering the item page refreshes all three grids with the current stock.
                this.populateList(-1);
                break;
            }
            case 12: 
            case 13: 
            case 14: {
                // Focuses the grid of the current tab, which tabIndex already names.
                this.panels[tabIndex].focused = true;
                break;
            }
            case 17: {
                // Target choice starts from slot 0.
                this.targetSlot = 0;
                break;
            }
            case 19: 
            case 36: {
                this.amount = 1;
                break;
            }
            case 23: {
                this.skillList.visible = true;
                break;
            }
            case 24: {
                this.resetScroll(1);
                break;
            }
            case 26: {
                this.resetScroll(3);
                break;
            }
            case 29: {
                // Task carousels are hidden on the tab row (29) and shown in the list states (30
                // and 31).
                this.rightList.visible = this.leftList.visible = false;
                break;
            }
            case 30: 
            case 31: {
                this.rightList.visible = this.leftList.visible = true;
                break;
            }
            case 32: {
                this.resetScroll(2);
                break;
            }
            case 35: {
                // shopPanel exists only after enter() in state 35, so setting state 35
                // beforehand just records it.
                if (this.shopPanel == null) break;
                this.shopPanel.focused = true;
            }
        }
    }

    /**
     * Measures the text the marquee will show and restarts it at 0 after a 30-frame delay. Mode 0
     * is the equipment description, 1 the skill purchase footer, 2 the task details line together
     * with the vertical body scroll, and 3 the inspected member skill.
     */
    private void resetScroll(int mode) {
        Item subject;
        switch (mode) {
            case 0: {
                short equipped = this.heroes[0].equipped[this.cursor];
                if (equipped >= 0) {
                    subject = GameData.getItem(equipped);
                    this.scrollLimit = (short)GameUtil.measureTextWidth(subject.description);
                    break;
                }
                // For an empty slot, a limit of 0 keeps the marquee still.
                this.scrollLimit = 0;
                break;
            }
            case 1: {
                // Uses the linked item (statsCoords[8]) of the skill, because the footer in
                // paintSkillPage() shows that item's description.
                subject = GameData.getItem((this.subStates[this.subIndex] == 22 ? (Item)this.skillList.selectedItem : GameData.getItem(this.heroes[this.partyIndex].skills.data[this.skillSlot])).statsCoords[8]);
                this.scrollLimit = (short)GameUtil.measureTextWidth(subject.description);
                break;
            }
            case 2: {
                this.textScroll = 0;
                this.scrollTimer = 30;
                subject = (Item)(this.taskTabStates[this.taskTabIndex] == 30 ? this.leftList : this.rightList).selectedItem;
                this.scrollLimit = (short)GameUtil.measureTextWidth(GameData.tasks[subject.id].details);
                short[] box = GameUtil.getBoxRect(this.sprites, 32, 1);
                // Details narrower than their box do not scroll. For example, 150-wide text in a
                // 180-wide box stays still.
                if (this.scrollLimit < box[2]) {
                    this.scrollLimit = 0;
                }
                // -1 leaves the decision to handleTaskDetailKeys(), which settles it after the delay
                // once textEndY is known.
                this.scrollState = -1;
                break;
            }
            case 3: {
                if (this.heroes[this.partyIndex] == null || this.skillSlot >= this.heroes[this.partyIndex].skills.size) break;
                IntList skills = this.heroes[this.partyIndex].skills;
                Item inspect = GameData.getItem(skills.data[this.skillSlot]);
                this.scrollLimit = (short)GameUtil.measureTextWidth(inspect.description);
            }
        }
        this.scrollX = 0;
        this.scrollDelay = 30;
    }

    /**
     * Keys on the item tab row (states 9 to 11). 4 and 8 move tabIndex with wrap (0 back to 2, 2
     * on to 0). 16 and 32 open the tab's grid (states 12 to 14), and 64 returns to page state 8 on
     * the first tab.
     */
    private void handleTabKeys() {
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 4: {
                    this.tabIndex = (byte)(this.tabIndex - 1);
                    if (this.tabIndex < 0) {
                        this.tabIndex = (byte)(this.tabStates.length - 1);
                    }
                    this.setState(this.tabStates[this.tabIndex]);
                    break;
                }
                case 8: {
                    this.tabIndex = (byte)(this.tabIndex + 1);
                    this.tabIndex = (byte)(this.tabIndex % this.tabStates.length);
                    this.setState(this.tabStates[this.tabIndex]);
                    break;
                }
                case 16: 
                case 32: {
                    this.setState(this.tabGridStates[this.tabIndex]);
                    break;
                }
                case 64: {
                    this.setState((byte)8);
                    this.tabIndex = 0;
                }
            }
            KeyState.clearKeys();
        }
    }

    /**
     * Marks count heroes as selected, starting at startSlot and wrapping through the three slots;
     * count <= 0 means all three. targetSlot becomes the first non-null hero marked. Returns false
     * if no hero was marked. Example: count 1 at slot 2 marks only heroes[2].
     */
    private boolean selectHeroes(int count, int startSlot) {
        int i;
        if (count <= 0) {
            count = 3;
        }
        // All flags are cleared first, so only the marks from this call remain.
        for (i = 0; i < 3; ++i) {
            if (this.heroes[i] == null) continue;
            this.heroes[i].selected = false;
        }
        boolean first = true;
        for (i = 0; i < count; ++i) {
            if (this.heroes[startSlot] != null) {
                this.heroes[startSlot].selected = true;
                if (first) {
                    first = false;
                    this.targetSlot = (byte)startSlot;
                }
            }
            // Wraps from 2 to 0. For example, count 3 from slot 1 visits 1, 2, 0.
            startSlot = ++startSlot % 3;
        }
        return !first;
    }

    /**
     * Passes keys to the grid of the current tab. Result 2 opens the tab's prompt only when an
     * item is selected: state 15 for tab 9, state 17 for tabs 10 and 11. Result 3 goes back to the
     * tab row and unfocuses and resets the grid.
     */
    private void handleGridKeys() {
        switch (panels[tabIndex].handleInput()) {
            case 2: {
                switch(tabStates[tabIndex]) {
                    case 9:
                        if (panels[0].selectedItem != null) {
                            panels[0].focused = false;
                            setState((byte)15);
                        }
                        break;
                        
                    case 10:
                        if (panels[1].selectedItem != null) {
                            panels[1].focused = false;
                            setState((byte)17);
                        }
                        break;
                        
                    case 11:
                        if (panels[2].selectedItem != null) {
                            panels[2].focused = false;
                            setState((byte)17);
                        }
                        break;
                }
                break;
            }
            case 3: {
                setState(tabStates[tabIndex]);
                ItemGrid itemGrid = panels[tabIndex];
                itemGrid.focused = false;
                itemGrid.reset(false);
                break;
            }
        }
    }

    /**
     * Prompt for tab 9 items. Keys 1 and 2 flip between 15, which leads to previewEquip(), and 16,
     * which leads to the sell amount state 19. Confirm carries out the choice, and key 64
     * refocuses the grid.
     */
    private void handleConfirmKeys() {
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 1: 
                case 2: {
                    this.setState(this.state == 15 ? (byte)16 : (byte)15);
                    break;
                }
                case 16: 
                case 32: {
                    if (this.state == 15) {
                        // previewEquip() moves to state 7 itself when it succeeds. Only a failure
                        // returns to the grid here.
                        if (!this.previewEquip((Item)this.panels[0].selectedItem)) {
                            this.setState((byte)12);
                        }
                    } else {
                        this.setState((byte)19);
                    }
                    break;
                }
                case 64: {
                    this.panels[0].focused = true;
                    this.setState((byte)12);
                }
            }
            KeyState.clearKeys();
        }
    }

    /**
     * Prompt for tabs 10 and 11; keys 1 and 2 flip between 17 and 18. Confirm in 17 uses the item.
     * A tab 10 item marks statsCoords[3] heroes from targetSlot and opens target choice 20. A tab
     * 11 item with a non-zero statsCoords[1] runs that event. Confirm in 18 sells through state
     * 19, except tab 11 items with statsCoords[2] == 0, which show descriptionTable[21].
     */
    private void handleSwapKeys() {
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 1:
                case 2:
                    setState(this.state == 17 ? (byte)18 : (byte)17);
                    break;
                    
                case 16:
                case 32:
                    if (state == 17) {
                        if (tabStates[tabIndex] == 10) {
                            selectHeroes(((Item)this.panels[1].selectedItem).statsCoords[3], targetSlot);
                            setState((byte)20);
                        } else if (tabStates[tabIndex] == 11) {
                            Item item = (Item)this.panels[2].selectedItem;
                            if (item.statsCoords[1] != 0) {
                                // busyCount is lowered before the script and event are queued, so
                                // update() skips key handling while the count is not 1.
                                --this.game.busyCount;
                                this.game.queueScript(new String[]{"`103"}, true);
                                this.game.pausedForInput = true;
                                this.game.runEvent(item.statsCoords[1]);
                            }
                            setState((byte)14);
                        }
                    } else if (tabStates[tabIndex] == 10) {
                        setState((byte)19);
                    } else if (tabStates[tabIndex] == 11) {
                        Item item = (Item)this.panels[2].selectedItem;
                        if (item.statsCoords[2] == 0) {
                            this.game.showDialog(-1, GameUtil.descriptionTable[21], null, true, 0);
                            this.setState((byte)14);
                        } else {
                            setState((byte)19);
                        }
                    }
                    break;
                    
                case 64:
                    this.panels[1].focused = false;
                    this.setState((byte)13);
            }
            KeyState.clearKeys();
        }
    }

    /**
     * Target choice for tab 10 items. Keys 1 and 2 step targetSlot to the previous or next filled
     * slot and re-mark heroes from there. Confirm applies the item, and key 64 goes back to the
     * grid. After a use, pendingTimer holds the screen for 15 frames before state 13.
     */
    private void handleTargetKeys() {
        if (pendingTimer > 0) {
            --pendingTimer;
            if (pendingTimer == 0) {
                setState((byte)13);
            }
            return;
        }
        if (KeyState.getKeys() != 0) {
            int i;
            switch (KeyState.getKeys()) {
                case 1:
                case 2:
                    if (KeyState.getKeys() == 1) {
                        // The do-while skips empty slots. For example, with slot 1 empty, stepping
                        // back from 2 lands on 0. It needs at least one filled slot.
                        do {
                            targetSlot--;
                            if (targetSlot < 0) {
                                targetSlot = 2;
                            }
                        } while(heroes[targetSlot] == null);
                    } else {
                        do {
                            targetSlot++;
                            targetSlot %= 3;
                        } while(heroes[targetSlot] == null);
                    }   
                    // Re-marks heroes from the new slot using the item's statsCoords[3] count. A
                    // one-target item moves its mark, while a count of 0 or less keeps all three
                    // marked.
                    selectHeroes(((Item)this.panels[1].selectedItem).statsCoords[3], this.targetSlot);
                    break;
                    
                case 16:
                case 32:
                    boolean canApply = false;
                    Item item = (Item)this.panels[1].selectedItem;
                    for (i = 0; i < 3; ++i) {
                        // Using the item requires at least one selected hero that meets its condition.
                        if (heroes[i] == null || !heroes[i].selected || !heroes[i].meetsCondition(item)) continue;
                        canApply = true;
                        break;
                    }
                    // Unless statsCoords[1] is 3, any effect pair whose code (statsCoords[4], [6],
                    // ...) is 5 blocks the use.
                    if (canApply && item.statsCoords[1] != 3) {
                        short[] conditions = item.statsCoords;
                        for (i = 4; i < conditions.length; i += 2) {
                            if (conditions[i] != 5) continue;
                            canApply = false;
                            break;
                        }  
                    }
                    if (canApply) {
                        for (i = 0; i < 3; ++i) {
                            if (heroes[i] == null || !heroes[i].selected) continue;
                            // The effect is applied to every selected hero, but only one unit is
                            // consumed below.
                            heroes[i].applySkillEffect(heroes[i], item, true);
                        }
                        // One unit is used, then all grids are refreshed and the 15-frame hold
                        // begins.
                        GameData.changeItemCount(item.id, -1);
                        populateList(-2);
                        pendingTimer = 15;
                        if (item.statsCoords[1] == 3) {
                            // statNames is indexed by each effect code. The pairs from index 4 are
                            // (code, amount).
                            String[] statNames = new String[]{"\u8840\u4e0a\u9650", "\u84dd\u4e0a\u9650", "\u653b\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u66b4\u51fb", "\u901f\u5ea6", "\u547d\u4e2d"};
                            StringBuffer buf = new StringBuffer();
                            for (int j = 4; j < item.statsCoords.length; j += 2) {
                                // Builds "name+amount" for each pair, joined by '|'. For example,
                                // pairs (2, 5) and (0, 30) give statNames[2]+5|statNames[0]+30.
                                buf.append(statNames[item.statsCoords[j]]).append('+').append(item.statsCoords[j + 1]);
                                if (j + 2 >= item.statsCoords.length) continue;
                                buf.append('|');
                            }
                            this.game.showMessage(buf.toString());
                        }
                        break;
                    }
                    // Reached when no selected hero qualifies or a blocking code was found.
                    this.game.showDialog(-1, GameUtil.descriptionTable[11], null, true, 0);
                    break;
                    
                case 64:
                    this.panels[1].focused = true;
                    this.setState((byte)13);
                    break;
            }
            
            KeyState.clearKeys();
        }
    }

    /**
     * Skill carousel in state 23. Choosing a skill without a linked item (statsCoords[8] == -1)
     * shows descriptionTable[13]. Otherwise the carousel hides and purchase prompt 24 opens.
     * Result 3 hides and resets the carousel and returns to page state 22.
     */
    private void handleSkillKeys() {
        switch (skillList.handleInput()) {
            case 2:
                if (((Item)skillList.selectedItem).statsCoords[8] == -1) {
                    this.game.showDialog(-1, GameUtil.descriptionTable[13], null, true, 0);
                } else {
                    this.setState((byte)24);
                    this.skillList.visible = false;
                }
                break;
                
            case 3:
                this.setState((byte)22);
                this.skillList.visible = false;
                this.skillList.reset(false);
                break;
        }
    }

    /**
     * Member page keys in state 26, together with the marquee for the inspected skill. 1 and 2
     * switch member, and 4 and 8 move skillSlot with wrap and measure again. Confirm opens
     * purchase prompt 24 for a skill that has a linked item, and 64 resets both cursors and
     * returns to page state 25.
     */
    private void handleMemberKeys() {
        if (scrollLimit > 0) {
            if (scrollDelay > 0) {
                --scrollDelay;
            } else {
                scrollX -= 2;
                if (scrollX < -scrollLimit) {
                    scrollX = GameUtil.getBoxRect(sprites, 26, 24)[2];
                }
            }
        }
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 1: 
                case 2: {
                    // p % 2 + 1 maps 1 to 2 and 2 to 1.
                    this.partyIndex = (byte)(this.partyIndex % 2 + 1);
                    break;
                }
                case 4: {
                    this.skillSlot = (byte)(this.skillSlot - 1);
                    if (this.skillSlot < 0) {
                        this.skillSlot = 7;
                    }
                    this.resetScroll(3);
                    break;
                }
                case 8: {
                    this.skillSlot = (byte)(this.skillSlot + 1);
                    this.skillSlot = (byte)(this.skillSlot % 8);
                    this.resetScroll(3);
                    break;
                }
                case 16: 
                case 32: {
                    // Confirm is ignored for an empty member or an empty slot.
                    if (this.heroes[this.partyIndex] == null || this.skillSlot >= this.heroes[this.partyIndex].skills.size) break;
                    Item inspect = GameData.getItem(this.heroes[this.partyIndex].skills.data[this.skillSlot]);
                    if (inspect.statsCoords[8] == -1) {
                        this.game.showDialog(-1, GameUtil.descriptionTable[13], null, true, 0);
                        break;
                    }
                    this.setState((byte)24);
                    this.skillList.visible = false;
                    break;
                }
                case 64: {
                    this.skillSlot = 0;
                    this.partyIndex = 1;
                    this.setState((byte)25);
                }
            }
            KeyState.clearKeys();
        }
    }

    /**
     * Purchase prompt (state 24) for a skill's linked item. The price is the linked item's price,
     * paid in game.coins, not game.money.
     */
    private void handleSkillBuyKeys() {  
        // Footer marquee, wrapping to the width of layer 24 entity 1.
        if (scrollLimit > 0) {
            if (scrollDelay > 0) {
                --scrollDelay;
            } else {
                scrollX -= 2;
                if (scrollX < -scrollLimit) {
                    scrollX = GameUtil.getBoxRect(sprites, 24, 1)[2];
                }
            }
        }
        if (KeyState.getKeys() != 0) {
            boolean done = false;
            switch (KeyState.getKeys()) {
                case 16: 
                case 32: {
                    // The skill comes from the same source paintSkillPage() used: the list
                    // selection on page 22, otherwise the member's slot.
                    Item skill = this.subStates[this.subIndex] == 22 ? (Item)this.skillList.selectedItem : GameData.getItem(this.heroes[this.partyIndex].skills.data[this.skillSlot]);
                    Item learned = GameData.getItem(skill.statsCoords[8]);
                    // With too few coins the no-money event runs with lastResult 1, and done stays
                    // false so the prompt stays open.
                    if (this.game.coins < learned.price) {
                        --this.game.busyCount;
                        this.game.queueScript(new String[]{"`103"}, true);
                        this.game.lastResult = 1;
                        this.game.runEvent(GameUtil.noMoneyEvent);
                        this.game.queueScript(new String[]{"`73", GameUtil.descriptionTable[28]}, true);
                        break;
                    }
                    // Pays, replaces the skill on heroes[0] for the skill page or on the shown
                    // member, then rebuilds the carousel so its entries match the new skills.
                    this.game.addCoins(-learned.price, false);
                    if (this.subStates[this.subIndex] == 22) {
                        this.heroes[0].replaceSkill(skill);
                    } else {
                        this.heroes[this.partyIndex].replaceSkill(skill);
                    }
                    this.refreshSkillList();
                    done = true;
                    this.game.showDialog(-1, new StringBuffer().append(learned.name).append(GameUtil.descriptionTable[0]).toString(), null, true, 0);
                    break;
                }
                case 64: {
                    done = true;
                }
            }
            if (done) {
                // Returns to where the prompt was opened: 26 for the member page, 23 for the skill
                // list.
                switch (this.subStates[this.subIndex]) {
                    case 25: {
                        this.setState((byte)26);
                        break;
                    }
                    case 22: {
                        this.setState((byte)23);
                    }
                }
            }
            KeyState.clearKeys();
        }
    }

    /**
     * Keys for the current task carousel. States 30 and 31 are treated alike in update() and
     * setState(), so the carousel is chosen from taskTabIndex. Choosing a task of kind 2 or 3
     * opens detail state 32, and other kinds stay in the list. When the carousel returns 0, keys 4
     * and 8 both toggle between the two tabs. Result 3 returns to tab row 29 on the first tab.
     */
    private void handleTaskListKeys() {
        ItemCarousel list = this.taskTabStates[this.taskTabIndex] == 30 ? this.leftList : this.rightList;
        switch (list.handleInput()) {
            case 2: {
                Item selected = (Item)list.selectedItem;
                ItemTemplate task = GameData.tasks[selected.id];
                if (task.kind != 2 && task.kind != 3) break;
                this.setState((byte)32);
                break;
            }
            case 0: {
                if (KeyState.getKeys() != 4 && KeyState.getKeys() != 8) break;
                this.taskTabIndex++;
                this.taskTabIndex %= this.taskTabStates.length;
                this.setState(this.taskTabStates[this.taskTabIndex] == 30 ? (byte)31 : (byte)30);
                KeyState.clearKeys();
                break;
            }
            case 3: {
                this.setState((byte)29);
                this.taskTabIndex = 0;
            }
        }
    }

    /**
     * Runs both scrolls of the detail view. The body waits scrollTimer frames, decides once
     * whether it overflows, then moves up 1 pixel per frame and restarts once its end has left the
     * top. The details line runs the usual marquee. Keys 16, 32 and 64 all return to the tab's
     * list state.
     */
    private void handleTaskDetailKeys() {
        if (scrollState != 0) {
            if (scrollTimer > 0) {
                --scrollTimer;
            } else {
                short[] box = GameUtil.getBoxRect(sprites, 32, 0);
                if (scrollState == -1) {
                    // scroll the body text only if it is taller than its box
                    scrollState = (byte)(textEndY - box[1] > box[3] ? 1 : 0);
                } else {
                    --textScroll;
                    if (textEndY < box[1]) {
                        // The body is drawn at box top + textScroll, so a value of box height
                        // restarts it just below the box.
                        textScroll = box[3];
                    }
                }
            }
        }
        if (scrollLimit > 0) {
            if (scrollDelay > 0) {
                --scrollDelay;
            } else {
                scrollX = (short)(scrollX - 2);
                if (scrollX < -scrollLimit) {
                    scrollX = GameUtil.getBoxRect(sprites, 32, 1)[2];
                }
            }
        }
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 16: 
                case 32: 
                case 64: {
                    this.setState(this.taskTabStates[this.taskTabIndex]);
                }
            }
            KeyState.clearKeys();
        }
    }

    /**
     * Per-frame driver. It does nothing until enter(). After that, and only while no dialog box is
     * open and busyCount is exactly 1, it advances animFrame and handles keys for the current
     * state. Most branches clear the keys after acting. The amount prompts return before clearing,
     * so a held direction key repeats.
     */
    public final void update() {
        if (!this.entered) {
            return;
        }
        if (this.game.dialogBox.isClosed() && this.game.busyCount == 1) {
            this.animFrame = (byte)(this.animFrame + 1);
            this.animFrame = (byte)(this.animFrame % 4);
            switch (this.state) {
                // State 2 is the slot row of the equipment page, with the description marquee. 4
                // and 8 move the slot and measure again. Confirm opens prompt 4 for an empty slot
                // or 5 for a filled one, and 64 returns to page state 1.
                case 2: {
                    if (this.scrollLimit > 0) {
                        if (this.scrollDelay > 0) {
                            --this.scrollDelay;
                        } else {
                            this.scrollX += -2;
                            if (this.scrollX < -this.scrollLimit) {
                                this.scrollX = GameUtil.getBoxRect(this.sprites, 1, 8)[2];
                            }
                        }
                    }
                    if (KeyState.getKeys() != 0) {
                        switch (KeyState.getKeys()) {
                            case 4: {
                                this.cursor--;
                                if (this.cursor < 0) {
                                    this.cursor = (short)(GameUtil.equipSlotCount - 1);
                                }
                                this.resetScroll(0);
                                break;
                            }
                            case 8: {
                                this.cursor = (short)(this.cursor + 1);
                                this.cursor = (short)(this.cursor % GameUtil.equipSlotCount);
                                this.resetScroll(0);
                                break;
                            }
                            case 16: 
                            case 32: {
                                this.setState(this.heroes[0].equipped[this.cursor] == -1 ? (byte)4 : (byte)5);
                                break;
                            }
                            case 64: {
                                this.cursor = 0;
                                this.setState((byte)1);
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                // State 3 is the card list for the slot. A choice tries the card with
                // previewEquip(). A choice with no selection, or result 3, goes back to the slot
                // row.
                case 3: {
                    switch (this.detailPanel.handleInput()) {
                        case 2: {
                            if (this.detailPanel.selectedItem != null) {
                                // previewEquip() moves to state 7 on success. On failure the list
                                // stays open.
                                this.previewEquip((Item)this.detailPanel.selectedItem);
                                break;
                            }
                            this.setState((byte)2);
                            break;
                        }
                        case 3: {
                            this.setState((byte)2);
                        }
                    }
                    break;
                }
                // State 4 is the empty-slot prompt: confirm opens the card list and 64 returns to
                // the slot row.
                case 4: {
                    if (KeyState.getKeys() != 0) {
                        switch (KeyState.getKeys()) {
                            case 16: 
                            case 32: {
                                this.setState((byte)3);
                                break;
                            }
                            case 64: {
                                this.setState((byte)2);
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                // States 5 and 6 are the filled-slot prompt, and 1 and 2 flip the choice. Confirm
                // in 5 opens the card list. Confirm in 6 removes the equipped card with
                // learnCard(..., false) and then falls through into the 64 branch, back to the
                // slot row.
                case 5: 
                case 6: {
                    if (KeyState.getKeys() != 0) {
                        switch (KeyState.getKeys()) {
                            case 1: 
                            case 2: {
                                this.setState(this.state == 5 ? (byte)6 : (byte)5);
                                break;
                            }
                            case 16: 
                            case 32: {
                                if (this.state == 5) {
                                    this.setState((byte)3);
                                    break;
                                }
                                this.heroes[0].learnCard(GameData.getItem(this.heroes[0].equipped[this.cursor]), false);
                            }
                            case 64: {
                                this.setState((byte)2);
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                // State 7 confirms the previewed card. From the equipment page (page 1) the card
                // from the list is equipped and the slot list refreshed. From the item page (8)
                // the grid's card is equipped and a message shown. Key 64 returns to the list the
                // preview came from.
                case 7: {
                    if (KeyState.getKeys() != 0) {
                        switch (KeyState.getKeys()) {
                            case 16: 
                            case 32: {
                                switch (this.subStates[this.subIndex]) {
                                    case 1: {
                                        this.heroes[0].learnCard((Item)this.detailPanel.selectedItem, true);
                                        this.populateList(3);
                                        this.setState((byte)2);
                                        break;
                                    }
                                    case 8: {
                                        Item card = (Item)this.panels[0].selectedItem;
                                        this.heroes[0].learnCard(card, true);
                                        this.game.showDialog(-1, new StringBuffer().append(card.name).append(GameUtil.descriptionTable[1]).toString(), null, true, 0);
                                        this.setState((byte)12);
                                        // Only the type 0 grid is refreshed, since only its stock
                                        // changed.
                                        this.populateList(0);
                                    }
                                }
                                break;
                            }
                            case 64: {
                                switch (this.subStates[this.subIndex]) {
                                    case 1: {
                                        this.setState((byte)3);
                                        break;
                                    }
                                    case 8: {
                                        this.setState((byte)12);
                                    }
                                }
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                case 9: 
                case 10: 
                case 11: {
                    this.handleTabKeys();
                    break;
                }
                case 12: 
                case 13: 
                case 14: {
                    this.handleGridKeys();
                    break;
                }
                case 15: 
                case 16: {
                    this.handleConfirmKeys();
                    break;
                }
                // Top-level pages: 4 and 8 cycle subIndex through subStates with wrap, confirm
                // enters the page's first inner state, and 64 leaves the screen through exit().
                case 1: 
                case 8: 
                case 22: 
                case 25: 
                case 29: {
                    if (KeyState.getKeys() != 0) {
                        switch (KeyState.getKeys()) {
                            case 4: {
                                this.subIndex--;
                                if (this.subIndex < 0) {
                                    this.subIndex = (byte)(this.subStates.length - 1);
                                }
                                this.setState(this.subStates[this.subIndex]);
                                break;
                            }
                            case 8: {
                                this.subIndex++;
                                this.subIndex %= this.subStates.length;
                                this.setState(this.subStates[this.subIndex]);
                                break;
                            }
                            case 16: 
                            case 32: {
                                switch (this.state) {
                                    case 8: {
                                        this.setState(this.tabStates[this.tabIndex]);
                                        break;
                                    }
                                    case 1: {
                                        this.setState((byte)2);
                                        break;
                                    }
                                    case 22: {
                                        this.setState((byte)23);
                                        break;
                                    }
                                    case 25: {
                                        this.setState((byte)26);
                                        break;
                                    }
                                    case 29: {
                                        this.setState((byte)30);
                                    }
                                }
                                break;
                            }
                            case 64: {
                                this.exit();
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                case 17: 
                case 18: {
                    this.handleSwapKeys();
                    break;
                }
                case 19: 
                case 36: {
                    // States 19 and 36 choose an amount. limit is the stock left for a sale, and
                    // 99 minus the current stock for a purchase; for example, 99 - 95 allows at
                    // most 4 items.
                    int limit;
                    if (KeyState.getKeys() != 0) {
                        Item selection;
                        if (this.state == 19) {
                            int tabIdx = -1;
                            switch (this.tabGridStates[this.tabIndex]) {
                                case 12: {
                                    tabIdx = 0;
                                    break;
                                }
                                case 13: {
                                    tabIdx = 1;
                                    break;
                                }
                                case 14: {
                                    tabIdx = 2;
                                }
                            }
                            selection = (Item)this.panels[tabIdx].selectedItem;
                            limit = selection.total - selection.used;
                        } else {
                            selection = (Item)this.shopPanel.selectedItem;
                            limit = 99 - selection.total;
                        }
                        switch (KeyState.getKeys()) {
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                                // held direction keys change the amount every third frame
                                this.amountStep = (byte)(++this.amountStep % 3);
                                // While a key is held, amountStep counts 1, 2, 0, 1, ..., so the
                                // first press acts at once and a held key repeats every third
                                // frame. The early returns skip clearKeys() and the reset to 0
                                // below, so the key stays held.
                                if (this.amountStep == 1) {
                                    switch (KeyState.getKeys()) {
                                        case 1: {
                                            if (this.amount > 1) {
                                                --this.amount;
                                                return;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (this.amount < limit) {
                                                ++this.amount;
                                                return;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            // Steps of 10 apply only when the result stays within
                                            // 1 to limit: down needs amount > 10 and up needs
                                            // amount < limit - 9. With limit 25, amount 15 can go
                                            // to 25 but 16 cannot.
                                            if (this.amount > 10) {
                                                this.amount += -10;
                                                return;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            if (this.amount < limit - 9) {
                                                this.amount += 10;
                                            }
                                        }
                                    }
                                }
                                return;
                            case 16:
                            case 32:
                            case 64:
                                if (this.state == 19) {
                                    if (KeyState.getKeys() != 64) {
                                        // Sale: the stock drops by amount and the money rises by
                                        // price / 5 per unit, the same figure paintItems() shows.
                                        GameData.changeItemCount(selection.id, -this.amount);
                                        int sold = selection.price / 5 * this.amount;
                                        this.game.addMoney(sold, false);
                                        StringBuffer buf = new StringBuffer();
                                        buf.append(GameUtil.descriptionTable[22]).append(selection.name).append(this.amount).append("\u4e2a\\n").append(GameUtil.descriptionTable[3]).append(sold).append("\\d");
                                        this.game.showDialog(-1, buf.toString(), null, true, 0);
                                        // All grids are refreshed so the sold stock shows at once.
                                        this.populateList(-2);
                                    }
                                    // Tab 9 returns to grid 12, and every other tab to grid 13.
                                    this.setState(this.tabStates[this.tabIndex] == 9 ? (byte)12 : (byte)13);
                                    break;
                                }
                                boolean bought = true;
                                if (KeyState.getKeys() != 64) {
                                    // The cost is price times amount, e.g. 3 at price 40 costs
                                    // 120. With too little money the no-money event runs with
                                    // lastResult 0 and the prompt stays. A purchase or key 64
                                    // returns to the shop grid.
                                    int cost = selection.price * this.amount;
                                    if (cost > this.game.money) {
                                        --this.game.busyCount;
                                        this.game.queueScript(new String[]{"`103"}, true);
                                        this.game.lastResult = 0;
                                        this.game.runEvent(GameUtil.noMoneyEvent);
                                        this.game.queueScript(new String[]{"`73", GameUtil.descriptionTable[17]}, true);
                                        bought = false;
                                    } else {
                                        GameData.changeItemCount(selection.id, this.amount);
                                        this.game.addMoney(-cost, false);
                                        StringBuffer buf = new StringBuffer();
                                        buf.append(GameUtil.descriptionTable[5]).append(selection.name).append(this.amount).append(GameUtil.descriptionTable[23]);
                                        this.game.showDialog(-1, buf.toString(), null, true, 0);
                                    }
                                }
                                if (bought) {
                                    this.setState((byte)35);
                                }
                                break;
                        }
                        KeyState.clearKeys();
                    }
                    // Reached with no key held or after a confirm, so the next direction press
                    // acts at once.
                    this.amountStep = 0;
                    break;
                }
                case 20: {
                    this.handleTargetKeys();
                    break;
                }
                case 23: {
                    this.handleSkillKeys();
                    break;
                }
                case 24: {
                    this.handleSkillBuyKeys();
                    break;
                }
                case 26: {
                    this.handleMemberKeys();
                    break;
                }
                case 30: 
                case 31: {
                    this.handleTaskListKeys();
                    break;
                }
                case 32: {
                    this.handleTaskDetailKeys();
                    break;
                }
                // State 33 is a six-row choice. Confirm stores the box style of layer 33 entity
                // cursor in game.lastResult, 64 stores -1, and both leave through exit().
                case 33: {
                    if (KeyState.getKeys() != 0) {
                        switch (KeyState.getKeys()) {
                            case 1: {
                                this.cursor = (short)(this.cursor - 1);
                                if (this.cursor < 0) {
                                    this.cursor = 5;
                                }
                                break;
                            }
                            case 2: {
                                this.cursor = (short)(this.cursor + 1);
                                this.cursor = (short)(this.cursor % 6);
                                break;
                            }
                            case 16:
                            case 32: {
                                this.game.lastResult = this.sprites.getBoxStyle(33, 0 + this.cursor);
                                this.exit();
                                break;
                            }
                            case 64: {
                                this.game.lastResult = -1;
                                this.exit();
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                // Shop grid: a choice with a selected item opens buy prompt 36, and result 3
                // leaves the screen.
                case 35: {
                    switch (shopPanel.handleInput()) {
                        case 2:
                            if (shopPanel.selectedItem != null) {
                                setState((byte)36);
                                shopPanel.focused = false;
                            }
                            break;
                            
                        case 3:
                            exit();
                            break;
                    }
                    break;
                }
                case 37: 
                case 38: {
                    // Save/load slot menu. dialogState 0 picks slot 0 to 2 and asks the first
                    // question. 1 reads its answer from game.lastResult, where 0 accepts. 2 reads
                    // the overwrite answer in state 37, and 3 exits on the next frame.
                    switch (this.dialogState) {
                        case 2: {
                            if (this.game.lastResult == 0) {
                                this.game.saveOrLoad(this.menuIndex, true);
                                this.dialogState = 3;
                                break;
                            }
                            this.dialogState = 0;
                            break;
                        }
                        case 3: {
                            this.exit();
                            break;
                        }
                        case 1: {
                            if (this.game.lastResult == 0) {
                                // Slot names ending with descriptionTable[29] are written at once
                                // in state 37 and refused with descriptionTable[36] in state 38.
                                // Other slots get a second question before saveOrLoad(..., true)
                                // in state 37, or go straight to saveOrLoad(..., false) in state
                                // 38.
                                if (this.saveNames[this.menuIndex].endsWith(GameUtil.descriptionTable[29])) {
                                    if (this.state == 37) {
                                        this.game.saveOrLoad(this.menuIndex, true);
                                        this.dialogState = 3;
                                    } else {
                                        this.game.showDialog(-1, GameUtil.descriptionTable[36], null, true, 0);
                                        this.dialogState = 0;
                                    }
                                    break;
                                }
                                if (this.state == 37) {
                                    this.game.showDialog(-1, GameUtil.descriptionTable[37], GameUtil.descriptionTable[44], false, 0);
                                    this.dialogState = 2;
                                    break;
                                }
                                this.game.saveOrLoad(this.menuIndex, false);
                                this.dialogState = 3;
                                break;
                            }
                            this.dialogState = 0;
                            break;
                        }
                        case 0: {
                            if (KeyState.getKeys() != 0) {
                                switch (KeyState.getKeys()) {
                                    case 1: {
                                        this.menuIndex = (byte)(this.menuIndex - 1);
                                        if (this.menuIndex < 0) {
                                            this.menuIndex = 2;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        this.menuIndex = (byte)(this.menuIndex + 1);
                                        this.menuIndex = (byte)(this.menuIndex % 3);
                                        break;
                                    }
                                    case 16: 
                                    case 32: {
                                        // The question is descriptionTable[38] in state 37 and
                                        // [34] in state 38, with descriptionTable[43] as the
                                        // second text.
                                        this.game.showDialog(-1, GameUtil.descriptionTable[this.state == 37 ? 38 : 34], GameUtil.descriptionTable[43], false, 0);
                                        this.dialogState = 1;
                                        break;
                                    }
                                    case 64: {
                                        this.exit();
                                    }
                                }
                                KeyState.clearKeys();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 40: {
                    if (KeyState.getKeys() != 0) {
                        Overlay music = this.game.owner.music;
                        switch (KeyState.getKeys()) {
                            case 4: {
                                // The volume moves in steps of 10 and stays at 0 or above. Reaching
                                // 0 also sets the flag.
                                if (music.volume > 9) {
                                    music.setVolume(music.volume - 10);
                                    if (music.volume != 0) break;
                                    music.setMuted(true);
                                }
                                break;
                            }
                            case 8: {
                                // Raising works only below 91: 90 becomes 100, while 95 stays.
                                // Raising also clears the mute flag first.
                                if (music.volume >= 91) break;
                                if (music.muted) {
                                    music.setMuted(false);
                                }
                                music.setVolume(music.volume + 10);
                                break;
                            }
                            case 16: 
                            case 32: 
                            case 64: {
                                // Cancel restores the volume and mute flag saved in enter();
                                // confirm stores the volume in "syscfg", as the title's page does.
                                if (KeyState.getKeys() == 64) {
                                    music.setVolume(this.savedVolume);
                                    music.setMuted(this.savedMuted);
                                } else {
                                    this.game.owner.pauseScene.persistSettings(true);
                                }
                                this.exit();
                            }
                        }
                        KeyState.clearKeys();
                    }
                    break;
                }
                case 41: 
                case 42: {
                    // The help text modes leave when the dialog reports result 1 or 2.
                    switch (this.dialog.getResult()) {
                        case 1: 
                        case 2: {
                            this.exit();
                        }
                    }
                }
            }
        }
    }

    // Equips the item on a trial basis to record the stat changes, then restores the previous equipment.
    private boolean previewEquip(Item it) {
        // Returns true and moves to state 7 when the item can be worn. statDeltas then holds the
        // stat gains in statIndices order. Otherwise it returns false, and learnCard results 1 to
        // 3 show their own messages.
        int i;
        if (this.statDeltas == null) {
            this.statDeltas = new int[8];
        }
        // statsCoords[1] is the card's slot. The card already there is kept so it can be put back
        // after the trial.
        short oldEquip = this.heroes[0].equipped[it.statsCoords[1]];
        int[] statIndices = new int[]{2, 4, 7, 8, 11, 12, 10, 9};
        // Takes a snapshot of eight stats before the trial, in statIndices order.
        for (i = 0; i < 8; ++i) {
            this.statDeltas[i] = this.heroes[0].stats[statIndices[i]];
        }
        int oldHp = this.heroes[0].stats[1];
        int oldMp = this.heroes[0].stats[3];
        // A learnCard() result of 0 means the card was put on. The result is kept in i to choose
        // the message below.
        if ((i = this.heroes[0].learnCard(it, true)) == 0) {
            for (int j = 0; j < 8; ++j) {
                // Each delta is after minus before. For example, stats[7] going from 40 to 46
                // stores 6 at index 2.
                this.statDeltas[j] = this.heroes[0].stats[statIndices[j]] - this.statDeltas[j];
            }
            // Puts the previous card back, or takes the trial card off when the slot was empty.
            if (oldEquip != -1) {
                this.heroes[0].learnCard(GameData.getItem(oldEquip), true);
            } else {
                this.heroes[0].learnCard(it, false);
            }
            // Passes the pre-trial values of stats 1 and 3 back through modifyStat(), as the trial
            // equip may have changed them.
            this.heroes[0].modifyStat(1, oldHp, true);
            this.heroes[0].modifyStat(3, oldMp, true);
            this.setState((byte)7);
            return true;
        }
        if (i > 0 && i < 4) {
            // Codes 1, 2 and 3 map to descriptionTable entries 14, 15 and 19. Other non-zero codes
            // show nothing.
            int[] messageIds = new int[]{14, 15, 19};
            this.game.showDialog(-1, GameUtil.descriptionTable[messageIds[i - 1]], null, true, 0);
        }
        return false;
    }
}
