/*
 * Lays out and paints one dialogue box on a 240x320 screen, with optional portrait, a choice list
 * and a character-by-character text reveal. show() picks one of four layouts (centred lines from
 * "|" splits, centred header text, a 3-line bar along the bottom, or a compact box at configurable
 * coordinates), computes size and position, and resets the reveal counters. paint() draws the
 * frame, icon and list, then walks the text, interpreting backslash commands. It draws only
 * characters from shownChars up to maxChars and stops once lineCount lines are full. paint writes
 * textLength and finished back, so after each pass they record where the visible page ended.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {

	public RpgGame host;

	/**
	 * Set by show; while true, further show calls are ignored and isClosed reports false.
	 */
	boolean active;

	private boolean hasText;

	public boolean compact;

	// when set, nothing is drawn while the box is inactive
	public boolean persistent = true;

	private int x;

	private int y;

	public String text;

	/**
	 * Index where the visible page starts: paint does not draw characters before it, but still
	 * applies their colour and bold commands.
	 */
	int shownChars;

	/**
	 * Scan limit for paint. show sets it to the full text length; paint lowers it to the point
	 * where a page overflowed, and later passes stop there.
	 */
	int textLength;

	public boolean hasHeader;

	/**
	 * Starts true in show. paint clears it when the page fills or the scan passes the end of the
	 * text, and only then draws the continue arrow.
	 */
	boolean finished;

	byte arrowBob;

	/**
	 * Cap on characters drawn per paint. It is compared against a counter that starts at
	 * shownChars, so it acts as an absolute position in the text; show resets it to 0.
	 */
	int maxChars;

	int revealedChars;

	int duration;

	private int boxWidth;

	private int boxHeight;

	Image arrowIcon;

	Image iconImage;

	private boolean iconOnRight;

	/**
	 * Number of lines one page may hold; overflowing it ends the page in paint.
	 */
	private byte lineCount;

	/**
	 * Compact-mode overrides: maxLines, fixedX, fixedY and maxWidth each fall back to a GameUtil
	 * default while left at -1 (maxLines and maxWidth also when 0).
	 */
	public int maxLines = -1;

	public int fixedX = -1;

	public int fixedY = -1;

	public int maxWidth = -1;

	boolean opening;

	/**
	 * The opening animation's starting rectangle is derived from these tenths of the box size.
	 */
	short cellWidth;

	short cellHeight;

	short innerX;

	short innerY;

	short innerWidth;

	short innerHeight;

	/**
	 * Holds the list frame height split into quotient and remainder by 5; see show.
	 */
	short[] listFrameGrowth;

	byte openFrame;

	boolean dismissed;

	ItemCarousel itemList;

	private boolean lined;

	/**
	 * Per-line indent that centres each laid-out line; read only when hasHeader or lined is set.
	 */
	public short[] lineOffsets;

	public DialogBox(RpgGame host) {
		this.host = host;
		arrowIcon = GameData.loadImage("system/2");
	}

	public final boolean isClosed() {
		if (!active) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ignored while a box is already open. Each opening raises host.busyCount and
	 * host.pendingBilling by one. A duration of 0 falls back to GameUtil.defaultTextDuration.
	 */
	public final void show(int iconKey, String text, String items,
			boolean hasHeader, boolean lined, int duration) {
		if (active) {
			return;
		}
		host.busyCount++;
		host.pendingBilling++;
		hasText = true;
		this.text = text;
		this.hasHeader = hasHeader;
		dismissed = false;
		// hasText was just set, so every non-compact box starts with the opening animation.
		opening = (hasText && !compact);
		this.duration = ((duration == 0) ? GameUtil.defaultTextDuration : duration);
		revealedChars = 0;
		finished = true;
		active = true;
		maxChars = 0;
		this.lined = lined;
		revealedChars = 0;
		textLength = 0;
		shownChars = 0;
		if (this.lined) {
			// The Java literal "\\n" is a backslash followed by n, which paint treats as a
			// line-break command, so each "|" becomes a forced new line.
			this.text = GameUtil.replaceAll(this.text, "|", "\\n");
			iconImage = null;
			boxWidth = 144 + 30;
			IntList lineWidths = GameUtil.layoutText(this.text, boxWidth);
			lineOffsets = new short[lineWidths.size];
			for (int i = 0; i < lineWidths.size; i++) {
				// Shift binds looser than minus, so this is half the free space: a 100-pixel line
				// in the 174-pixel area gets offset 37.
				lineOffsets[i] = (short) (boxWidth - lineWidths.data[i] >> 1);
			}
			// Adds 9 pixels of padding per side, matching paint's lineX = x + 9. For 3 lines:
			// height 3*21+5 = 68, x = (240-192)/2 = 24, y = (320-68)/2 = 126.
			boxWidth += 18;
			boxHeight = lineOffsets.length * (18 + 3) + 8 - 3;
			x = 240 - boxWidth >> 1;
			y = 320 - boxHeight >> 1;
			lineCount = (byte) lineWidths.size;
		} else {
			if (items != null) {
				listFrameGrowth = new short[2];
				Vector itemVector = new Vector();
				int nameWidth = 0;
				int textWidth = 0;
				int sepIndex;
				boolean isLast = false;
				while (true) {
					// Splits items on "|". A trailing "|" or an empty string ends the loop without
					// adding an empty entry; the last piece without a separator sets isLast.
					if ((sepIndex = items.indexOf("|")) == -1) {
						if ((sepIndex = items.length()) == 0) {
							break;
						}
						isLast = true;
					}
					Item entry = new Item(-1, 0, items.substring(0, sepIndex),
							"", 0, null, new short[] { -1 });
					if ((nameWidth = GameUtil.measureTextWidth(entry.name)) > textWidth) {
						textWidth = nameWidth;
					}
					itemVector.addElement(entry);
					if (isLast) {
						break;
					}
					items = items.substring(sepIndex + 1, items.length());
				}
				// Adds 22 pixels to the widest name. If the framed width (name width plus 32)
				// exceeds 192, the list width is clamped to 160.
				textWidth += 18 + 4;
				if (textWidth + 32 > 192) {
					textWidth = 160;
				}
				int rows = itemVector.size() > 4 ? 4 : itemVector.size();
				short rowHeight = (short) (rows * 20 + 4 + 2);
				// Centres the 32-pixel-wider frame and moves the list 10 pixels inside it.
				// Example: widest name 60 gives width 82, listX = (240-114)/2+10 = 73; three rows
				// give height 66 and yPos = (320-86)/2+10 = 127.
				int listX = ((240 - (textWidth + 32)) >> 1) + 10;
				int yPos = ((320 - (rowHeight + 16 + 4)) >> 1) + 10;
				short bounds[] = { (short) listX, (short) yPos,
						(short) textWidth, rowHeight };
				// A second rectangle, 8 pixels wide and as tall as the list, placed 4 pixels right
				// of it.
				short frame[] = { (short) (listX + textWidth + 4), (short) yPos,
						8, rowHeight };
				itemList = new ItemCarousel(bounds, frame, null, false);
				itemList.setItems(itemVector);
				// Splits the list frame height (rows plus 20 pixels of border) into a fifth and a
				// remainder. The remainder is the height used for the opening list frame in paint.
				listFrameGrowth[0] = (short) ((itemList.bounds[3] + 16 + 4) / 5);
				listFrameGrowth[1] = (short) ((itemList.bounds[3] + 16 + 4) % 5);
			}
			int w = 0;
			if (hasHeader) {
				boxWidth = 144 + 30;
				IntList lineWidths = GameUtil.layoutText(this.text, boxWidth);
				lineOffsets = new short[lineWidths.size];
				for (int i = 0; i < lineWidths.size; i++) {
					if (lineWidths.data[i] > w) {
						w = lineWidths.data[i];
					}
				}
				for (int i = 0; i < lineWidths.size; i++) {
					// Unlike the lined layout, lines are centred against the widest line, and the
					// box shrinks to that width plus 18.
					lineOffsets[i] = (short) (w - lineWidths.data[i] >> 1);
				}
				boxWidth = w + 18;
				boxHeight = lineOffsets.length * (18 + 3) + 8 - 3;
				x = 240 - boxWidth >> 1;
				y = 320 - boxHeight >> 1;
				textLength = this.text.length();
				lineCount = (byte) lineWidths.size;
			} else {
				boxWidth = 240;
				// Compact boxes take maxLines when it is positive, otherwise GameUtil.compactLines.
				// Normal boxes always show 3 lines at the bottom of the screen.
				lineCount = compact ? (byte) (maxLines > 0 ? maxLines
						: GameUtil.compactLines) : (byte) 3;
				// Each line takes 21 pixels plus 5 overall; a normal 3-line box is 68 tall and
				// sits at y = 252, flush with the screen bottom.
				boxHeight = lineCount * (18 + 3) + 8 - 3;
				if (!compact) {
					x = 0;
					y = 320 - boxHeight;
				} else {
					x = (fixedX >= 0) ? fixedX : GameUtil.compactX;
					y = (fixedY >= 0) ? fixedY : GameUtil.compactY;
				}
			}
			// Key -1 means no portrait; otherwise the image is looked up under the key's decimal
			// string.
			iconImage = (iconKey == -1) ? null : (Image) GameData
					.peekImage(Integer.toString(iconKey));
			int i = 0;
			iconOnRight = false;
			// iconOnRight is set (the icon drawn right-aligned at x=240) when its key appears in
			// GameUtil.rightPortraits.
			if (iconKey != -1 && GameUtil.rightPortraits != null) {
				for (i = 0; i < GameUtil.rightPortraits.length; i++) {
					if (GameUtil.rightPortraits[i] == iconKey) {
						iconOnRight = true;
						break;
					}
				}
			}
		}
		textLength = this.text.length();
		if (opening) {
			// Boxes under 11 pixels in either dimension can't be cut into tenths, so they skip the
			// opening animation entirely.
			if (boxWidth < 11 || boxHeight < 11) {
				opening = false;
				return;
			}
			openFrame = 0;
			// Starts from a small centre rectangle made of the remainders: a 192-wide box gives
			// cellWidth 19, innerX = x+95, innerWidth = 2.
			cellWidth = (short) (boxWidth / 10);
			cellHeight = (short) (boxHeight / 10);
			innerX = (short) (x + cellWidth * 5);
			innerY = (short) (y + cellHeight * 5);
			innerWidth = (short) (boxWidth - cellWidth * 10);
			innerHeight = (short) (boxHeight - cellHeight * 10);
		}
	}

	public final void paint(Graphics g) {
		// A box with persistent cleared keeps painting even after active goes false.
		if (!active && persistent) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		if (hasText && !compact) {
			// While opening, only the growing frames are drawn; text, icon and list wait until
			// opening ends.
			if (opening) {
				if (text.length() != 0) {
					GameUtil.drawPanelFrame(g, (hasHeader || lined) ? 1 : 0,
							innerX, innerY, innerWidth, innerHeight);
				}
				if (itemList != null) {
					GameUtil.drawPanelFrame(g, 1, itemList.bounds[0] - 10,
							itemList.bounds[1] - 10, itemList.bounds[2] + 16 + 4
									+ 8 + 4, listFrameGrowth[1]);
				}
				return;
			}
			if (text.length() != 0) {
				GameUtil.drawPanelFrame(g, (hasHeader || lined) ? 1 : 0, x, y,
						boxWidth, boxHeight);
			}
		}
		int linesUsed = 0;
		// Text starts 9 pixels in and 4 down, inside the 18-pixel horizontal padding that show
		// adds.
		int lineX = x + 9;
		int penY = y + 4;
		if (iconImage != null) {
			// The portrait's top is placed at y+1 minus its height, so it rests on the box's top
			// edge, at the left or right screen edge.
			g.drawImage(iconImage, iconOnRight ? 240 : 0,
					(penY - iconImage.getHeight()) - 3, Graphics.TOP | (iconOnRight ? Graphics.RIGHT
							: Graphics.LEFT));
		}
		if (itemList != null) {
			GameUtil.drawPanelFrame(g, 1, itemList.bounds[0] - 10,
					itemList.bounds[1] - 10, itemList.bounds[2] + 16 + 4 + 8 + 4,
					itemList.bounds[3] + 16 + 4);
			itemList.paint(g);
		}
		g.setColor(GameUtil.textColor);
		int penX = lineX;
		boolean bold = false;
		int i = 0;
		int lineIndex = 0;
		// drawn counts from shownChars, so the maxChars check below compares positions, not
		// characters drawn in this pass.
		int drawn = shownChars;
		if (hasHeader || lined) {
			penX += lineOffsets[lineIndex];
		}
		for (; i < textLength; i++) {
			char ch = text.charAt(i);
			int cmd;
			// A backslash takes the next character as a command: a digit selects a palette colour,
			// n breaks the line, f/g switch bold on/off, b/c select highlight or normal colour, e
			// and d draw inline icons, and a quote prints a literal quote.
			if (ch == '\\') {
				cmd = text.charAt(i + 1);
				if (cmd >= '0' && cmd <= '9') {
					g.setColor(GameUtil.colorPalette[cmd - '0']);
				} else {
					switch (cmd) {
					case '"':
						break;
					case 'n':
						// lineIndex counts every break from the start of the text, so lineOffsets
						// stays aligned even for lines before shownChars. Only breaks on the
						// visible page move the pen.
						lineIndex++;
						if (i >= shownChars) {
							if (++linesUsed >= lineCount) {
								finished = false;
								// Page full: textLength is cut to just past the backslash, so the
								// for-loop increment ends the scan there.
								textLength = i + 1;
								continue;
							}
							penX = (lineX);
							if (hasHeader || lined) {
								penX += lineOffsets[lineIndex];
							}
							penY += 18 + 3;
						}
						break;
					case 'f':
					case 'g':
						bold = cmd == 'f';
						break;
					case 'b':
					case 'c':
						g.setColor(cmd == 'b' ? GameUtil.highlightColor
								: GameUtil.textColor);
						break;
					case 'e':
						if (i >= shownChars) {
							g.drawImage(GameUtil.smallIconImage, penX,
									penY + 3, Graphics.TOP | Graphics.LEFT);
							// Inline icons advance the pen by a fixed width (9 here, 15 for d) and
							// count as one drawn character. The extra i++ skips the command
							// character.
							penX += 7 + 1 + 1;
							drawn++;
							i++;
							continue;
						}
						break;
					case 'd':
						if (i >= shownChars) {
							g.drawImage(GameUtil.iconImage, penX, penY + 4,
									Graphics.TOP | Graphics.LEFT);
							penX += 12 + 1 + 1 + 1;
							drawn++;
							i++;
							continue;
						}
						break;
					}
				}
				// Extends textLength when the backslash is the last scanned character, so the
				// command character after it stays inside the scan range.
				if (i >= textLength - 1) {
					textLength++;
				}
				i++;
				// Only a quote falls through, with i now on the quote so it is drawn as text.
				if (cmd != '"') {
					continue;
				} else {
					ch = (char) cmd;
				}
			}
			if (i >= shownChars) {
				if (hasHeader || lined) {
					// Wrap limit: header/lined boxes use boxWidth, compact ones maxWidth,
					// GameUtil.compactWidth or boxWidth, normal ones boxWidth-18, all minus 9. A
					// normal box wraps when penX plus the glyph width exceeds 213+9 = 222.
					cmd = boxWidth;
				} else {
					if (compact) {
						if ((cmd = maxWidth > 0 ? maxWidth
								: GameUtil.compactWidth) == -1) {
							cmd = boxWidth;
						}
					} else {
						cmd = boxWidth - 18;
					}
				}
				cmd -= 9;
				if (penX + GameUtil.getCharWidth(ch) > cmd + lineX) {
					lineIndex++;
					if (++linesUsed >= lineCount) {
						finished = false;
						// The character that did not fit is left outside textLength, so it is not
						// drawn on this page.
						textLength = i;
						break;
					}
					penX = (lineX);
					if (hasHeader || lined) {
						penX += lineOffsets[linesUsed];
					}
					penY += 18 + 3;
				}
				penX += GameUtil.drawGlyph(g, ch, penX, penY + 1, bold);
				drawn++;
			}
			if (drawn >= maxChars) {
				break;
			}
		}
		// Reaching the end of the text also clears finished, so the arrow appears on the last page
		// as well.
		if ((finished) && (i >= text.length())) {
			finished = false;
		}
		if (!finished && !hasHeader && itemList == null) {
			// The arrow is anchored at the box's bottom-right inner corner and lifted by half of
			// arrowBob.
			g.drawImage(arrowIcon, x + boxWidth - 9,
					(y + boxHeight - 4) - (arrowBob >> 1), Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
