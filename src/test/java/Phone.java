import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet in MicroEmulator (org.microemu.app.Headless) inside the test JVM, with the
 * system class loader so that the tests see the game's own classes, and presses its keys the way
 * the phone does: keyPressed, one pass of GameCanvas.run, keyReleased.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static Common emulator;
    static GameMain game;
    static GameCanvas canvas;

    /** A new phone: empty record stores. */
    static void start() throws Exception {
        start(false);
    }

    /**
     * Starts the MIDlet as a freshly started phone VM would, with the static fields at their
     * initial values; keepRecords keeps the record stores of the run before.
     */
    static void start(boolean keepRecords) throws Exception {
        GameMain.lastAction = -1;
        GameMain.prevAction = 0;
        GameMain.nextAction = 0;
        GameMain.actionHandled = false;
        BackgroundTask.done = false;
        BackgroundTask.result = 0;
        if (emulator == null) {
            Headless.main(new String[] {"--appclassloader", "system", "_Project"});
            emulator = (Common) field(Common.class, null, "instance");
        } else {
            if (!keepRecords) {
                emulator.setRecordStoreManager(new MemoryRecordStoreManager());
            }
            emulator.initMIDlet(true);
        }
        game = (GameMain) field(_Project.class, _Project.instance, "game");
        canvas = (GameCanvas) field(GameMain.class, game, "canvas");
        // the phone shows the canvas, made current in the MIDlet's constructor, a moment later
        Display display = Display.getDisplay(_Project.instance);
        waitFor("the canvas to show", 10, () -> display.getCurrent() == canvas);
    }

    /** Ends the MIDlet the way the exit entry does, and lets its loop run out. */
    static void stop() throws Exception {
        if (_Project.instance != null) {
            _Project.instance.shutdown();
        }
        Thread.sleep(300);
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** A field of the canvas, read from a condition that can't throw. */
    static Object canvasField(String name) {
        try {
            return field(GameCanvas.class, canvas, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean transition() {
        return (Boolean) canvasField("transitionActive");
    }

    /** Waits for any screen transition to end, then presses and releases one key. */
    static void press(int key) throws Exception {
        waitFor("the transition to end", 20, () -> !transition());
        canvas.keyPressed(key);
        waitFor("key " + key + " to be taken", 5, () -> (Integer) canvasField("lastKeyCode") == 0);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameMain.lastAction + ")");
            }
            Thread.sleep(50);
        }
    }

    /** Starts a new phone and goes the player's way to the main menu, sound on (F1) or off (F2). */
    static void toMainMenu(boolean sound) throws Exception {
        toMainMenu(sound, false);
    }

    static void toMainMenu(boolean sound, boolean keepRecords) throws Exception {
        start(keepRecords);
        waitFor("the sound prompt", 15, () -> GameMain.lastAction == 0 && game.inputCode == 3);
        press(sound ? SOFT1 : SOFT2);
        waitFor("the title", 20, () -> GameMain.lastAction == 1 && game.screenTicks > 68);
        press(FIRE);
        waitForScreen(2, 5);
    }

    static boolean paused() {
        return (Boolean) canvasField("paused");
    }

    /** The round waits on the player: seat 0's turn in play, with no prompt or skill running. */
    static boolean playersTurn() {
        return game.state == 5 && game.currentFighter == 0 && !paused() && !game.skillPending && !game.targeting;
    }

    /**
     * Plays the battle on screen 3 as a plain player until the round reaches its settlement
     * (state 7): closes the story dialog and the pack menu, skips the deal, bids the lowest bid
     * offered, plays the hint or leads the card under the cursor, and passes when it has nothing.
     * Skill offers are declined and skill results closed.
     */
    static void playToSettlement(int seconds) throws Exception {
        playUntil("the settlement", seconds, () -> game.state == 7 && !transition());
    }

    static void playUntil(String what, int seconds, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing to " + what + "; state " + game.state);
            }
            if (transition()) {
                Thread.sleep(100);
            } else if (game.dialogOpen) {
                press(FIRE);
            } else if (game.paidOk && !paused()) {
                // the pack menu takes the keys before a skill prompt, e.g. skill 11's result over
                // the restarted round
                press(SOFT2);
            } else if (game.skillPending && game.skillId != 6) {
                press(FIRE);
            } else if (game.skillPending) {
                press(DOWN, FIRE);
            } else if (game.state == 1) {
                press(FIRE);
            } else if (game.currentFighter == 0 && !paused() && game.state == 3 && !game.changed) {
                press(RIGHT, FIRE);
            } else if (game.currentFighter == 0 && !paused() && game.state == 5) {
                // the hint (0, with the 提示 setting on), else the card under the cursor to lead
                press(48);
                if (!selected() && (game.comboOwner == -1 || game.comboOwner == 0)) {
                    press(UP);
                }
                press(FIRE);
                if (game.currentFighter == 0 && !paused() && selected()) {
                    // refused: clear the selection (7), then pass or lead a single
                    press(55);
                    press(game.comboOwner == -1 || game.comboOwner == 0 ? new int[] {UP, FIRE} : new int[] {FIRE});
                }
            } else {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Ends the round by test code: with the game loop held (the phone hides the game), seat
     * partner has emptied its hand, the counters are set, and the program settles the round
     * (enterState(7)); 5 then resumes the game.
     */
    static void settle(int leader, int partner, int seat0, int others) throws Exception {
        playUntil("the play", 60, () -> game.state == 5);
        canvas.hideNotify();
        Thread.sleep(300);
        game.leader = (byte) leader;
        game.partner = (byte) partner;
        game.rankBonus = 1;
        game.fighters[0].totalScore = seat0;
        for (int i = 1; i < game.fighterCount; i++) {
            game.fighters[i].totalScore = others;
        }
        game.enterState((byte) 7);
        press(FIRE);
    }

    static boolean selected() {
        for (int i = 0; i < game.fighters[0].handCount; i++) {
            if (game.selectedCards[i]) {
                return true;
            }
        }
        return false;
    }

    static void waitForScreen(int screen, int seconds) throws Exception {
        waitFor("screen " + screen, seconds, () -> GameMain.lastAction == screen && !transition());
    }
}
