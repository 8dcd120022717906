package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/**
 * GameUtil's data readers on the real resources (tools/make_data.py wrote them), its table
 * splitter, its expression evaluator and its text measures. No screen: openResource only needs
 * the MIDlet object, and digits are 8 px wide without a font.
 */
public class RulesReaderTest {

    @BeforeClass
    public static void midlet() {
        new Midlet();
    }

    @Test
    public void readersUndoTheXorAndReadBigEndianSignedValues() {
        // ItemInfo.bin: count, then item 201: id, type, name, description, price, icon row, stats row
        GameUtil.openResource("/bin/ItemInfo.bin");
        assertEquals(8, GameUtil.readShort());
        assertEquals(201, GameUtil.readShort());
        assertEquals(0, GameUtil.readByteDecoded());
        assertEquals("铁剑", GameUtil.readUtf8String());
        assertEquals("攻击+5", GameUtil.readUtf8String());
        assertEquals(100, GameUtil.readInt());
        assertArrayEquals(new short[] {-1}, GameUtil.readShortArray());
        assertArrayEquals(new int[] {3, 0, -1, 1, 2, 5}, GameUtil.readIntArray());
        GameUtil.closeResource();

        // 1.map: 20 columns, 20 rows, no overlay, 400 tiles, 400 transforms, then the collision
        // bytes: 255 around the edge, 0 inside. The high byte is signed, the lower ones are not.
        GameUtil.openResource("/mapdata/1.map");
        assertEquals(20, GameUtil.readInt());
        assertEquals(20, GameUtil.readInt());
        assertEquals(0, GameUtil.readByteDecoded());
        // 800 bytes are the 400 tile bytes and the 400 transform bytes, one byte each.
        GameUtil.skipBytes(800);
        // Two 0xFF bytes read big-endian as a signed short give -1.
        assertEquals(-1, GameUtil.readShort());          // cells 0,1 of row 0: 255 255
        // The other 18 cells of row 0 (20 - 2).
        GameUtil.skipBytes(18);
        // 0xFF00 read as a signed short is -256.
        assertEquals(-256, GameUtil.readShort());        // row 1 cells 0,1: 255 0
        // Cells 2..17 of row 1.
        GameUtil.skipBytes(16);
        // The bytes are 00 FF FF 00. The top byte is 0, so the int stays positive.
        assertEquals(0x00FFFF00, GameUtil.readInt());    // row 1 cells 18,19, row 2 cells 0,1
        GameUtil.closeResource();
    }

    @Test
    public void xorOffLastsUntilTheResourceIsClosed() {
        GameUtil.openResource("/bin/help.bin");
        // help.bin is read with decoding off. The next open turns decoding on again without a
        // call.
        GameUtil.setXorDecoding(false);
        // The data keeps "\n" as a backslash and an n, which the text measures below treat as a
        // line break.
        assertEquals("关于本游戏\\n一款角色扮演游戏。\\n屏幕：240x320\\n版本：1.0", GameUtil.readUtf8String());
        GameUtil.closeResource();
        GameUtil.openResource("/mapdata/1.map");
        // A readable 20 only comes out if the xor decoding is back on.
        assertEquals("decoding is back on", 20, GameUtil.readInt());
        GameUtil.closeResource();
    }

    @Test
    public void parseTableDropsTheLastPieceAndUnquotesCells() {
        // Three pieces split on ';'. The last one, "`1", has no ';' after it and is dropped.
        String[][] rows = GameUtil.parseTable("`0 -1 \"a b\";`48;`1", ';', ' ');
        assertEquals("the piece after the last ';' is dropped", 2, rows.length);
        assertArrayEquals(new String[] {"`0", "-1", "a b"}, rows[0]);
        assertArrayEquals(new String[] {"`48"}, rows[1]);
        // The empty piece after the final ';' is dropped the same way, leaving one row.
        assertEquals(1, GameUtil.parseTable("`1;", ';', ' ').length);
        assertNull("an event without text gives no script", GameUtil.parseTable(null, ';', ' '));
        assertArrayEquals("a quote at the very start", new String[] {"a b", "c"}, GameUtil.parseTable("\"a b\" c;", ';', ' ')[0]);
    }

    private static int eval(String expr) {
        Vector tokens = new Vector();
        GameUtil.tokenize(expr, " ", tokens);
        return GameUtil.evaluateParenthesized(tokens);
    }

    @Test
    public void expressionsFollowPrecedenceParenthesesAndUnaryMinus() {
        // 2*3 comes first: 4 - 6 = -2.
        assertEquals(-2, eval("4-2*3"));
        // Left to right: (10-3)-2 = 5, not 10-(3-2) = 9.
        assertEquals(5, eval("10-3-2"));
        // (12/4)/3 = 1, not 12/(4/3).
        assertEquals(1, eval("12/4/3"));
        assertEquals(15, eval("((2+3)*(4-1))"));
        assertEquals(-6, eval("2*-3"));
        assertEquals(-5, eval("-(2+3)"));
        assertEquals(6, eval("-3*-2"));
        // Read as 5 - (-3).
        assertEquals("a minus after the minus operator is unary", 8, eval("5--3"));
        assertEquals(3, eval("7%4"));
        // comparisons bind tighter than = and C (!=), those tighter than & and |;
        // A is >=, B is <=, ! turns 0 into 1
        assertEquals(1, eval("1+1=2&3>2"));
        // 2<=1 gives 0, 5!=5 gives 0, and 0|0 = 0.
        assertEquals(0, eval("2B1|5C5"));
        // !0 = 1 and 3>=3 = 1, so 1=1 gives 1.
        assertEquals(1, eval("3A3=!0"));
        assertEquals(0, eval("!7"));
        assertEquals("one space between tokens changes nothing", eval("(2+3)*4-6/2"), eval("( 2 + 3 ) * 4 - 6 / 2"));
    }

    @Test
    public void textIsMeasuredLineByLine() {
        // Two digits at 8 px each make 16.
        assertEquals("the widest line", 16, GameUtil.measureTextWidth("11\\n1\\n1\\n1"));
        IntList lines = GameUtil.layoutText("11\\n\\n1", 0);
        assertEquals("a blank line counts", 3, lines.size);
        // The list's array can be longer than size, so only the first three entries are compared.
        assertArrayEquals(new int[] {16, 0, 8}, Arrays.copyOf(lines.data, 3));
    }

    @Test
    public void backtickMarksACommandNumber() {
        assertEquals(47, GameUtil.parseBacktickInt("`47"));
        assertEquals(-1, GameUtil.parseBacktickInt("47"));
    }
}
