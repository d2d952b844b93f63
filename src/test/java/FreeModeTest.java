/*
 * Drives free mode through the menus of the emulated phone. The first test opens the first item's
 * description from the mode's start screen and backs out of it. The second test picks a hero,
 * forces a win and then a loss, and checks that the per-hero counters come back after a restart
 * that keeps the record stores. The teardown stops the MIDlet after each test, so every test
 * starts its own run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class FreeModeTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Main menu, 开始, mode row to 自由, then 继续 or 新游戏 (confirming the warning). */
    static void toFreeMode(boolean newGame) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 5);
        Phone.press(Phone.DOWN);
        // The row is stepped right only when gameMode isn't already 2, so a mode kept in the
        // record stores is left as it is.
        if (Phone.game.gameMode != 2) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SOFT1);
        // For a new game, DOWN moves to 新游戏, the first SOFT1 chooses it and the second confirms
        // the warning. For 继续, a single SOFT1 is enough.
        Phone.press(newGame ? new int[] {Phone.DOWN, Phone.SOFT1, Phone.SOFT1} : new int[] {Phone.SOFT1});
        Phone.waitForScreen(6, 10);
    }

    @Test
    public void theFreeStartAsksForItemOneAndCancelReturns() throws Exception {
        Phone.toMainMenu(false);
        toFreeMode(true);
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(14, 5);
        assertEquals(1, Phone.game.selectedMenu);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(6, 5);
    }

    @Test
    public void eachSettlementCountsForTheChosenHeroAndIsKeptAcrossARestart() throws Exception {
        Phone.toMainMenu(false);
        toFreeMode(true);
        // Starting on screen 6, this sequence leaves firstPick at 1 and stageIndex at 1.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT);
        assertEquals(1, Phone.game.firstPick);
        assertEquals(1, Phone.game.stageIndex);
        Phone.game.unlockedItems[1] = true;
        // Confirming only after slidingNext clears makes SOFT1 act on the hero that is actually
        // shown.
        Phone.waitFor("the carousel to stop", 5, () -> !(Boolean) Phone.canvasField("slidingNext"));
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(3, 20);
        assertEquals(1, Phone.game.fighters[0].type);
        assertEquals(0, Phone.game.stageIndex);
        assertEquals(0, Phone.game.fighters[0].totalScore);

        // Leader 0 with partner 0 means seat 0 led and went out, so the round counts as a win for
        // hero 0. scoreByHero[0] then equals the settled total.
        Phone.settle(0, 0, 10, 1);
        int score = Phone.game.fighters[0].totalScore;
        assertEquals(1, Phone.game.winsByHero[0]);
        assertEquals(score, Phone.game.scoreByHero[0]);
        Phone.press(Phone.SOFT2);
        // Seat 1 now leads and goes out, so seat 0 loses. Seat 0 keeps its running score and the
        // others start at 30.
        Phone.settle(1, 1, score, 30);
        assertEquals(1, Phone.game.lossesByHero[0]);
        score = Phone.game.fighters[0].totalScore;
        Phone.stop();

        Phone.toMainMenu(false, true);
        // Continuing rather than starting a new game keeps the counters that were loaded from the
        // kept stores.
        toFreeMode(false);
        assertEquals(1, Phone.game.winsByHero[0]);
        assertEquals(1, Phone.game.lossesByHero[0]);
        assertEquals(score, Phone.game.scoreByHero[0]);
    }
}
