/*
 * Checks that the pause menu leaves the round untouched and that its last entry ends the battle.
 * Also checks that a game hidden during a screen transition resumes on the 5 key. round() turns
 * the state, the current seat and every seat's score and held cards into one string, which is
 * compared before and after the pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static String round() {
        StringBuilder s = new StringBuilder().append(Phone.game.state).append('/').append(Phone.game.currentFighter);
        for (int i = 0; i < Phone.game.fighterCount; i++) {
            PlayerCharacter seat = Phone.game.fighters[i];
            // The copy is cut to handCount, so only the cards actually held are compared.
            s.append('/').append(seat.totalScore).append(':').append(java.util.Arrays.toString(java.util.Arrays.copyOf(seat.handCards, seat.handCount)));
        }
        return s.toString();
    }

    @Test
    public void thePauseMenuKeepsTheRoundAndItsLastEntryEndsTheBattle() throws Exception {
        RoundTest.toLevelOneBattle(false, true);
        Phone.playUntil("the player's turn", 90, Phone::playersTurn);
        String before = round();
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(8, 5);
        // While paused on screen 8, mapBackground is released. It is loaded again on return to
        // screen 3.
        assertNull(Phone.field(GameCanvas.class, Phone.canvas, "mapBackground"));
        // DOWN DOWN FIRE opens settings screen 9, SOFT2 returns to the pause menu, and UP FIRE
        // goes back to the battle.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(9, 5);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(8, 5);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(3, 5);
        assertEquals(before, round());
        assertNotNull(Phone.field(GameCanvas.class, Phone.canvas, "mapBackground"));

        // A fresh pause followed by UP reaches the last entry, which ends the battle. The game
        // returns to menu screen 2 with fighters cleared and musicId back to 1.
        Phone.press(Phone.SOFT1, Phone.UP, Phone.FIRE);
        Phone.waitForScreen(2, 10);
        assertNull(Phone.game.fighters);
        assertEquals(1, Phone.game.musicId);
    }

    @Test
    public void aGameHiddenDuringATransitionResumesOnFive() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 5);
        Phone.press(Phone.SOFT1);
        // 继续 turns to the story map through a transition, and the phone hides the game in it
        Phone.canvas.keyPressed(Phone.SOFT1);
        Phone.waitFor("the transition", 5, Phone::transition);
        Phone.canvas.hideNotify();
        // A key pressed while hidden must not move on: lastAction stays at 4.
        Phone.canvas.keyPressed(Phone.RIGHT);
        Thread.sleep(500);
        assertTrue((Boolean) Phone.field(GameCanvas.class, Phone.canvas, "hidden"));
        assertEquals(4, GameMain.lastAction);
        // Key code 53 is the 5 key. It resumes the game, which then reaches screen 5 and clears
        // hidden.
        Phone.canvas.keyPressed(53);
        Phone.waitForScreen(5, 10);
        assertFalse((Boolean) Phone.field(GameCanvas.class, Phone.canvas, "hidden"));
    }
}
