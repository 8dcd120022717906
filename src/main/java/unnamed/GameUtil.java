/*
 * Static helpers for drawing, text layout, integer expressions, bit flags and reading packed
 * resource data. Drawing shares sprites and colour fields that initSprites and other code must
 * fill before any drawing call. The text routines share one escape-code format, so layoutText and
 * measureTextWidth predict the line breaks and widths that drawWrappedText produces. Expressions
 * run through tokenize, then evaluateParenthesized, which reduces bracket groups with
 * evaluateTokens. Resource reads share one open stream: openResource comes first, then the read
 * and skip calls in file order, then closeResource. The read tables are split with parseTable,
 * which reuses two shared boundary buffers.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
    public static short formationX;
    public static short formationY;
    public static short columnOffsetX;
    public static short columnOffsetY;
    public static short slotStepX;
    public static short slotStepY;
    public static short backSlotStepX;
    public static short backSlotStepY;
    public static byte equipSlotCount;
    public static String[] messageTexts;
    public static int[] colorPalette;
    public static int textColor;
    public static int highlightColor;
    public static int shadowColor;
    public static byte summonEvent;
    public static byte defeatEvent;
    public static byte noMoneyEvent;
    public static byte heroDamageFormula;
    public static byte enemyDamageFormula;
    public static byte heroCritFormula;
    public static byte enemyCritFormula;
    public static byte heroHitFormula;
    public static byte enemyHitFormula;
    public static byte defaultActorSize;
    public static byte defaultActorParam;
    /**
     * Boundary buffer for row splits, reused by every parseTable call and refilled by
     * findSeparators.
     */
    private static IntList rowBounds;
    /**
     * Boundary buffer for the cell splits within one row, reused by parseTable for each row in
     * turn.
     */
    private static IntList cellBounds;
    /**
     * Null until initSprites runs, so randomInt needs that call to have happened first.
     */
    public static Random random;
    /**
     * Tiles are 14 px square and indexed by an item's statsCoords[0] in drawItemIcon.
     */
    private static TiledImage iconSprite;
    /**
     * Drawn inline by the \d escape, which moves the pen 15 px.
     */
    public static Image iconImage;
    /**
     * Drawn inline by the \e escape, which moves the pen 9 px.
     */
    public static Image smallIconImage;
    /**
     * Tiles 0 to 9 draw the digits and tile 10 draws '%', as chosen in drawGlyph.
     */
    private static TiledImage digitSprite;
    public static TiledImage panelSprite;
    public static TiledImage cursorSprite;
    public static TiledImage arrowSprite;
    public static byte defaultTextDuration;
    public static int compactLines = 14;
    public static int compactX = 3;
    public static int compactY = 5;
    public static int compactWidth = -1;
    public static byte bootEffectKind;
    public static int globalValue;
    public static Vector pendingMessages;
    /**
     * The stream opened by openResource and dropped by closeResource.
     */
    private static InputStream resourceStream;
    /**
     * Wraps resourceStream and is read by every read and skip method. It is null outside an
     * openResource/closeResource pair.
     */
    private static DataInputStream dataStream;
    /**
     * When true, each byte read is XORed with a fixed mask. closeResource sets it back to true, so
     * setXorDecoding(false) lasts for one file only.
     */
    private static boolean xorDecoding;
    public static String[] formulas;
    public static short[][] spriteAliases;
    public static String[] loadingTips;
    public static byte[][] growthTable;
    public static short[][] coordTable;
    public static String[] descriptionTable;
    public static short[] valueTable;
    private static TiledImage backgroundSprite;
    private static TiledImage frameSprite;
    /**
     * The eight neighbour offsets come first, and (0, 0) is last at index 8. drawGlyph relies on
     * that order to draw the glyph itself last, over its outline.
     */
    private static int[][] neighborOffsets;
    public static short[] rightPortraits;
    /**
     * Indexed by the level held in stats[0] in expToNextLevel. The steps grow larger after every
     * tenth entry, as from 50 to 120 and from 300 to 600.
     */
    public static final int[] expTable = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 120, 140, 160, 180, 200, 220, 240, 260,
            280, 300, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 2300, 2600, 2900, 3200, 3500, 3800, 4100,
            4400, 4700, 5000, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000, 12500, 16000, 17000, 18000,
            19000, 20000, 21000, 22000, 23000, 24000, 25000, 40000, 43000, 46000, 49000, 52000, 55000, 58000, 61000,
            64000, 67000, 100000, 105000, 110000, 115000, 120000, 125000, 130000, 135000, 140000, 145000, 230000,
            240000, 250000, 260000, 270000, 280000, 290000, 300000, 310000, 320000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 999999};
    
    static {
        // Ten colours, one for each digit escape \0 to \9 in drawWrappedText.
        GameUtil.colorPalette = new int[10];
        GameUtil.rowBounds = new IntList(10);
        GameUtil.cellBounds = new IntList(10);
        GameUtil.pendingMessages = new Vector();
        // Decoding is on by default, and closeResource restores this default.
        GameUtil.xorDecoding = true;
        // Eight surrounding pixels plus the centre, with the centre last.
        GameUtil.neighborOffsets = new int[][] { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 0, 0 } };
    }
    
    /**
     * Loads the shared sprites and images and creates the random generator. It must run before
     * drawGlyph, drawWrappedText, drawPanelFrame, drawItemIcon or randomInt, since all of them
     * read these fields.
     */
    public static void initSprites() {
        new TiledImage("system/8", -2, -2);
        GameUtil.iconSprite = new TiledImage("system/17", 14, 14);
        GameUtil.iconImage = GameData.loadImage("system/11");
        GameUtil.smallIconImage = GameData.loadImage("system/5");
        GameUtil.digitSprite = new TiledImage("system/0", -11, -1);
        GameUtil.panelSprite = new TiledImage("system/12", -11, -1);
        GameUtil.cursorSprite = new TiledImage("system/14", -13, -1);
        GameUtil.arrowSprite = new TiledImage("system/15", -10, -1);
        GameUtil.random = new Random();
        GameUtil.backgroundSprite = new TiledImage("system/3", -1, -1);
        GameUtil.frameSprite = new TiledImage("system/8", -2, -2);
    }
    
    /**
     * Each spriteAliases row holds a target id at index 0 followed by its alias ids. With the row
     * {7, 12, 13}, the id "13" resolves to "sprite/7", and an id in no row resolves to
     * "sprite/13". The break only leaves the inner loop, so when several rows list the id, the
     * last of them wins. spriteId must be numeric, or parseInt throws NumberFormatException.
     */
    public static String resolveSpritePath(final String spriteId) {
        final int id = Integer.parseInt(spriteId);
        String resolved = null;
        if (GameUtil.spriteAliases != null) {
            for (short row = 0; row < GameUtil.spriteAliases.length; ++row) {
                final short[] aliases = GameUtil.spriteAliases[row];
                for (int i = 1; i < aliases.length; ++i) {
                    if (GameUtil.spriteAliases[row][i] == id) {
                        resolved = Integer.toString(GameUtil.spriteAliases[row][0]);
                        break;
                    }
                }
            }
        }
        if (resolved == null) {
            resolved = spriteId;
        }
        return "sprite/" + resolved;
    }
    
    /**
     * Returns the experience still needed for the next level: the table entry for the current
     * level minus stats[14]. At level 99 the next level would pass the table's cap, so 1 is
     * returned.
     */
    public static int expToNextLevel(final BattleUnit battleUnit) {
        if (battleUnit.stats[0] + 1 > 99) {
            return 1;
        }
        // At level 10 with stats[14] = 30, the result is expTable[10] - 30 = 50 - 30 = 20.
        return GameUtil.expTable[battleUnit.stats[0]] - battleUnit.stats[14];
    }
    
    /**
     * Draws only the left value/maxValue part of an image that is width px wide, as a gauge.
     * For width=100, maxValue=200 and value=50 the visible width is 25 px. The clip is then reset
     * to the full 240x320 screen.
     */
    public static void drawClippedImage(final Graphics graphics, final Image image, final int x, final int y, final int width, final int maxValue, final int value) {
        // The division rounds down, and value 0 gives an empty clip that shows nothing. maxValue 0
        // throws ArithmeticException.
        graphics.setClip(x, y, value * width / maxValue, image.getHeight());
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Returns false and draws nothing when the item's icon index is -1. Otherwise it draws that 14
     * px tile and returns true.
     */
    public static boolean drawItemIcon(final Graphics graphics, final int x, final int y, final Item item) {
        if (item.statsCoords[0] != -1) {
            GameUtil.iconSprite.drawTile(graphics, x, y, item.statsCoords[0]);
            return true;
        }
        return false;
    }
    
    /**
     * Collects the digits from start, allowing one leading '-'. It returns "" if no number starts
     * there.
     */
    public static String readNumberAt(final StringBuffer sb, final int start) {
        String digits = "";
        for (int i = start; i < sb.length(); ++i) {
            final char ch = sb.charAt(i);
            // Stops at the first non-digit, except that '-' is accepted while nothing has been
            // collected. So "x-12a" read from index 1 gives "-12", and "--3" gives "-".
            if ((ch < '0' || ch > '9') && (digits.length() != 0 || ch != '-')) {
                break;
            }
            digits = digits + ch;
        }
        return digits;
    }
    
    /**
     * Draws one of four panel styles into the box. The clip is first set to the box, so the fills
     * of styles 2 and 3 stay inside it. Any other style draws nothing. In every case the clip ends
     * reset to the full 240x320 screen.
     */
    public static void drawPanelFrame(final Graphics graphics, final int style, final int x, final int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        switch (style) {
            case 0: {
                // The tile fill is clipped by TiledImage's own clip as well as the Graphics clip,
                // so both are set to the box and then both are reset.
                TiledImage.setClip(x, y, width, height);
                GameUtil.backgroundSprite.fillTiles(graphics, x, y, width, height);
                TiledImage.setClip(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(11310208);
                graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
                graphics.drawLine(x + 1, y + 2, x + 1, y + height - 3);
                graphics.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2);
                graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 3);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1970445);
                // Fills only the inside, leaving one tile's width and height on each side. The
                // bevel lines and corner tiles drawn next cover that margin.
                graphics.fillRect(x + GameUtil.frameSprite.tileWidth, y + GameUtil.frameSprite.tileHeight, width - (GameUtil.frameSprite.tileWidth << 1), height - (GameUtil.frameSprite.tileHeight << 1));
                final int[] bevelColors = { 0, 14336691, 2101252, 0 };
                final int lastX = width - 1;
                final int lastY = height - 1;
                // For each k from 0 to 3, one line is drawn per edge, k px in from that edge, in
                // the k-th bevel colour. The lines stop one tile short of each corner, where the
                // corner tiles go.
                for (int k = 0; k < 4; ++k) {
                    graphics.setColor(bevelColors[k]);
                    graphics.drawLine(x + GameUtil.frameSprite.tileWidth, y + k, x + lastX - GameUtil.frameSprite.tileWidth, y + k);
                    graphics.drawLine(x + GameUtil.frameSprite.tileWidth, y + lastY - k, x + lastX - GameUtil.frameSprite.tileWidth, y + lastY - k);
                    graphics.drawLine(x + k, y + GameUtil.frameSprite.tileHeight, x + k, y + lastY - GameUtil.frameSprite.tileHeight);
                    graphics.drawLine(x + lastX - k, y + GameUtil.frameSprite.tileHeight, x + lastX - k, y + lastY - GameUtil.frameSprite.tileHeight);
                }
                TiledImage.setClip(0, 0, 240, 320);
                // Corner tiles 0 to 3 go top-left, top-right, bottom-left and bottom-right, in
                // that order.
                GameUtil.frameSprite.drawTile(graphics, x, y, 0);
                GameUtil.frameSprite.drawTile(graphics, x + width - GameUtil.frameSprite.tileWidth, y, 1);
                GameUtil.frameSprite.drawTile(graphics, x, y + height - GameUtil.frameSprite.tileHeight, 2);
                GameUtil.frameSprite.drawTile(graphics, x + width - GameUtil.frameSprite.tileWidth, y + height - GameUtil.frameSprite.tileHeight, 3);
                break;
            }
            case 2: {
                graphics.setColor(2372617);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(9866153);
                final int[] lineColors = { 9866153, 987654, 2435598, 2435598, 987408, 2435598, 2435598 };
                int nextY = y;
                // Shrinks the width so each line ends at x + width - 2 of the original width.
                width -= 2;
                for (int i = 0; i < 7; ++i) {
                    int lineY = nextY;
                    if (i == 4) {
                        lineY = y + height - 1;
                    }
                    graphics.setColor(lineColors[i]);
                    graphics.drawLine(x, lineY, x + width, lineY);
                    if (i < 4) {
                        nextY = lineY + 1;
                    }
                    else {
                        nextY = lineY - 1;
                    }
                }
                break;
            }
            case 3: {
                graphics.setColor(332844);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(0);
                graphics.drawRect(x, y, width - 1, height - 1);
                graphics.setColor(7567221);
                graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
                graphics.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2);
                graphics.drawLine(x + 1, y + 2, x + 1, y + height - 3);
                graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 3);
                graphics.setColor(657685);
                graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
                break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Returns a value in [0, bound). bound must be positive. Math.abs(Integer.MIN_VALUE) stays
     * negative, so on that one value the result is negative.
     */
    public static int randomInt(final int bound) {
        return Math.abs(GameUtil.random.nextInt()) % bound;
    }
    
    /**
     * Bits are numbered from the most significant bit of each byte. Bit 0 is 0x80 of bits[0], and
     * bit 9 is 0x40 of bits[1].
     */
    public static boolean getBit(final byte[] bits, final int bitIndex) {
        final short byteIndex = (short)(bitIndex / 8);
        if ((byte)((byte)(1 << (short)(7 - (short)(bitIndex % 8))) & bits[byteIndex]) == 0) {
            return false;
        }
        return true;
    }
    
    public static void setBit(final byte[] bits, final int bitIndex, final int value) {
        final short byteIndex = (short)(bitIndex / 8);
        final byte mask = (byte)(1 << (short)(7 - (short)(bitIndex % 8)));
        // Any value other than 1 clears the bit. For bitIndex 9 the mask is 1 << 6 = 0x40 in
        // bits[1].
        if (value == 1) {
            bits[byteIndex] |= mask;
        }
        else {
            bits[byteIndex] &= (byte)~mask;
        }
    }
    
    /**
     * The comparisons are strict, so rectangles that only share an edge do not overlap, and a
     * rectangle of zero width or height never overlaps.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        if (y2 + h2 > y1 && y2 < y1 + h1 && x2 + w2 > x1 && x2 < x1 + w1) {
            return true;
        }
        return false;
    }
    
    /**
     * Advance width used when drawing. Spaces, both narrow and full-width, and digits take 8 px,
     * the full-width slash takes 14 px, and everything else uses the font's width.
     */
    private static int getGlyphWidth(final char c) {
        if (c == ' ' || c == '\u3000') {
            return 8;
        }
        if (c >= '0' && c <= '9') {
            return 8;
        }
        if (c == '\uff0f') {
            return 14;
        }
        return GameCanvas.font.charWidth(c);
    }
    
    /**
     * Gives the same advance that drawGlyph returns for each character. Digits and '%' take 8 px,
     * and '/' uses the font width, since it is not the full-width slash. drawWrappedText uses it
     * to skip glyphs outside the clip, and layoutText to lay out lines.
     */
    public static int getCharWidth(final char c) {
        if (c == ' ' || c == '\u3000' || c == '/') {
            return getGlyphWidth(c);
        }
        if ((c >= '0' && c <= '9') || c == '%') {
            return 8;
        }
        return getGlyphWidth(c);
    }
    
    /**
     * Returns the width of the widest line in px, following the same escape codes as
     * drawWrappedText. Colour, b, c, f and g escapes add no width. Plain characters are measured
     * with getGlyphWidth.
     */
    public static int measureTextWidth(final String text) {
        int maxWidth = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            measureGlyph: {
                // A backslash must be followed by a character, or charAt throws
                // StringIndexOutOfBoundsException.
                if (text.charAt(i) == '\\') {
                    switch (text.charAt(++i)) {
                        // The escape's character has already been consumed by ++i, so breaking out
                        // of the block measures that quote at the line below.
                        case '\"': {
                            // an escaped quote is measured like a normal character
                            break measureGlyph;
                        }
                        case 'e': {
                            lineWidth += 9;
                            break;
                        }
                        case 'd': {
                            lineWidth += 15;
                            break;
                        }
                        case 'n': {
                            // The line just ended counts when it is the widest so far; the next
                            // line is measured from 0.
                            if (maxWidth < lineWidth) {
                                maxWidth = lineWidth;
                            }
                            lineWidth = 0;
                            break;
                        }
                    }
                    continue;
                }
            }
            lineWidth += getGlyphWidth(text.charAt(i));
        }
        // The last line has no \n after it, so it is compared here.
        if (maxWidth < lineWidth) {
            maxWidth = lineWidth;
        }
        return maxWidth;
    }
    
    /**
     * Sets the clip to the overlap of the two rectangles. For (0, 0, 100, 50) and (20, 10, 200,
     * 20) the clip becomes x 20, y 10, width 80, height 20. With no overlap, the width or height
     * comes out as zero or negative.
     */
    public static void setClipIntersection(final Graphics graphics, final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        int right;
        if ((right = x1 + w1) > x2 + w2) {
            right = x2 + w2;
        }
        int bottom;
        if ((bottom = y1 + h1) > y2 + h2) {
            bottom = y2 + h2;
        }
        int left = x1;
        if (x1 < x2) {
            left = x2;
        }
        int top = y1;
        if (y1 < y2) {
            top = y2;
        }
        graphics.setClip(left, top, right - left, bottom - top);
    }
    
    public static String formatTimestamp(final long millis) {
        final Date date = new Date(millis);
        // Calendar.getInstance uses the device's default time zone.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR plus 12 after noon (AM_PM not AM) gives a 24-hour hour, so 3 PM becomes "15".
        // Hour and minute are zero-padded to two digits.
        final String hour = String.valueOf(calendar.get(Calendar.HOUR) + ((calendar.get(Calendar.AM_PM) == Calendar.AM) ? 0 : 12));
        final String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        // Calendar months start at 0, hence the + 1, and the day is not padded. The layout is
        // month, a fixed separator character, day, a space, then hour:minute. Noon has HOUR 0 with
        // PM, giving "12", and midnight gives "00".
        final String datePart = new StringBuffer().append(new StringBuffer().append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("\u6708").append(String.valueOf(calendar.get(Calendar.DATE))).append(" ").toString()).append(hour.length() == 1 ? "0" : "").append(hour).append(":").toString();
        return datePart + ((minute.length() == 1) ? "0" : "") + minute;
    }
    
    /**
     * Inclusive on all sides, so the point (x+width, y+height) still counts as inside.
     */
    public static boolean pointInRect(final int px, final int py, final int x, final int y, final int width, final int height) {
        if (px >= x && py >= y && px <= x + width && py <= y + height) {
            return true;
        }
        return false;
    }
    
    /**
     * Has no width or height limit and no line offsets, so lines break only at \n and \n escapes.
     */
    public static void drawText(final Graphics graphics, final String text, final int x, final int y) {
        drawWrappedText(graphics, text, x, y, 0, 0, null);
    }
    
    /**
     * Draws text starting at (x, y) and returns the y just below the last line, with lines 18 px
     * apart. right and bottom are passed as the box width and height, and 0 means no limit; they
     * are then turned into the box's right and bottom edges. When lineOffsets is given, the text
     * is centred vertically by its line count and each line starts at x + lineOffsets[line]. That
     * array is the layoutText output turned into per-line offsets.
     */
    public static int drawWrappedText(final Graphics graphics, final String text, final int x, int y, int right, int bottom, final short[] lineOffsets) {
        if (lineOffsets != null) {
            // Shifts the top down by half the space the lines leave free. For a box height
            // (bottom) of 90 and 3 lines, y grows by (90-54)>>1 = 18.
            y += bottom - 18 * lineOffsets.length >> 1;
        }
        // Colour escapes change the colour as the text is drawn, so this restores the base colour
        // first. Otherwise a colour left over from an earlier call would carry into this one.
        graphics.setColor(GameUtil.textColor);
        // A width of 0 or less leaves right unchanged, so the wrap test below never fires.
        if (right > 0) {
            right = x + right;
        }
        if (bottom > 0) {
            bottom = y + bottom;
        }
        final int length = text.length();
        boolean outlined = false;
        int penX = x;
        boolean newLine = false;
        short lineIndex = 0;
        // The first line uses lineOffsets[0], and later lines read from index 1 on. lineOffsets
        // needs one entry for each line that is drawn, or the index runs past its end.
        if (lineOffsets != null) {
            lineIndex = 1;
            penX = x + lineOffsets[0];
        }
        for (int k = 0; k < length; ++k) {
            char c = text.charAt(k);
            if (c == '\\') {
                // escape codes: digits pick a palette color, b/c highlight or normal color,
                // d/e inline icons, f/g outline on/off, n line break, \" a literal quote
                boolean skip = true;
                // A backslash at the very end of the text throws StringIndexOutOfBoundsException.
                final char escape = text.charAt(k + 1);
                if (escape >= '0' && escape <= '9') {
                    // The escape digit picks the palette entry, so \3 selects colorPalette[3].
                    graphics.setColor(GameUtil.colorPalette[escape - '0']);
                }
                else {
                    switch (escape) {
                        case '\"': {
                            c = escape;
                            skip = false;
                            break;
                        }
                        case 'b':
                        case 'c': {
                            graphics.setColor((escape == 'b') ? GameUtil.highlightColor : GameUtil.textColor);
                            break;
                        }
                        case 'd': {
                            graphics.drawImage(GameUtil.iconImage, penX, y + 4, Graphics.TOP | Graphics.LEFT);
                            penX += 15;
                            break;
                        }
                        case 'e': {
                            graphics.drawImage(GameUtil.smallIconImage, penX, y + 3, Graphics.TOP | Graphics.LEFT);
                            penX += 9;
                            break;
                        }
                        case 'f':
                        case 'g': {
                            outlined = (escape == 'f');
                            break;
                        }
                        case 'n': {
                            newLine = true;
                            skip = false;
                            break;
                        }
                    }
                }
                // Skips the escape character itself. Only \" (which draws a quote) and \n (which
                // breaks the line) go on to the code below.
                ++k;
                if (skip) {
                    continue;
                }
            }
            else if (c == '\n') {
                newLine = true;
            }
            // Wraps when one more 18 px cell would pass the right edge. Drawing stops, rather than
            // wrapping, when the next line would pass the bottom edge of a given height.
            if (newLine || (right > 0 && penX + 18 > right)) {
                penX = x;
                if (lineOffsets != null) {
                    // Each new line starts at its own offset from x.
                    penX = x + lineOffsets[lineIndex++];
                }
                final int nextLineY = y + 18;
                // Without a bottom limit, drawing goes on down for as many lines as the text
                // holds.
                if (bottom > 0 && nextLineY > bottom) {
                    break;
                }
                y = nextLineY;
                // A line-break character is not drawn. A wrap caused by width goes on to draw the
                // current character as the first one on the new line.
                if (newLine) {
                    newLine = false;
                    continue;
                }
            }
            // Glyphs outside the clip are not drawn but still move the pen by the same width, so
            // the glyphs that are drawn land in the same places.
            if (rectsOverlap(penX, y, 18, 18, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight())) {
                penX += drawGlyph(graphics, c, penX, y, outlined);
            }
            else {
                penX += getCharWidth(c);
            }
        }
        // Returns the y just below the last line. An empty text still returns y + 18.
        return y + 18;
    }
    
    public static void drawFramePanels(final Graphics graphics, final AnimatedSprite animatedSprite, final int frame, final int firstBox) {
        drawFramePanels(graphics, animatedSprite, frame, firstBox, true, 0, 0);
    }
    
    /**
     * Draws a panel for each box from firstBox up to the frame's box count, then draws the frame
     * itself over them. When centered is true, box positions are relative to the screen centre and
     * the frame is drawn at (120, 160). The offsets then still shift the boxes but not the frame.
     * When centered is false, the frame is drawn at the offsets.
     */
    public static void drawFramePanels(final Graphics graphics, final AnimatedSprite animatedSprite, final int frame, final int firstBox, final boolean centered, final int offsetX, final int offsetY) {
        final short boxCount = animatedSprite.getBoxCount(frame);
        for (int i = firstBox; i < boxCount; ++i) {
            final short[] rect = getBoxRect(animatedSprite, frame, i, centered);
            drawPanelFrame(graphics, animatedSprite.getBoxStyle(frame, i), rect[0] + offsetX, rect[1] + offsetY, rect[2], rect[3]);
        }
        int drawX;
        int drawY;
        if (centered) {
            drawX = 120;
            drawY = 160;
        }
        else {
            drawX = offsetX;
            drawY = offsetY;
        }
        animatedSprite.drawFrame(graphics, frame, drawX, drawY);
    }
    
    /**
     * Same as the four-argument form with centered set to true.
     */
    public static short[] getBoxRect(final AnimatedSprite sprite, final int frame, final int box) {
        return getBoxRect(sprite, frame, box, true);
    }
    
    /**
     * Returns x, y, width and height for the given box of frame. When centered is true, x and y
     * are moved onto the screen centre at (120, 160).
     */
    public static short[] getBoxRect(final AnimatedSprite animatedSprite, final int frame, final int box, final boolean centered) {
        final short[] rect = { 0, 0, 0, 0 };
        rect[0] = animatedSprite.getBoxX(frame, box);
        rect[1] = animatedSprite.getBoxY(frame, box);
        if (centered) {
            // offsets are relative to the screen centre
            rect[0] += 120;
            rect[1] += 160;
        }
        rect[2] = animatedSprite.getBoxWidth(frame, box);
        rect[3] = animatedSprite.getBoxHeight(frame, box);
        return rect;
    }
    
    /**
     * Same as the four-argument form with centered set to true.
     */
    public static short[] getPointPos(final AnimatedSprite sprite, final int frame, final int point) {
        return getPointPos(sprite, frame, point, true);
    }
    
    /**
     * Returns a frame point's x and y. When centered is true, they are shifted by the screen
     * centre (120, 160), as in getBoxRect.
     */
    public static short[] getPointPos(final AnimatedSprite animatedSprite, final int frame, final int pointIndex, final boolean centered) {
        final short[] point = { 0, 0 };
        point[0] = animatedSprite.getPointX(frame, pointIndex);
        point[1] = animatedSprite.getPointY(frame, pointIndex);
        if (centered) {
            point[0] += 120;
            point[1] += 160;
        }
        return point;
    }
    
    /**
     * Draws text with the digit sprite. When leftAligned is false, x is the right edge and the
     * text ends there. Tiles overlap by 1 px. '+' maps to tile 11, '-' to tile 12, and any other
     * non-digit to tile 10.
     */
    public static void drawDigits(final Graphics graphics, final TiledImage tiledImage, final String text, final int x, int y, final boolean leftAligned) {
        final int length = text.length();
        int tileX = x;
        if (!leftAligned) {
            // Each tile after the first adds tileWidth - 1 px, so the text spans length*tileWidth
            // - (length-1) px. With tiles 10 px wide, "123" spans 28 px and starts at x - 28.
            tileX = x - (length * tiledImage.tileWidth - (length - 1));
        }
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            int tile;
            // Digits map straight to tiles 0 to 9. Any other character falls into the switch.
            if ((tile = ch - '0') < 0 || tile > 9) {
                switch (ch) {
                    case '+': {
                        tile = 11;
                        break;
                    }
                    case '-': {
                        tile = 12;
                        break;
                    }
                    default: {
                        tile = 10;
                        break;
                    }
                }
            }
            tiledImage.drawTile(graphics, tileX, y, tile);
            tileX += tiledImage.tileWidth - 1;
        }
    }
    
    /**
     * Draws one character and returns its advance width, which matches getCharWidth for the same
     * character. Spaces draw nothing. Digits and '%' come from digitSprite, drawn 3 px lower to
     * line up with the font. Other glyphs go through Scene.drawGlyph, with an outline when
     * outlined is true.
     */
    public static int drawGlyph(final Graphics graphics, final char c, final int x, final int y, final boolean outlined) {
        if (c == ' ' || c == '\u3000') {
            return getGlyphWidth(c);
        }
        if (c == '/') {
            final int glyphWidth = getGlyphWidth(c);
            Scene.drawGlyph(graphics, c, x, y);
            return glyphWidth;
        }
        if ((c >= '0' && c <= '9') || c == '%') {
            GameUtil.digitSprite.drawTile(graphics, x, y + 3, (c == '%') ? 10 : (c - '0'));
            return 8;
        }
        if (outlined) {
            // draw the outline in the eight neighbouring positions, then the glyph itself
            final int color = graphics.getColor();
            for (int i = 0; i < 9; ++i) {
                graphics.setColor((i == 8) ? color : GameUtil.shadowColor);
                Scene.drawGlyph(graphics, c, x + GameUtil.neighborOffsets[i][0], y + GameUtil.neighborOffsets[i][1]);
            }
        }
        else {
            Scene.drawGlyph(graphics, c, x, y);
        }
        return getGlyphWidth(c);
    }
    
    public static int signOf(final int value) {
        if (value == 0) {
            return 0;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }
    
    /**
     * "`42" gives 42, and any text not starting with a backtick gives -1. An empty text throws
     * StringIndexOutOfBoundsException, and a non-numeric rest throws NumberFormatException.
     */
    public static int parseBacktickInt(final String text) {
        if (text.charAt(0) == '`') {
            return Integer.parseInt(text.substring(1, text.length()));
        }
        return -1;
    }
    
    /**
     * Fills list with the index just before start, each separator index, and end. It returns the
     * number of pieces. For "a,b" with separator=',' the list is -1,1,3 and the result is 2.
     */
    private static int findSeparators(final String text, final char separator, int start, final int end, final IntList list) {
        int outsideQuotes = 1;
        list.clear();
        // Records start - 1 so that callers, which take boundary + 1 as a piece's first index, get
        // start as the first piece's start.
        list.add(start - 1);
        for (; start < end; ++start) {
            final char ch = text.charAt(start);
            // when splitting on spaces, separators inside quotes are ignored
            if (separator == ' ' && ch == '\"' && (start == 0 || text.charAt(start - 1) != '\\')) {
                // A quote toggles the quote state unless a backslash comes before it, so \" inside
                // quoted text does not end the quote.
                outsideQuotes = (outsideQuotes == 0) ? 1 : 0;
            }
            if (outsideQuotes != 0 && ch == separator) {
                list.add(start);
            }
        }
        list.add(end);
        // Pieces lie between adjacent boundaries, so there is one piece fewer than boundaries.
        return list.size - 1;
    }
    
    /**
     * Sorts the Vector in place by ascending id. Each position i is swapped with any later item of
     * smaller id, so after pass i it holds the smallest remaining id. Items with equal ids may
     * change their order. For ids 3, 1, 2, pass 0 gives 1, 3, 2 and pass 1 gives 1, 2, 3.
     */
    public static void sortItemsById(final Vector items) {
        for (int size = items.size(), i = 0; i < size - 1; ++i) {
            for (int j = i; j < items.size(); ++j) {
                final Item itemI = (Item)items.elementAt(i);
                final Item itemJ = (Item)items.elementAt(j);
                if (itemI.id > itemJ.id) {
                    items.setElementAt(itemJ, i);
                    items.setElementAt(itemI, j);
                }
            }
        }
    }
    
    /**
     * Returns the width in px of each line that drawWrappedText would produce. It uses the same
     * escape handling and the same 18 px wrap test, with maxWidth as the box width and 0 for no
     * limit. Colour, b, c, f and g escapes add nothing to the width.
     */
    public static IntList layoutText(final String text, final int maxWidth) {
        final int length = text.length();
        int lineWidth = 0;
        boolean newLine = false;
        final IntList lineWidths = new IntList(10);
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c == '\\') {
                boolean skip = true;
                final char escape = text.charAt(i + 1);
                if (escape < '0' || escape > '9') {
                    switch (escape) {
                        case '\"': {
                            c = escape;
                            skip = false;
                            break;
                        }
                        case 'd': {
                            lineWidth += 15;
                            break;
                        }
                        case 'e': {
                            lineWidth += 9;
                            break;
                        }
                        case 'n': {
                            newLine = true;
                            skip = false;
                            break;
                        }
                    }
                }
                ++i;
                if (skip) {
                    continue;
                }
            }
            else if (c == '\n') {
                newLine = true;
            }
            // The wrap is tested before the current character is added, and that character then
            // starts the next line. With maxWidth 40 and 8 px digits, the fourth digit sees 24 +
            // 18 > 40, so the lines hold three digits each (24 px).
            if (newLine || (maxWidth > 0 && lineWidth + 18 > maxWidth)) {
                // A blank line from two line breaks in a row adds a 0 entry, as drawWrappedText
                // also moves on a line there.
                lineWidths.add(lineWidth);
                lineWidth = 0;
                if (newLine) {
                    newLine = false;
                    continue;
                }
            }
            lineWidth += getCharWidth(c);
        }
        // The last line is always added, so an empty text gives one entry of 0.
        lineWidths.add(lineWidth);
        return lineWidths;
    }
    
    /**
     * Splits expr into operand strings and single-character operator tokens. A character in
     * delimiters closes the current token and is skipped. The letters A, B and C count as
     * operators, so they cannot appear inside identifiers.
     */
    public static void tokenize(final String expr, final String delimiters, final Vector tokens) {
        final String operators = "+-*/><=!%&|[]()ABC";
        int tokenStart = 0;
        int pos = 0;
        boolean pendingOperator = false;
        // pos always ends each pass at i + 1, so it marks the end of the current character.
        for (int i = 0; i < expr.length(); ++i) {
            final char ch = expr.charAt(i);
            // A delimiter adds the token so far even when it is empty. Two delimiters in a row
            // therefore add an empty string.
            if (delimiters.indexOf(ch) != -1) {
                tokens.addElement(expr.substring(tokenStart, pos));
                tokenStart = ++pos;
                pendingOperator = false;
            }
            else {
                // An operator ends the operand before it, if any, and is held back. The next
                // character that is not an operator adds it as a token of its own.
                if (operators.indexOf(ch) != -1) {
                    // "a>-3" gives "a", ">", "-", "3". When two operators meet, the first is added
                    // here as the token before the second.
                    if (pos > tokenStart) {
                        tokens.addElement(expr.substring(tokenStart, pos));
                    }
                    tokenStart = pos;
                    pendingOperator = true;
                }
                else if (pendingOperator) {
                    // the previous character was an operator, emit it as its own token
                    tokens.addElement(expr.substring(tokenStart, pos));
                    tokenStart = pos;
                    ++pos;
                    pendingOperator = false;
                    continue;
                }
                ++pos;
            }
        }
        // Adds whatever remains, which is empty when expr ends on a delimiter. An operator at the
        // end stays together with any operators held before it.
        tokens.addElement(expr.substring(tokenStart, pos));
    }
    
    /**
     * Reduces a token list in place to one integer, in passes of falling precedence. The order is
     * unary - and !, then * / %, then + -, then > < A B, then = C, then & |. Each binary pass
     * works left to right and restarts from the start after each reduction. It returns 0 when more
     * than one token is left, or when the list is empty. Operands must parse as ints, and / or %
     * by zero throws ArithmeticException.
     */
    private static int evaluateTokens(final Vector tokens) {
        int result = 0;
        if (tokens.size() > 1) {
            for (int i = 0; i < tokens.size(); ++i) {
                final String token = (String)tokens.elementAt(i);
                // With tokens 2, *, -, 3, the "-" follows "*", which is no number, so it is unary.
                // The tokens become 2, *, -3, and the next pass gives -6.
                if (token.equals("-") || token.equals("!")) {
                    if (i != 0) {
                        final String previous = (String)tokens.elementAt(i - 1);
                        int j = 0;
                        // A leading '-' is allowed, so "-5" also counts as a number and a "-"
                        // after it is binary.
                        if (previous.charAt(0) == '-') {
                            j = 1;
                        }
                        // a lone "-" is an operator, not a number
                        boolean previousIsNumber = j < previous.length();
                        while (j < previous.length()) {
                            final char digit;
                            if ((digit = previous.charAt(j)) < '0' || digit > '9') {
                                previousIsNumber = false;
                                break;
                            }
                            ++j;
                        }
                        // after a number the operator is binary, not unary
                        if (previousIsNumber) {
                            continue;
                        }
                    }
                    final String operand = (String)tokens.elementAt(i + 1);
                    final char op = token.charAt(0);
                    final int value = Integer.parseInt(operand);
                    switch (op) {
                        case '!': {
                            result = ((value != 0) ? 0 : 1);
                            break;
                        }
                        case '-': {
                            result = -value;
                            break;
                        }
                    }
                    // Removes the operator so its operand moves to index i, then overwrites it
                    // with the result. The loop goes on from i + 1 without restarting.
                    tokens.removeElementAt(i);
                    tokens.setElementAt(Long.toString(result), i);
                }
            }
        }
        if (tokens.size() > 1) {
            for (int i = 0; i < tokens.size(); ++i) {
                final String token = (String)tokens.elementAt(i);
                if (token.equals("*") || token.equals("/") || token.equals("%")) {
                    final char op = token.charAt(0);
                    final int left = Integer.parseInt((String)tokens.elementAt(i - 1));
                    final int right = Integer.parseInt((String)tokens.elementAt(i + 1));
                    switch (op) {
                        case '*': {
                            result = left * right;
                            break;
                        }
                        case '/': {
                            result = left / right;
                            break;
                        }
                        case '%': {
                            result = left % right;
                            break;
                        }
                    }
                    tokens.removeElementAt(i);
                    tokens.removeElementAt(i);
                    // Removing index i twice drops the operator and the right operand. The result
                    // then replaces the left operand, and i = -1 restarts the scan at 0, so "8 / 2
                    // * 3" becomes 4 * 3 and then 12.
                    tokens.setElementAt(Long.toString(result), i - 1);
                    i = -1;
                }
            }
        }
        if (tokens.size() > 1) {
            for (int i = 0; i < tokens.size(); ++i) {
                final String token = (String)tokens.elementAt(i);
                if (token.equals("+") || token.equals("-")) {
                    final char op = token.charAt(0);
                    final int left = Integer.parseInt((String)tokens.elementAt(i - 1));
                    final int right = Integer.parseInt((String)tokens.elementAt(i + 1));
                    switch (op) {
                        case '+': {
                            result = left + right;
                            break;
                        }
                        case '-': {
                            result = left - right;
                            break;
                        }
                    }
                    tokens.removeElementAt(i);
                    tokens.removeElementAt(i);
                    tokens.setElementAt(Long.toString(result), i - 1);
                    i = -1;
                }
            }
        }
        if (tokens.size() > 1) {
            for (int i = 0; i < tokens.size(); ++i) {
                final String token = (String)tokens.elementAt(i);
                // A stands for >=, B for <=
                if (token.equals(">") || token.equals("<") || token.equals("A") || token.equals("B")) {
                    final char op = token.charAt(0);
                    final int left = Integer.parseInt((String)tokens.elementAt(i - 1));
                    final int right = Integer.parseInt((String)tokens.elementAt(i + 1));
                    switch (op) {
                        case '>': {
                            result = ((left > right) ? 1 : 0);
                            break;
                        }
                        case 'A': {
                            result = ((left >= right) ? 1 : 0);
                            break;
                        }
                        case 'B': {
                            result = ((left <= right) ? 1 : 0);
                            break;
                        }
                        case '<': {
                            result = ((left < right) ? 1 : 0);
                            break;
                        }
                    }
                    tokens.removeElementAt(i);
                    tokens.removeElementAt(i);
                    tokens.setElementAt(Long.toString(result), i - 1);
                    i = -1;
                }
            }
        }
        if (tokens.size() > 1) {
            for (int i = 0; i < tokens.size(); ++i) {
                final String token = (String)tokens.elementAt(i);
                // C stands for !=
                if (token.equals("=") || token.equals("C")) {
                    final char op = token.charAt(0);
                    final int left = Integer.parseInt((String)tokens.elementAt(i - 1));
                    final int right = Integer.parseInt((String)tokens.elementAt(i + 1));
                    switch (op) {
                        case '=': {
                            result = ((left == right) ? 1 : 0);
                            break;
                        }
                        case 'C': {
                            result = ((left != right) ? 1 : 0);
                            break;
                        }
                    }
                    tokens.removeElementAt(i);
                    tokens.removeElementAt(i);
                    tokens.setElementAt(Long.toString(result), i - 1);
                    i = -1;
                }
            }
        }
        if (tokens.size() > 1) {
            for (int i = 0; i < tokens.size(); ++i) {
                final String token = (String)tokens.elementAt(i);
                // & and | have the same precedence, so "1 | 0 & 0" is worked left to right as (1 |
                // 0) & 0 = 0. Both treat any nonzero value as true and give 0 or 1.
                if (token.equals("&") || token.equals("|")) {
                    final char op = token.charAt(0);
                    final int left = Integer.parseInt((String)tokens.elementAt(i - 1));
                    final int right = Integer.parseInt((String)tokens.elementAt(i + 1));
                    switch (op) {
                        case '&': {
                            result = (((left != 0) && (right != 0)) ? 1 : 0);
                            break;
                        }
                        case '|': {
                            result = ((left == 0 && right == 0) ? 0 : 1);
                            break;
                        }
                    }
                    tokens.removeElementAt(i);
                    tokens.removeElementAt(i);
                    tokens.setElementAt(Long.toString(result), i - 1);
                    i = -1;
                }
            }
        }
        // A single token is parsed as is, so a list holding only one operand returns that operand.
        if (tokens.size() == 1) {
            return Integer.parseInt((String)tokens.elementAt(0));
        }
        return 0;
    }
    
    /**
     * Replaces every match, rescanning from the start each time. If replacement contains target,
     * the loop never ends.
     */
    public static String replaceAll(final String text, final String target, final String replacement) {
        final StringBuffer sb = new StringBuffer(text);
        int pos;
        // Each match is deleted and the replacement is inserted where it stood. "a.b.c" with "."
        // replaced by "-" gives "a-b-c".
        for (; sb.toString().indexOf(target) != -1; sb.insert(pos, replacement)) {
            pos = sb.toString().indexOf(target);
            sb.delete(pos, pos + target.length());
        }
        return sb.toString();
    }
    
    /**
     * Scans from the end for the last "(", which has no nested group before its first ")". That
     * group is evaluated with evaluateTokens and its value takes the place of the "(". The scan
     * then restarts from the end until no "(" is left, and the flat rest is evaluated. Tokens (,
     * 1, +, 2, ), *, 3 become 3, *, 3 and then 9. The Vector passed in is changed in place.
     */
    public static int evaluateParenthesized(final Vector tokens) {
        final Vector group = new Vector();
        int i = tokens.size() - 1;
        while (i >= 0) {
            final String token = (String)tokens.elementAt(i);
            int groupSize = 0;
            if (token.equals("(")) {
                // evaluate the innermost group and replace it with its value
                final int openIndex = i;
                ++i;
                String groupToken;
                for (; i < tokens.size() && !(groupToken = (String)tokens.elementAt(i)).equals(")"); ++i) {
                    group.addElement(groupToken);
                    ++groupSize;
                }
                // evaluateTokens changes group in place, and the group is cleared afterwards for
                // the next group.
                final int value = evaluateTokens(group);
                group.removeAllElements();
                // Removes the group's groupSize tokens plus the closing ")". The opening "(" slot
                // is then overwritten with the group's value. If there is no matching ")", one
                // element too many is removed.
                for (int k = 0; k < groupSize + 1; ++k) {
                    tokens.removeElementAt(openIndex + 1);
                }
                tokens.setElementAt(Long.toString(value), openIndex);
                i = tokens.size() - 1;
                continue;
            }
            --i;
        }
        return evaluateTokens(tokens);
    }
    
    public static void setXorDecoding(final boolean enabled) {
        GameUtil.xorDecoding = enabled;
    }
    
    /**
     * Loads the resource from the classpath of the running MIDlet's class. It returns false when
     * the resource is missing, leaving dataStream as it was. On success the read methods use the
     * new stream until closeResource.
     */
    public static boolean openResource(final String name) {
        if ((GameUtil.resourceStream = Midlet.instance.getClass().getResourceAsStream(name)) == null) {
            return false;
        }
        GameUtil.dataStream = new DataInputStream(GameUtil.resourceStream);
        return true;
    }
    
    /**
     * Reads one byte, decoded when xorDecoding is on. Any exception, including end of stream or no
     * open stream, gives 0, so reading past the end returns zeros.
     */
    public static byte readByteDecoded() {
        try {
            final byte value = GameUtil.dataStream.readByte();
            if (GameUtil.xorDecoding) {
                return (byte)(value ^ 0x4D);
            }
            return value;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Decoded byte as 0 to 255, and 0 on any exception. It serves as the lower bytes of readShort
     * and readInt.
     */
    private static short readUnsignedByte() {
        short value = 0;
        try {
            short signed = GameUtil.dataStream.readByte();
            if (GameUtil.xorDecoding) {
                signed ^= 0x4D;
            }
            if ((value = signed) < 0) {
                value = (short)(signed + 256);
            }
        }
        catch (Exception ex) {}
        return value;
    }
    
    /**
     * Big-endian, with the high byte signed. Decoded bytes 0x01, 0x2C give 256 + 44 = 300, and
     * 0xFF, 0xFE give -256 + 254 = -2.
     */
    public static short readShort() {
        return (short)((short)(readByteDecoded() << 8) + readUnsignedByte());
    }
    
    /**
     * Big-endian 32-bit value built from one signed byte followed by three unsigned bytes.
     */
    public static int readInt() {
        return (readByteDecoded() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() << 8) + readUnsignedByte();
    }
    
    /**
     * Skips raw bytes without decoding them, since skipped bytes are never looked at. Errors are
     * ignored.
     */
    public static void skipBytes(final int count) {
        try {
            GameUtil.dataStream.skipBytes(count);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads and decodes count bytes into the start of buffer, which must be at least count long.
     */
    public static void readBytes(final byte[] buffer, final int count) {
        for (int i = 0; i < count; ++i) {
            buffer[i] = readByteDecoded();
        }
    }
    
    /**
     * The string is stored as a readShort length followed by that many UTF-8 bytes. A length of
     * zero or less returns null, so an empty string comes back as null too. Bad bytes or an
     * unsupported encoding also give null.
     */
    public static String readUtf8String() {
        final short length;
        if ((length = readShort()) > 0) {
            final byte[] bytes = new byte[length];
            readBytes(bytes, length);
            String text = null;
            try {
                text = new String(bytes, 0, length, "UTF-8");
            }
            catch (Exception ex) {}
            return text;
        }
        return null;
    }
    
    /**
     * Reads a table with readStringTable and keeps only the first row's cells as numbers. Each is
     * cast to short, so values outside the short range wrap. A missing or empty string returns
     * null.
     */
    public static short[] readShortArray() {
        final String[][] stringTable;
        if ((stringTable = readStringTable()) != null) {
            final String[] cells = stringTable[0];
            final short[] values = new short[cells.length];
            for (int i = 0; i < cells.length; ++i) {
                values[i] = (short)Integer.parseInt(cells[i]);
            }
            return values;
        }
        return null;
    }
    
    /**
     * Like readShortArray but keeps full int values.
     */
    public static int[] readIntArray() {
        final String[][] stringTable;
        if ((stringTable = readStringTable()) != null) {
            final String[] cells = stringTable[0];
            final int[] values = new int[cells.length];
            for (int i = 0; i < cells.length; ++i) {
                values[i] = Integer.parseInt(cells[i]);
            }
            return values;
        }
        return null;
    }
    
    /**
     * Rows are split on ';' and cells on spaces, and parseTable drops the piece after the last
     * ';'. So the stored text ends each row with ';', and "1 2 3;" gives one row of three cells.
     */
    public static String[][] readStringTable() {
        final String utf8String;
        if ((utf8String = readUtf8String()) != null && utf8String.length() > 0) {
            return parseTable(utf8String, ';', ' ');
        }
        return null;
    }
    
    /**
     * Skips a length-prefixed block without decoding it, in the same layout readUtf8String reads.
     */
    public static void skipBlock() {
        final short length;
        if ((length = readShort()) > 0) {
            skipBytes(length);
        }
    }
    
    public static void closeResource() {
        try {
            // Set before close, so decoding is back on for the next file even if close throws or
            // no stream was open.
            GameUtil.xorDecoding = true;
            GameUtil.dataStream.close();
            GameUtil.dataStream = null;
            GameUtil.resourceStream = null;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Splits text into rows on rowSeparator and each row into cells on cellSeparator, returning
     * null if any step throws. With a space as the cell separator, spaces inside unescaped double
     * quotes do not split a cell. Both shared IntList buffers are reused, so this method is not
     * reentrant.
     */
    public static String[][] parseTable(final String text, final char rowSeparator, final char cellSeparator) {
        try {
            // findSeparators reports one more boundary than there are pieces, and the last row is
            // dropped by the extra -1. For "a b;c;" the split on ';' gives boundaries -1,3,5,6, so
            // rowCount is 2 and the rows "a b" and "c" are kept.
            final int rowCount = findSeparators(text, rowSeparator, 0, text.length(), GameUtil.rowBounds) - 1;
            final String[][] rows = new String[rowCount][];
            for (int i = 0; i < rowCount; ++i) {
                // Each row spans from just after one row boundary up to the next, and its cells
                // are split within that range only.
                final int cellCount = findSeparators(text, cellSeparator, GameUtil.rowBounds.data[i] + 1, GameUtil.rowBounds.data[i + 1], GameUtil.cellBounds);
                rows[i] = new String[cellCount];
                for (int j = 0; j < cellCount; ++j) {
                    final int cellStart = GameUtil.cellBounds.data[j] + 1;
                    final int cellEnd = GameUtil.cellBounds.data[j + 1];
                    String cell = text.substring(cellStart, cellEnd);
                    // Only a cell whose last character is a quote is unquoted. Escaped quotes
                    // inside keep their backslash for the \" text escape.
                    if (text.charAt(cellEnd - 1) == '\"') {
                        // strip the surrounding quotes of a quoted cell
                        int quotePos;
                        // Searches backward for the opening quote, skipping any that have a
                        // backslash before them. If none is found, the cell is kept as it is.
                        for (quotePos = cell.length() - 2; quotePos >= 0; --quotePos) {
                            if (cell.charAt(quotePos) == '\"' && (quotePos <= 0 || cell.charAt(quotePos - 1) != '\\')) {
                                // An opening quote after some prefix removes both quotes but keeps
                                // the prefix, so k"a b" becomes "ka b". A quote at index 0 strips
                                // just the outer quotes, so "a b" becomes a b.
                                if (quotePos > 0) {
                                    final int afterQuote = quotePos + 1;
                                    cell = new StringBuffer().append(cell.substring(0, quotePos)).append(cell.substring(afterQuote, cell.length() - 1)).toString();
                                    break;
                                }
                                cell = cell.substring(1, cell.length() - 1);
                                break;
                            }
                        }
                    }
                    rows[i][j] = cell;
                }
            }
            // The buffers are cleared after a successful parse. findSeparators clears them again
            // at the start of each split anyway.
            GameUtil.rowBounds.clear();
            GameUtil.cellBounds.clear();
            return rows;
        }
        catch (Exception ex) {
            return null;
        }
    }
}
