/*
 * Covers the main menu cursor, a setting that is saved across runs, the help pager, and the text
 * and resource helpers that the help pages use. Each test starts its own phone, and the teardown
 * ends it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void soundOnLeadsThroughTheTitleToTheMenuAndTheLastEntryExits() throws Exception {
        Phone.toMainMenu(true);
        assertTrue(Phone.game.soundEnabled);
        assertEquals(1, Phone.game.musicId);
        // From entry 0, LEFT wraps round to 5, and two RIGHTs go 5→0→1, so the cursor wraps over
        // six entries. Two LEFTs then go 1→0→5, and FIRE on that last entry exits.
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.game.inputCode);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, Phone.game.inputCode);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5, () -> _Project.instance == null);
    }

    @Test
    public void aChangedSettingSurvivesARestart() throws Exception {
        Phone.toMainMenu(false);
        // Two RIGHTs from entry 0 select entry 2, which opens the settings screen 9.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(9, 5);
        assertTrue(Phone.game.musicOn);
        // After this sequence musicOn and ready are both false. When the test returns to screen 2,
        // the cursor is still on entry 2.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.SOFT1);
        assertFalse(Phone.game.musicOn);
        assertFalse(Phone.game.ready);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(2, 5);
        assertEquals(2, Phone.game.inputCode);
        Phone.stop();
        // Restarting with kept records still shows the sound prompt (inputCode 3), but the saved
        // flags come back off.
        Phone.start(true);
        Phone.waitFor("the sound prompt", 15, () -> Phone.game.inputCode == 3);
        assertFalse(Phone.game.musicOn);
        assertFalse(Phone.game.soundOn);
        assertFalse(Phone.game.ready);
    }

    @Test
    public void helpPagesTurnAndStopAtTheFirstAndLastPage() throws Exception {
        Phone.toMainMenu(false);
        // Entry 3 opens help screen 10, which has five pages. LEFT on page 0 stays on 0, and five
        // RIGHTs stop at page 4 instead of wrapping.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(10, 5);
        assertEquals(5, Phone.game.helpText.length);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.game.helpScroll);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, Phone.game.helpScroll);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(2, 5);
        assertEquals(3, Phone.game.inputCode);
    }

    /**
     * The text helpers the help pages rest on: a line ended by a bare newline keeps its last
     * character, the same mark may open and close a text, and a line longer than 255 bytes is read
     * whole, the first line and a later one.
     */
    @Test
    public void textsKeepEveryCharacter() throws Exception {
        Phone.start();
        // The line "ab" ends in a bare newline and must keep its 'b'.
        assertArrayEquals(new String[] {"ab", "cd"}, GraphicsUtil.wrapText("ab\ncd", GraphicsUtil.font, 200));
        // The same quote serves as both the opening and the closing mark, searched from index 0.
        assertEquals("hi", GraphicsUtil.extractBetween("say \"hi\" now", "\"", "\"", 0));
        String line = new String(new char[300]);
        assertEquals(line.replace('\0', 'a'), Phone.canvas.resourceReader.readLine("long_lines.bmt", 0));
        assertEquals(line.replace('\0', 'b'), Phone.canvas.resourceReader.readLine("long_lines.bmt", 1));
    }
}
