package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * RpgGame's script engine run on its own (no screen needed): scripts as the data writes them
 * (rows ending in ';', cells split on spaces, read by GameUtil.parseTable as GameEvent.toScript
 * does), queued and processed until the queue is empty.
 */
public class RulesScriptTest {

    /**
     * JUnit makes a new test object for each method, so every test starts from a fresh game.
     */
    private final RpgGame game = new RpgGame();

    private void run(String text) {
        game.queueScript(GameUtil.parseTable(text, ';', ' '), false);
        ObjectQueue queue = (ObjectQueue) GameDriver.field(game, "scriptQueue");
        // After 100 frames the test fails instead of hanging on a script that keeps the queue
        // filled.
        for (int frame = 0; queue.items.size() > 0; frame++) {
            if (frame > 100) {
                throw new AssertionError("script never ends");
            }
            game.processScripts(); // one frame; 48 and other waiting commands end it
        }
    }

    private int[] variables() {
        return (int[]) GameDriver.field(game, "variables");
    }

    @Test
    public void command1ResizesAndAssignsVariablesFlagsAndStrings() {
        // `1 `13[6] sizes the variables to 6, `28[17] the flags to 17 bits and `104[2] the strings
        // to 2.
        run("`1 `13[6];`1 `28[17];`1 `104[2];"
                + "`1 `13[0]=-3;`1 `13[1]=(2+3)*`13[0]+1;`1 `13[2]=`13[1]-`13[0]*2>-9;"
                + "`1 `28[9]=5;`1 `28[16]=`13[2];`1 `13[3]=`28[9]+`28[8];`1 `104[1]=Hi;");
        // Worked through: [1] = 5*-3+1 = -14. [2] = -14 - (-6) = -8, and -8 > -9 gives 1. Flag 16
        // takes that 1. [3] = flag 9 (set by 5) + flag 8 = 1.
        assertArrayEquals(new int[] {-3, -14, 1, 1, 0, 0}, variables());
        // 17 flags take 3 bytes; bits count from the top bit: 9 is 0x40 of byte 1, 16 is 0x80 of byte 2
        assertArrayEquals(new byte[] {0, 0x40, (byte) 0x80}, (byte[]) GameDriver.field(game, "flags"));
        assertArrayEquals(new String[] {"", "Hi"}, (String[]) GameDriver.field(game, "strings"));

        run("`1 `28[9]=0;`1 `13[6];");
        assertArrayEquals("0 clears only its bit", new byte[] {0, 0, (byte) 0x80}, (byte[]) GameDriver.field(game, "flags"));
        // Resizing to the same size still resets every variable.
        assertArrayEquals("a resize starts from zeros", new int[6], variables());
    }

    @Test
    public void ifSkipsToItsOwn48AndNestedIfsCount() {
        // lastResult 1 makes `44=1 true and !`44 false.
        game.lastResult = 1;
        run("`1 `13[4];"
                + "`47 `44=1&`13[3]<1;`1 `13[0]=1;"
                + "`47 `44=0;`1 `13[1]=1;`47 1;`1 `13[1]=2;`48;`1 `13[1]=3;`48;"
                + "`1 `13[2]=1;`48;"
                + "`47 !`44;`1 `13[2]=2;`48;`1 `13[3]=4;");
        // The false `47 skips over the nested `47 and its `48 to its own `48, so [1] stays 0. The
        // outer true `47 sets [2] to 1, and the false !`44 block leaves it at 1.
        assertArrayEquals(new int[] {1, 0, 1, 4}, variables());
    }

    @Test
    public void switchRunsTheMatchingCaseOrTheDefaultAndBreaksOutOfNestedSwitches() {
        // As these results read: `49 switches on its value, `19 is a case, `24 a break, `22 the
        // default and `23 the end.
        String body = "`19 0;`1 `13[1]=10;`24;"
                + "`19 1;`49 2;`19 2;`1 `13[2]=`13[2]+1;`24;`23;`1 `13[1]=11;`24;"
                + "`22;`1 `13[1]=99;`24;`23;`1 `13[3]=`13[1]*2;";
        // -3+4 = 1 picks case 1. Its nested switch on 2 adds 1 to [2], then [1] = 11 and [3] = 22.
        run("`1 `13[4];`1 `13[0]=-3;`49 `13[0]+4;" + body);
        assertArrayEquals(new int[] {-3, 11, 1, 22}, variables());

        // No resize happens, so the values carry over. 5 matches no case: the default sets 99, and
        // [3] = 198.
        run("`49 5;" + body);
        assertArrayEquals(new int[] {-3, 99, 1, 198}, variables());

        // a case label right after a mismatch is compared too, and a default after a body
        // without a break is still reached
        run("`49 3;`19 1;`19 2;`1 `13[0]=12;`24;`23;`49 3;`19 1;`1 `13[1]=1;`22;`1 `13[2]=2;`23;");
        assertArrayEquals(new int[] {-3, 99, 2, 198}, variables());
        // After three runs no scope or stack entry is left behind.
        assertEquals("every scope closed", (byte) 0, GameDriver.field(game, "depth"));
        assertEquals(0, ((IntList) GameDriver.field(game, "stack")).size);
    }

    @Test
    public void theStackRemovesOnlyWhatItHolds() {
        IntList stack = new IntList(4);
        stack.add(7);
        stack.add(9);
        // Index 2 equals size: it lies inside the capacity of 4 but holds nothing, so nothing is
        // removed.
        stack.removeAt(2); // past the end, inside the array
        assertEquals(2, stack.size);
        assertEquals(9, stack.data[1]);
        stack.removeAt(0);
        stack.removeAt(0);
        stack.removeAt(0); // empty
        assertEquals(0, stack.size);
    }
}
