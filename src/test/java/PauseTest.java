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
            s.append('/').append(seat.counter).append(':').append(java.util.Arrays.toString(java.util.Arrays.copyOf(seat.buffer, seat.bufferLength)));
        }
        return s.toString();
    }

    @Test
    public void thePauseMenuKeepsTheRoundAndItsLastEntryEndsTheBattle() throws Exception {
        RoundTest.toLevelOneBattle(false, true);
        Phone.playUntil("the player's turn", 90, () -> {
            try {
                return Phone.game.state == 5 && Phone.game.currentFighter == 0 && !Phone.paused() && !Phone.game.skillPending;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String before = round();
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(8, 5);
        assertNull(Phone.field(GameCanvas.class, Phone.canvas, "backgroundImage"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(9, 5);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(8, 5);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(3, 5);
        assertEquals(before, round());
        assertNotNull(Phone.field(GameCanvas.class, Phone.canvas, "backgroundImage"));

        Phone.press(Phone.SOFT1, Phone.UP, Phone.FIRE);
        Phone.waitForScreen(2, 10);
        assertNull(Phone.game.fighters);
        assertEquals(1, Phone.game.musicId);
    }

    @Test
    public void aHiddenGameResumesOnFive() throws Exception {
        Phone.toMainMenu(false);
        Phone.canvas.hideNotify();
        Phone.press(Phone.RIGHT);
        assertTrue((Boolean) Phone.field(GameCanvas.class, Phone.canvas, "hidden"));
        assertEquals(0, Phone.game.inputCode);
        Phone.press(53);
        assertFalse((Boolean) Phone.field(GameCanvas.class, Phone.canvas, "hidden"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.game.inputCode);
    }
}
