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
    private static IntList pathBufferA;
    private static IntList pathBufferB;
    public static Random random;
    private static TiledImage iconSprite;
    public static Image iconImage;
    public static Image smallIconImage;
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
    private static InputStream resourceStream;
    private static DataInputStream dataStream;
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
    private static int[][] neighborOffsets;
    public static short[] rightPortraits;
    public static final int[] levelCostTable = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 120, 140, 160, 180, 200, 220, 240, 260,
            280, 300, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 2300, 2600, 2900, 3200, 3500, 3800, 4100,
            4400, 4700, 5000, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000, 12500, 16000, 17000, 18000,
            19000, 20000, 21000, 22000, 23000, 24000, 25000, 40000, 43000, 46000, 49000, 52000, 55000, 58000, 61000,
            64000, 67000, 100000, 105000, 110000, 115000, 120000, 125000, 130000, 135000, 140000, 145000, 230000,
            240000, 250000, 260000, 270000, 280000, 290000, 300000, 310000, 320000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 999999};
    
    static {
        GameUtil.colorPalette = new int[10];
        GameUtil.pathBufferA = new IntList(10);
        GameUtil.pathBufferB = new IntList(10);
        GameUtil.pendingMessages = new Vector();
        GameUtil.xorDecoding = true;
        GameUtil.neighborOffsets = new int[][] { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 0, 0 } };
    }
    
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
     * Maps a numeric id to a sprite path. If the id appears after position 0 in an idTable row,
     * that row's first entry is used instead. The last matching row wins, because break only
     * leaves the inner loop.
     */
    public static String resolveSpritePath(final String s) {
        final int int1 = Integer.parseInt(s);
        String s2 = null;
        if (GameUtil.spriteAliases != null) {
            for (short n = 0; n < GameUtil.spriteAliases.length; ++n) {
                final short[] array = GameUtil.spriteAliases[n];
                for (int i = 1; i < array.length; ++i) {
                    if (GameUtil.spriteAliases[n][i] == int1) {
                        s2 = Integer.toString(GameUtil.spriteAliases[n][0]);
                        break;
                    }
                }
            }
        }
        if (s2 == null) {
            s2 = s;
        }
        return "sprite/" + s2;
    }
    
    /**
     * Returns the points still needed for the next level: the table entry for the current level
     * minus stats[14]. At level 99 the next level would pass the table's cap, so 1 is returned.
     */
    public static int getUpgradeCost(final BattleUnit battleUnit) {
        if (battleUnit.stats[0] + 1 > 99) {
            return 1;
        }
        return GameUtil.levelCostTable[battleUnit.stats[0]] - battleUnit.stats[14];
    }
    
    /**
     * Draws only the left n5/n4 part of an image that is n3 px wide, as a gauge. For n3=100,
     * n4=200 and n5=50 the visible width is 25 px. The clip is then reset to the full 240x320
     * screen.
     */
    public static void drawClippedImage(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setClip(n, n2, n5 * n3 / n4, image.getHeight());
        graphics.drawImage(image, n, n2, 20);
        graphics.setClip(0, 0, 240, 320);
    }
    
    public static boolean drawItemIcon(final Graphics graphics, final int n, final int n2, final Item item) {
        if (item.statsCoords[0] != -1) {
            GameUtil.iconSprite.drawTile(graphics, n, n2, item.statsCoords[0]);
            return true;
        }
        return false;
    }
    
    /**
     * Collects the digits at n, allowing one leading '-'. It returns "" if no number starts there.
     */
    public static String readNumberAt(final StringBuffer sb, final int n) {
        String s = "";
        for (int i = n; i < sb.length(); ++i) {
            final char char1 = sb.charAt(i);
            if ((char1 < '0' || char1 > '9') && (s.length() != 0 || char1 != '-')) {
                break;
            }
            s = s + char1;
        }
        return s;
    }
    
    public static void drawPanelFrame(final Graphics graphics, final int n, final int n2, final int n3, int n4, int n5) {
        graphics.setClip(n2, n3, n4, n5);
        switch (n) {
            case 0: {
                TiledImage.setClip(n2, n3, n4, n5);
                GameUtil.backgroundSprite.fillTiles(graphics, n2, n3, n4, n5);
                TiledImage.setClip(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(11310208);
                graphics.drawLine(n2 + 2, n3 + 1, n2 + n4 - 3, n3 + 1);
                graphics.drawLine(n2 + 1, n3 + 2, n2 + 1, n3 + n5 - 3);
                graphics.drawLine(n2 + 2, n3 + n5 - 2, n2 + n4 - 3, n3 + n5 - 2);
                graphics.drawLine(n2 + n4 - 2, n3 + 2, n2 + n4 - 2, n3 + n5 - 3);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1970445);
                // Fills the inside, then draws a 4 px bevel along each edge and the four corner
                // tiles on top. The edges stop at the corners so the tiles cover them.
                graphics.fillRect(n2 + GameUtil.frameSprite.tileWidth, n3 + GameUtil.frameSprite.tileHeight, n4 - (GameUtil.frameSprite.tileWidth << 1), n5 - (GameUtil.frameSprite.tileHeight << 1));
                final int[] array = { 0, 14336691, 2101252, 0 };
                final int n10 = n4 - 1;
                final int n11 = n5 - 1;
                for (int k = 0; k < 4; ++k) {
                    graphics.setColor(array[k]);
                    graphics.drawLine(n2 + GameUtil.frameSprite.tileWidth, n3 + k, n2 + n10 - GameUtil.frameSprite.tileWidth, n3 + k);
                    graphics.drawLine(n2 + GameUtil.frameSprite.tileWidth, n3 + n11 - k, n2 + n10 - GameUtil.frameSprite.tileWidth, n3 + n11 - k);
                    graphics.drawLine(n2 + k, n3 + GameUtil.frameSprite.tileHeight, n2 + k, n3 + n11 - GameUtil.frameSprite.tileHeight);
                    graphics.drawLine(n2 + n10 - k, n3 + GameUtil.frameSprite.tileHeight, n2 + n10 - k, n3 + n11 - GameUtil.frameSprite.tileHeight);
                }
                TiledImage.setClip(0, 0, 240, 320);
                GameUtil.frameSprite.drawTile(graphics, n2, n3, 0);
                GameUtil.frameSprite.drawTile(graphics, n2 + n4 - GameUtil.frameSprite.tileWidth, n3, 1);
                GameUtil.frameSprite.drawTile(graphics, n2, n3 + n5 - GameUtil.frameSprite.tileHeight, 2);
                GameUtil.frameSprite.drawTile(graphics, n2 + n4 - GameUtil.frameSprite.tileWidth, n3 + n5 - GameUtil.frameSprite.tileHeight, 3);
                break;
            }
            case 2: {
                graphics.setColor(2372617);
                graphics.fillRect(n2, n3, n4, n5);
                graphics.setColor(9866153);
                final int[] array2 = { 9866153, 987654, 2435598, 2435598, 987408, 2435598, 2435598 };
                int n9 = n3;
                // Four lines go downward from the top edge and three go upward from the bottom.
                // The width is made 2 px smaller so the lines stay inside the frame.
                n4 -= 2;
                for (int i = 0; i < 7; ++i) {
                    int n8 = n9;
                    if (i == 4) {
                        n8 = n3 + n5 - 1;
                    }
                    graphics.setColor(array2[i]);
                    graphics.drawLine(n2, n8, n2 + n4, n8);
                    if (i < 4) {
                        n9 = n8 + 1;
                    }
                    else {
                        n9 = n8 - 1;
                    }
                }
                break;
            }
            case 3: {
                graphics.setColor(332844);
                graphics.fillRect(n2, n3, n4, n5);
                graphics.setColor(0);
                graphics.drawRect(n2, n3, n4 - 1, n5 - 1);
                graphics.setColor(7567221);
                graphics.drawLine(n2 + 2, n3 + 1, n2 + n4 - 3, n3 + 1);
                graphics.drawLine(n2 + 2, n3 + n5 - 2, n2 + n4 - 3, n3 + n5 - 2);
                graphics.drawLine(n2 + 1, n3 + 2, n2 + 1, n3 + n5 - 3);
                graphics.drawLine(n2 + n4 - 2, n3 + 2, n2 + n4 - 2, n3 + n5 - 3);
                graphics.setColor(657685);
                graphics.drawRect(n2 + 2, n3 + 2, n4 - 5, n5 - 5);
                break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Returns a value in [0, n). n must be positive. Math.abs(Integer.MIN_VALUE) stays negative,
     * so on that one value the result is negative.
     */
    public static int randomInt(final int n) {
        return Math.abs(GameUtil.random.nextInt()) % n;
    }
    
    /**
     * Bits are numbered from the most significant bit of each byte. Bit 0 is 0x80 of array[0], and
     * bit 9 is 0x40 of array[1].
     */
    public static boolean getBit(final byte[] array, final int n) {
        final short n2 = (short)(n / 8);
        if ((byte)((byte)(1 << (short)(7 - (short)(n % 8))) & array[n2]) == 0) {
            return false;
        }
        return true;
    }
    
    public static void setBit(final byte[] array, final int n, final int n2) {
        final short n3 = (short)(n / 8);
        final byte b = (byte)(1 << (short)(7 - (short)(n % 8)));
        if (n2 == 1) {
            array[n3] |= b;
        }
        else {
            final byte[] array2 = array;
            final int n4 = n3;
            array2[n4] &= (byte)~b;
        }
    }
    
    /**
     * Strict comparisons, so rectangles that only touch at an edge do not count as overlapping.
     */
    public static boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        if (n6 + n8 > n2 && n6 < n2 + n4 && n5 + n7 > n && n5 < n + n3) {
            return true;
        }
        return false;
    }
    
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
     * Digits and '%' come from the fixed 8 px digit sprite, which matches drawGlyph. '/' is
     * measured by getGlyphWidth, which gives the font width for ASCII '/'.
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
     * Returns the widest line in pixels. \e and \d add the icon widths, \n starts a new line, and
     * \" counts as a quote character. Other escapes take up no width.
     */
    public static int measureTextWidth(final String s) {
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < s.length(); ++i) {
            measureGlyph: {
                if (s.charAt(i) == '\\') {
                    final char char1;
                    switch (char1 = s.charAt(++i)) {
                        case 34: {
                            // an escaped quote is measured like a normal character
                            break measureGlyph;
                        }
                        case 101: {
                            n2 += 9;
                            break;
                        }
                        case 100: {
                            n2 += 15;
                            break;
                        }
                        case 110: {
                            // The line just ended counts when it is the widest so far; the next
                            // line is measured from 0.
                            if (n < n2) {
                                n = n2;
                            }
                            n2 = 0;
                            break;
                        }
                    }
                    continue;
                }
            }
            n2 += getGlyphWidth(s.charAt(i));
        }
        if (n < n2) {
            n = n2;
        }
        return n;
    }
    
    /**
     * Sets the clip to where two rectangles intersect. If they do not meet, the width or height
     * becomes zero or negative.
     */
    public static void setClipIntersection(final Graphics graphics, final int n, final int n2, final int n3, final int n4, int i, int j, final int n5, final int n6) {
        int n7;
        if ((n7 = n + n3) > i + n5) {
            n7 = i + n5;
        }
        int n8;
        if ((n8 = n2 + n4) > j + n6) {
            n8 = j + n6;
        }
        int n9 = n;
        if (n < i) {
            n9 = i;
        }
        int n10 = n2;
        if (n2 < j) {
            n10 = j;
        }
        i = n9;
        j = n10;
        graphics.setClip(i, j, n7 - i, n8 - j);
    }
    
    public static String formatTimestamp(final long n) {
        final Date date = new Date(n);
        final Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // Fields 10, 9 and 12 of Calendar are HOUR, AM_PM and MINUTE, giving a 24-hour hour, so 3
        // PM becomes "15". Hour and minute are zero-padded to two digits.
        final String string = String.valueOf(instance.get(10) + ((instance.get(9) == 0) ? 0 : 12));
        final String string2 = String.valueOf(instance.get(12));
        final String string3 = new StringBuffer().append(new StringBuffer().append(String.valueOf(instance.get(2) + 1)).append("\u6708").append(String.valueOf(instance.get(5))).append(" ").toString()).append(string.length() == 1 ? "0" : "").append(string).append(":").toString();
        return string3 + ((string2.length() == 1) ? "0" : "") + string2;
    }
    
    /**
     * Inclusive on all sides, so the point (n3+n5, n4+n6) still counts as inside.
     */
    public static boolean pointInRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n >= n3 && n2 >= n4 && n <= n3 + n5 && n2 <= n4 + n6) {
            return true;
        }
        return false;
    }
    
    public static void drawText(final Graphics graphics, final String s, final int n, final int n2) {
        drawWrappedText(graphics, s, n, n2, 0, 0, null);
    }
    
    /**
     * Draws s starting at (n, n2) and returns the y just below the last line, with lines 18 px
     * apart. i and j are box width and height, and 0 means no limit. When array is given, the text
     * is centred vertically by its line count and each line starts at n + array[line]. That array
     * is the layoutText output turned into per-line offsets.
     */
    public static int drawWrappedText(final Graphics graphics, final String s, final int n, int n2, int i, int j, final short[] array) {
        if (array != null) {
            // Shifts the top down by half the space the lines leave free. For j=90 and 3 lines, n2
            // grows by (90-54)>>1 = 18.
            n2 += j - 18 * array.length >> 1;
        }
        graphics.setColor(GameUtil.textColor);
        if (i > 0) {
            i = n + i;
        }
        if (j > 0) {
            j = n2 + j;
        }
        final int length = s.length();
        boolean b = false;
        int n6 = n;
        boolean newLine = false;
        short n7 = 0;
        if (array != null) {
            n7 = 1;
            n6 = n + array[0];
        }
        for (int k = 0; k < length; ++k) {
            char c = s.charAt(k);
            if (c == '\\') {
                // escape codes: digits pick a palette color, b/c highlight or normal color,
                // d/e inline icons, f/g outline on/off, n line break, \" a literal quote
                boolean skip = true;
                // k + 1 is read without a bounds check, so a backslash at the end of the string
                // throws.
                final char char1 = s.charAt(k + 1);
                if (char1 >= '0' && char1 <= '9') {
                    graphics.setColor(GameUtil.colorPalette[char1 - '0']);
                }
                else {
                    switch (char1) {
                        case 34: {
                            c = char1;
                            skip = false;
                            break;
                        }
                        case 98:
                        case 99: {
                            graphics.setColor((char1 == 'b') ? GameUtil.highlightColor : GameUtil.textColor);
                            break;
                        }
                        case 100: {
                            graphics.drawImage(GameUtil.iconImage, n6, n2 + 4, 20);
                            n6 += 15;
                            break;
                        }
                        case 101: {
                            graphics.drawImage(GameUtil.smallIconImage, n6, n2 + 3, 20);
                            n6 += 9;
                            break;
                        }
                        case 102:
                        case 103: {
                            b = (char1 == 'f');
                            break;
                        }
                        case 110: {
                            newLine = true;
                            skip = false;
                            break;
                        }
                    }
                }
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
            if (newLine || (i > 0 && n6 + 18 > i)) {
                n6 = n;
                if (array != null) {
                    final short n13 = n7;
                    n7 = (short)(n13 + 1);
                    n6 = n + array[n13];
                }
                final int nextLineY = n2 + 18;
                if (j > 0 && nextLineY > j) {
                    break;
                }
                n2 = nextLineY;
                if (newLine) {
                    newLine = false;
                    continue;
                }
            }
            // Glyphs outside the current clip are only measured, not drawn. The pen still advances
            // so the layout stays the same.
            if (rectsOverlap(n6, n2, 18, 18, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight())) {
                n6 += drawGlyph(graphics, c, n6, n2, b);
            }
            else {
                n6 += getCharWidth(c);
            }
        }
        return n2 + 18;
    }
    
    public static void drawEntityLayer(final Graphics graphics, final AnimatedSprite animatedSprite, final int n, final int n2) {
        drawEntities(graphics, animatedSprite, n, n2, true, 0, 0);
    }
    
    public static void drawEntities(final Graphics graphics, final AnimatedSprite animatedSprite, final int n, final int n2, final boolean b, final int n3, final int n4) {
        final short sequenceLength = animatedSprite.getSequenceLength(n);
        for (int i = n2; i < sequenceLength; ++i) {
            final short[] transform = getEntityTransform(animatedSprite, n, i, b);
            drawPanelFrame(graphics, animatedSprite.getFrameSlot0(n, i), transform[0] + n3, transform[1] + n4, transform[2], transform[3]);
        }
        int n5;
        int n6;
        if (b) {
            n5 = 120;
            n6 = 160;
        }
        else {
            n5 = n3;
            n6 = n4;
        }
        animatedSprite.drawFrame(graphics, n, n5, n6);
    }
    
    public static short[] getEntityTransform(final AnimatedSprite sprite, final int n, final int n2) {
        return getEntityTransform(sprite, n, n2, true);
    }
    
    /**
     * Returns x, y, width and height for part n2 of sequence n. When b is true, x and y are moved
     * onto the screen centre at (120, 160).
     */
    public static short[] getEntityTransform(final AnimatedSprite animatedSprite, final int n, final int n2, final boolean b) {
        final short[] array = { 0, 0, 0, 0 };
        array[0] = animatedSprite.getFrameSlot1(n, n2);
        array[1] = animatedSprite.getFrameSlot2(n, n2);
        if (b) {
            // offsets are relative to the screen centre
            final short[] array2 = array;
            final int n3 = 0;
            array2[n3] += 120;
            final short[] array3 = array;
            final int n4 = 1;
            array3[n4] += 160;
        }
        array[2] = animatedSprite.getFrameSlot3(n, n2);
        array[3] = animatedSprite.getFrameSlot4(n, n2);
        return array;
    }
    
    public static short[] getEntityOffset(final AnimatedSprite sprite, final int n, final int n2) {
        return getEntityOffset(sprite, n, n2, true);
    }
    
    public static short[] getEntityOffset(final AnimatedSprite animatedSprite, final int n, final int n2, final boolean b) {
        final short[] array = { 0, 0 };
        array[0] = animatedSprite.getPartY(n, n2);
        array[1] = animatedSprite.getPartFlag(n, n2);
        if (b) {
            final short[] array2 = array;
            final int n3 = 0;
            array2[n3] += 120;
            final short[] array3 = array;
            final int n4 = 1;
            array3[n4] += 160;
        }
        return array;
    }
    
    /**
     * Draws s with the digit sprite. When b is false, x is the right edge and the text ends there.
     * Tiles overlap by 1 px. '+' maps to tile 11, '-' to tile 12, and any other non-digit to tile
     * 10.
     */
    public static void drawDigits(final Graphics graphics, final TiledImage tiledImage, final String s, final int n, int n2, final boolean b) {
        final int length = s.length();
        int n3 = n;
        if (!b) {
            n3 = n - (length * tiledImage.tileWidth - (length - 1));
        }
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            int n4;
            if ((n4 = char1 - '0') < 0 || n4 > 9) {
                switch (char1) {
                    case 43: {
                        n4 = 11;
                        break;
                    }
                    case 45: {
                        n4 = 12;
                        break;
                    }
                    default: {
                        n4 = 10;
                        break;
                    }
                }
            }
            tiledImage.drawTile(graphics, n3, n2, n4);
            n3 += tiledImage.tileWidth - 1;
        }
    }
    
    public static int drawGlyph(final Graphics graphics, final char c, final int n, final int n2, final boolean b) {
        if (c == ' ' || c == '\u3000') {
            return getGlyphWidth(c);
        }
        if (c == '/') {
            final int glyphWidth = getGlyphWidth(c);
            Scene.drawGlyph(graphics, c, n, n2);
            return glyphWidth;
        }
        if ((c >= '0' && c <= '9') || c == '%') {
            GameUtil.digitSprite.drawTile(graphics, n, n2 + 3, (c == '%') ? 10 : (c - '0'));
            return 8;
        }
        if (b) {
            // draw the outline in the eight neighbouring positions, then the glyph itself
            final int color = graphics.getColor();
            for (int i = 0; i < 9; ++i) {
                graphics.setColor((i == 8) ? color : GameUtil.shadowColor);
                Scene.drawGlyph(graphics, c, n + GameUtil.neighborOffsets[i][0], n2 + GameUtil.neighborOffsets[i][1]);
            }
        }
        else {
            Scene.drawGlyph(graphics, c, n, n2);
        }
        return getGlyphWidth(c);
    }
    
    public static int signOf(final int n) {
        if (n == 0) {
            return 0;
        }
        if (n > 0) {
            return 1;
        }
        return -1;
    }
    
    /**
     * A leading backtick marks an integer literal, and -1 means none. An empty string throws.
     */
    public static int parseBacktickInt(final String s) {
        if (s.charAt(0) == '`') {
            return Integer.parseInt(s.substring(1, s.length()));
        }
        return -1;
    }
    
    /**
     * Fills list with the index just before start, each separator index, and end. It returns the
     * number of pieces. For "a,b" with c=',' the list is -1,1,3 and the result is 2.
     */
    private static int findSeparators(final String s, final char c, int n, final int n2, final IntList list) {
        int i = 1;
        list.clear();
        list.add(n - 1);
        for (; n < n2; ++n) {
            final char char1 = s.charAt(n);
            // when splitting on spaces, separators inside quotes are ignored
            if (c == ' ' && char1 == '\"' && (n == 0 || s.charAt(n - 1) != '\\')) {
                i = (i == 0) ? 1 : 0;
            }
            if (i != 0 && char1 == c) {
                list.add(n);
            }
        }
        list.add(n2);
        return list.size - 1;
    }
    
    /**
     * Sorts Item elements by id in ascending order, in place, with a swap-based selection sort.
     */
    public static void sortByKey(final Vector vector) {
        for (int size = vector.size(), i = 0; i < size - 1; ++i) {
            for (int j = i; j < vector.size(); ++j) {
                final Item i2 = (Item)vector.elementAt(i);
                final Item i3 = (Item)vector.elementAt(j);
                if (i2.id > i3.id) {
                    vector.setElementAt(i3, i);
                    vector.setElementAt(i2, j);
                }
            }
        }
    }
    
    /**
     * Returns the pixel width of each laid-out line, using the same wrap and escape rules as
     * drawWrappedText so line widths can be known before drawing. The final line is always added,
     * even when it is 0 wide.
     */
    public static IntList layoutText(final String s, final int n) {
        final int length = s.length();
        int n2 = 0;
        boolean b3 = false;
        final IntList list = new IntList(10);
        for (int i = 0; i < length; ++i) {
            char char1 = s.charAt(i);
            if (char1 == '\\') {
                boolean skip = true;
                final char char2 = s.charAt(i + 1);
                if (char2 < '0' || char2 > '9') {
                    switch (char2) {
                        case 34: {
                            char1 = char2;
                            skip = false;
                            break;
                        }
                        case 100: {
                            n2 += 15;
                            break;
                        }
                        case 101: {
                            n2 += 9;
                            break;
                        }
                        case 110: {
                            b3 = true;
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
            else if (char1 == '\n') {
                b3 = true;
            }
            if (b3 || (n > 0 && n2 + 18 > n)) {
                // A blank line from two line breaks in a row adds a 0 entry, as drawWrappedText
                // also moves on a line there.
                list.add(n2);
                n2 = 0;
                if (b3) {
                    b3 = false;
                    continue;
                }
            }
            n2 += getCharWidth(char1);
        }
        list.add(n2);
        return list;
    }
    
    /**
     * Splits s into operand strings and single-character operator tokens. A character in s2 closes
     * the current token and is skipped. The letters A, B and C count as operators, so
     * they cannot appear inside identifiers.
     */
    public static void tokenize(final String s, final String s2, final Vector vector) {
        final String s3 = "+-*/><=!%&|[]()ABC";
        int n = 0;
        int n2 = 0;
        boolean b = false;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (s2.indexOf(char1) != -1) {
                vector.addElement(s.substring(n, n2));
                n = ++n2;
                b = false;
            }
            else {
                if (s3.indexOf(char1) != -1) {
                    if (n2 > n) {
                        vector.addElement(s.substring(n, n2));
                    }
                    // Any operand built up so far is emitted first. The operator itself is emitted
                    // on the next character, so two operators in a row produce an empty token
                    // between them.
                    n = n2;
                    b = true;
                }
                else if (b) {
                    // the previous character was an operator, emit it as its own token
                    vector.addElement(s.substring(n, n2));
                    n = n2;
                    ++n2;
                    b = false;
                    continue;
                }
                ++n2;
            }
        }
        vector.addElement(s.substring(n, n2));
    }
    
    /**
     * Reduces a flat token list in passes by precedence: unary - and !, then * / %, then + -, then
     * comparisons, then = and C, then & and |. Each binary step folds "a op b" into one number and
     * restarts its pass at index 0, so operators of the same level are applied left to right. If
     * more than one token is left, the result is 0.
     */
    private static int evaluateTokens(final Vector vector) {
        int n = 0;
        if (vector.size() > 1) {
            for (int i = 0; i < vector.size(); ++i) {
                final String s = (String)vector.elementAt(i);
                if (s.equals("-") || s.equals("!")) {
                    // A "-" right after a numeric token stays for the + - pass. Any other "-" or
                    // "!" is unary and applies to the token that follows it.
                    if (i != 0) {
                        final String s2 = (String)vector.elementAt(i - 1);
                        int j = 0;
                        if (s2.charAt(0) == '-') {
                            j = 1;
                        }
                        // a lone "-" is an operator, not a number
                        boolean b = j < s2.length();
                        while (j < s2.length()) {
                            final char char1;
                            if ((char1 = s2.charAt(j)) < '0' || char1 > '9') {
                                b = false;
                                break;
                            }
                            ++j;
                        }
                        // after a number the operator is binary, not unary
                        if (b) {
                            continue;
                        }
                    }
                    final String s3 = (String)vector.elementAt(i + 1);
                    final char char2 = s.charAt(0);
                    final int int1 = Integer.parseInt(s3);
                    switch (char2) {
                        case 33: {
                            // "!" gives 1 for 0 and 0 for any non-zero value.
                            n = ((int1 != 0) ? 0 : 1);
                            break;
                        }
                        case 45: {
                            n = -int1;
                            break;
                        }
                    }
                    // The operator is removed, and its operand is overwritten with the result. The
                    // loop index then points at that result, so it is not checked again as an
                    // operator.
                    vector.removeElementAt(i);
                    vector.setElementAt(Long.toString(n), i);
                }
            }
        }
        if (vector.size() > 1) {
            for (int k = 0; k < vector.size(); ++k) {
                final String s4 = (String)vector.elementAt(k);
                if (s4.equals("*") || s4.equals("/") || s4.equals("%")) {
                    final char char3 = s4.charAt(0);
                    final int int2 = Integer.parseInt((String)vector.elementAt(k - 1));
                    final int int3 = Integer.parseInt((String)vector.elementAt(k + 1));
                    switch (char3) {
                        case 42: {
                            n = int2 * int3;
                            break;
                        }
                        case 47: {
                            n = int2 / int3;
                            break;
                        }
                        case 37: {
                            n = int2 % int3;
                            break;
                        }
                    }
                    vector.removeElementAt(k);
                    vector.removeElementAt(k);
                    vector.setElementAt(Long.toString(n), k - 1);
                    k = -1;
                }
            }
        }
        if (vector.size() > 1) {
            for (int l = 0; l < vector.size(); ++l) {
                final String s5 = (String)vector.elementAt(l);
                if (s5.equals("+") || s5.equals("-")) {
                    final char char4 = s5.charAt(0);
                    final int int4 = Integer.parseInt((String)vector.elementAt(l - 1));
                    final int int5 = Integer.parseInt((String)vector.elementAt(l + 1));
                    switch (char4) {
                        case 43: {
                            n = int4 + int5;
                            break;
                        }
                        case 45: {
                            n = int4 - int5;
                            break;
                        }
                    }
                    vector.removeElementAt(l);
                    vector.removeElementAt(l);
                    vector.setElementAt(Long.toString(n), l - 1);
                    l = -1;
                }
            }
        }
        if (vector.size() > 1) {
            for (int n4 = 0; n4 < vector.size(); ++n4) {
                final String s6 = (String)vector.elementAt(n4);
                // A stands for >=, B for <=
                if (s6.equals(">") || s6.equals("<") || s6.equals("A") || s6.equals("B")) {
                    final char char5 = s6.charAt(0);
                    final int int6 = Integer.parseInt((String)vector.elementAt(n4 - 1));
                    final int int7 = Integer.parseInt((String)vector.elementAt(n4 + 1));
                    switch (char5) {
                        case 62: {
                            n = ((int6 > int7) ? 1 : 0);
                            break;
                        }
                        case 65: {
                            n = ((int6 >= int7) ? 1 : 0);
                            break;
                        }
                        case 66: {
                            n = ((int6 <= int7) ? 1 : 0);
                            break;
                        }
                        case 60: {
                            n = ((int6 < int7) ? 1 : 0);
                            break;
                        }
                    }
                    vector.removeElementAt(n4);
                    vector.removeElementAt(n4);
                    vector.setElementAt(Long.toString(n), n4 - 1);
                    n4 = -1;
                }
            }
        }
        if (vector.size() > 1) {
            for (int n5 = 0; n5 < vector.size(); ++n5) {
                final String s7 = (String)vector.elementAt(n5);
                // C stands for !=
                if (s7.equals("=") || s7.equals("C")) {
                    final char char6 = s7.charAt(0);
                    final int int8 = Integer.parseInt((String)vector.elementAt(n5 - 1));
                    final int int9 = Integer.parseInt((String)vector.elementAt(n5 + 1));
                    switch (char6) {
                        case 61: {
                            n = ((int8 == int9) ? 1 : 0);
                            break;
                        }
                        case 67: {
                            n = ((int8 != int9) ? 1 : 0);
                            break;
                        }
                    }
                    vector.removeElementAt(n5);
                    vector.removeElementAt(n5);
                    vector.setElementAt(Long.toString(n), n5 - 1);
                    n5 = -1;
                }
            }
        }
        if (vector.size() > 1) {
            for (int n6 = 0; n6 < vector.size(); ++n6) {
                final String s8 = (String)vector.elementAt(n6);
                if (s8.equals("&") || s8.equals("|")) {
                    final char char7 = s8.charAt(0);
                    final int int10 = Integer.parseInt((String)vector.elementAt(n6 - 1));
                    final int int11 = Integer.parseInt((String)vector.elementAt(n6 + 1));
                    switch (char7) {
                        case 38: {
                            n = (((int10 != 0) && (int11 != 0)) ? 1 : 0);
                            break;
                        }
                        case 124: {
                            n = ((int10 == 0 && int11 == 0) ? 0 : 1);
                            break;
                        }
                    }
                    vector.removeElementAt(n6);
                    vector.removeElementAt(n6);
                    vector.setElementAt(Long.toString(n), n6 - 1);
                    n6 = -1;
                }
            }
        }
        if (vector.size() == 1) {
            return Integer.parseInt((String)vector.elementAt(0));
        }
        return 0;
    }
    
    /**
     * Replaces every match, rescanning from the start each time. If s3 contains s2, the loop never
     * ends.
     */
    public static String replaceAll(final String s, final String s2, final String s3) {
        final StringBuffer sb = new StringBuffer(s);
        int n;
        int n2;
        for (n = 0; sb.toString().indexOf(s2) != -1; sb.insert(n2, s3)) {
            n2 = sb.toString().indexOf(s2);
            sb.delete(n2, n2 + s2.length());
        }
        return sb.toString();
    }
    
    /**
     * Works from the rightmost "(" so the innermost group is reduced first. Each reduced group is
     * replaced with its number, and the scan restarts from the end. Once no "(" is left, the flat
     * tokens are evaluated.
     */
    public static int evaluateParenthesized(final Vector vector) {
        final Vector vector2 = new Vector();
        int n = 0;
        int n2 = 0;
        int i = vector.size() - 1;
        while (i >= 0) {
            final String s = (String)vector.elementAt(i);
            int n3 = 0;
            if (s.equals("(")) {
                // evaluate the innermost group and replace it with its value
                final int n4 = i;
                ++i;
                String s2;
                for (; i < vector.size() && !(s2 = (String)vector.elementAt(i)).equals(")"); ++i) {
                    vector2.addElement(s2);
                    ++n3;
                }
                final int evaluateTokens = evaluateTokens(vector2);
                vector2.removeAllElements();
                // Removes the group's n3 tokens plus the closing ")". The opening "(" slot is then
                // overwritten with the group's value. If there is no matching ")", one element too
                // many is removed.
                for (int n8 = 0; n8 < n3 + 1; ++n8) {
                    vector.removeElementAt(n4 + 1);
                }
                vector.setElementAt(Long.toString(evaluateTokens), n4);
                i = vector.size() - 1;
                continue;
            }
            --i;
        }
        return evaluateTokens(vector);
    }
    
    public static void setXorDecoding(final boolean enabled) {
        GameUtil.xorDecoding = enabled;
    }
    
    public static boolean openResource(final String name) {
        if ((GameUtil.resourceStream = Midlet.instance.getClass().getResourceAsStream(name)) == null) {
            return false;
        }
        GameUtil.dataStream = new DataInputStream(GameUtil.resourceStream);
        return true;
    }
    
    /**
     * Every byte read while xorDecoding is on is XORed with 0x4D. A read error returns 0, so a
     * stream cut short reads as zeros.
     */
    public static byte readByteDecoded() {
        try {
            final byte byte1 = GameUtil.dataStream.readByte();
            if (GameUtil.xorDecoding) {
                return (byte)(byte1 ^ 0x4D);
            }
            return byte1;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    private static short readUnsignedByte() {
        short n = 0;
        try {
            short xor = (short)GameUtil.dataStream.readByte();
            if (GameUtil.xorDecoding) {
                xor ^= 0x4D;
            }
            if ((n = xor) < 0) {
                n = (short)(xor + 256);
            }
        }
        catch (Exception ex) {}
        return n;
    }
    
    /**
     * The high byte is signed and the low byte unsigned, so the value is a big-endian signed
     * 16-bit number.
     */
    public static short readShort() {
        return (short)((short)(readByteDecoded() << 8) + readUnsignedByte());
    }
    
    public static int readInt() {
        return (readByteDecoded() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() << 8) + readUnsignedByte();
    }
    
    public static void skipBytes(final int n) {
        try {
            GameUtil.dataStream.skipBytes(n);
        }
        catch (Exception ex) {}
    }
    
    public static void readBytes(final byte[] array, final int n) {
        for (int i = 0; i < n; ++i) {
            array[i] = readByteDecoded();
        }
    }
    
    /**
     * The length prefix is a short. A length of 0 or less returns null, so an empty string cannot
     * be told apart from a missing one.
     */
    public static String readUtf8String() {
        final short short1;
        if ((short1 = readShort()) > 0) {
            final byte[] array = new byte[short1];
            readBytes(array, short1);
            String s = null;
            try {
                s = new String(array, 0, short1, "UTF-8");
            }
            catch (Exception ex) {}
            return s;
        }
        return null;
    }
    
    public static short[] readShortArray() {
        final String[][] stringTable;
        if ((stringTable = readStringTable()) != null) {
            final String[] array = stringTable[0];
            final short[] array2 = new short[array.length];
            for (int i = 0; i < array.length; ++i) {
                array2[i] = (short)Integer.parseInt(array[i]);
            }
            return array2;
        }
        return null;
    }
    
    public static int[] readIntArray() {
        final String[][] stringTable;
        if ((stringTable = readStringTable()) != null) {
            final String[] array = stringTable[0];
            final int[] array2 = new int[array.length];
            for (int i = 0; i < array.length; ++i) {
                array2[i] = Integer.parseInt(array[i]);
            }
            return array2;
        }
        return null;
    }
    
    public static String[][] readStringTable() {
        final String utf8String;
        // Table text uses ';' between rows and ' ' between cells. Typed arrays read only the first
        // row.
        if ((utf8String = readUtf8String()) != null && utf8String.length() > 0) {
            return parseTable(utf8String, ';', ' ');
        }
        return null;
    }
    
    public static void skipBlock() {
        final short short1;
        if ((short1 = readShort()) > 0) {
            skipBytes(short1);
        }
    }
    
    public static void closeResource() {
        try {
            // Decoding is switched back on, so a setXorDecoding(false) lasts only until the
            // current resource is closed.
            GameUtil.xorDecoding = true;
            GameUtil.dataStream.close();
            GameUtil.dataStream = null;
            GameUtil.resourceStream = null;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Splits s into rows on c and each row into cells on c2, returning null if any step throws.
     * With a space as the cell separator, spaces inside unescaped double quotes do not split a
     * cell. Both shared IntList buffers are reused, so this method is not reentrant.
     */
    public static String[][] parseTable(final String s, final char c, final char c2) {
        try {
            // findSeparators reports one more boundary than there are pieces, and the last row is
            // dropped by the extra -1. For "a b;c;" the split on ';' gives boundaries -1,3,5,6, so
            // n is 2 and the rows "a b" and "c" are kept.
            final int n = findSeparators(s, c, 0, s.length(), GameUtil.pathBufferA) - 1;
            final String[][] array = new String[n][];
            for (int i = 0; i < n; ++i) {
                final int n2 = findSeparators(s, c2, GameUtil.pathBufferA.data[i] + 1, GameUtil.pathBufferA.data[i + 1], GameUtil.pathBufferB);
                array[i] = new String[n2];
                for (int j = 0; j < n2; ++j) {
                    final int n3 = GameUtil.pathBufferB.data[j] + 1;
                    final int n4 = GameUtil.pathBufferB.data[j + 1];
                    String s2 = s.substring(n3, n4);
                    // This branch runs only when the cell ends in a quote. It looks backwards for
                    // the opening quote that is not escaped. If text comes before that quote, only
                    // the two quote characters are cut out and the prefix is kept.
                    if (s.charAt(n4 - 1) == '\"') {
                        // strip the surrounding quotes of a quoted cell
                        int n5;
                        for (n5 = s2.length() - 2; n5 >= 0; --n5) {
                            if (s2.charAt(n5) == '\"' && (n5 <= 0 || s2.charAt(n5 - 1) != '\\')) {
                                if (n5 > 0) {
                                    final int n6 = n5 + 1;
                                    s2 = new StringBuffer().append(s2.substring(0, n5)).append(s2.substring(n6, s2.length() - 1)).toString();
                                    break;
                                }
                                s2 = s2.substring(1, s2.length() - 1);
                                break;
                            }
                        }
                    }
                    array[i][j] = s2;
                }
            }
            // The buffers are cleared only on success. After an exception they keep stale
            // boundaries, but every findSeparators call clears its list first.
            GameUtil.pathBufferA.clear();
            GameUtil.pathBufferB.clear();
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }
}
