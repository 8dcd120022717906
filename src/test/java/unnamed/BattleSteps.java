package unnamed;

import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.field;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.waitUntil;

import java.util.Random;

import Engine.Midlet;

/** Steps shared by the Battle* tests: the battle scene (Hud) as a player drives it. */
final class BattleSteps {

    private BattleSteps() {
    }

    static Hud hud() {
        return Midlet.canvas.hud;
    }

    static BattleUnit hero() {
        return (BattleUnit) Midlet.canvas.rpgGame.party.elementAt(0);
    }

    /** Every GameUtil.random.nextInt() returns n, so hits, damage, crits and drops are known. */
    static void fixRandom(final int n) {
        // Only nextInt() is overridden; other Random methods still draw real values. The
        // replacement stays in place for later tests in the same JVM.
        GameUtil.random = new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    /** Queues the game's own battle command (`70 canCast map restoring ids) on the map. */
    static void startBattle(String... args) {
        String[] cmd = new String[args.length + 1];
        // `70 is the game's battle command, and the arguments follow it unchanged.
        cmd[0] = "`70";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // The command is queued like a map event's script. waitBattle then blocks so that no key
        // goes out before the battle is set up.
        Midlet.canvas.rpgGame.queueScript(cmd, false);
        waitBattle();
    }

    static void waitBattle() {
        // stateIndex 1 is the battle. A non-null turnOrder marks the battle as set up.
        if (!waitUntil(() -> (Byte) field(Midlet.canvas.rpgGame, "stateIndex") == 1
                && !(Boolean) field(Midlet.canvas.rpgGame, "transitioning") && field(hud(), "turnOrder") != null, 30000)) {
            throw new AssertionError("battle not reached");
        }
    }

    /** Waits until the hero has the turn and the battle takes keys (no dialog, no menu open). */
    static void waitHeroTurn() {
        // phase 0 with no selectedTarget and a closed dialog means no menu or target choice is
        // open. Otherwise FIRE would go to that menu or choice.
        if (!waitUntil(() -> field(hud(), "activeUnit") == hero() && phase() == 0
                && field(hud(), "selectedTarget") == null && Midlet.canvas.rpgGame.dialogBox.isClosed(), 20000)) {
            throw new AssertionError("no hero turn");
        }
    }

    static byte phase() {
        return (Byte) field(hud(), "phase");
    }

    /** Hero turn: FIRE opens the command menu, then the keys pick a command and FIRE runs it. */
    static void command(int... keys) {
        waitHeroTurn();
        press(FIRE);
        for (int k : keys) {
            press(k);
        }
        press(FIRE);
    }

    /** Attack (the menu's default command) on the first living monster. */
    static void attack() {
        // command() ran attack. This FIRE confirms the target the cursor starts on.
        command();
        press(FIRE);
    }

    /** Presses FIRE until the dialog box closes. */
    static void closeDialog() {
        RpgGame game = Midlet.canvas.rpgGame;
        waitUntil(() -> !game.dialogBox.isClosed(), 3000);
        // Presses at most 10 times, 200 ms apart, so a box that never closes cannot hang the test.
        for (int i = 0; i < 10 && !game.dialogBox.isClosed(); i++) {
            press(FIRE);
            GameDriver.sleep(200);
        }
    }

    static void waitMap() {
        RpgGame game = Midlet.canvas.rpgGame;
        // stateIndex 2 is the map.
        if (!waitUntil(() -> (Byte) field(game, "stateIndex") == 2 && !(Boolean) field(game, "transitioning"), 30000)) {
            throw new AssertionError("map not reached");
        }
    }
}
