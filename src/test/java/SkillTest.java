import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SkillTest {
    @After
    public void tearDown() throws Exception {
        Connection.sending = false;
        Connection.sent.clear();
        Phone.stop();
    }

    /** From the main menu: a free battle as the given hero, played to the player's turn in play. */
    private static void freeBattleAs(int hero) throws Exception {
        toBattleAs(hero);
        Phone.playUntil("the player's turn", 90, Phone::playersTurn);
    }

    /** From the main menu: the free start as the given hero, with item 1 bought, to screen 3. */
    private static void toBattleAs(int hero) throws Exception {
        FreeModeTest.toFreeMode(false);
        for (int i = 0; i < hero; i++) {
            Phone.press(Phone.RIGHT);
            Thread.sleep(300);
        }
        Phone.game.unlockedItems[1] = true;
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(3, 20);
        assertEquals(hero, Phone.game.fighters[0].type);
    }

    /** Waits for the cast skill's banner to end in the result prompt (9), and closes it. */
    private static void skillResult(int skill) throws Exception {
        Phone.waitFor("the skill's result", 10, () -> Phone.game.skillPending && Phone.game.skillId == 9);
        assertEquals(skill, Phone.game.lastMove);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aSkillOfEachKindHasItsEffectOnceItemTwoIsBought() throws Exception {
        Phone.toMainMenu(false);
        // 孙悟空's 金箍棒 (skill 2) takes a target seat; without item 2 it asks for the purchase.
        freeBattleAs(1);
        Phone.press(Phone.SOFT2);
        assertTrue(Phone.game.inSkillMenu);
        Phone.press(Phone.DOWN, Phone.SOFT1);
        assertEquals(7, Phone.game.skillId);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14, 5);
        assertEquals(2, Phone.game.selectedMenu);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(3, 5);
        assertTrue(Phone.game.inSkillMenu);
        Connection.sending = true;
        Phone.press(Phone.SOFT1, Phone.FIRE);
        Phone.waitForScreen(14, 5);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the purchase", 10, () -> BackgroundTask.result == 1);
        PlayerCharacter target = Phone.game.fighters[1];
        byte top = target.handCards[0];
        int cards = target.handCount;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3, 5);
        skillResult(2);
        assertEquals(cards - 1, target.handCount);
        assertEquals(top, Phone.game.moveCards[0]);
        assertEquals(1, Phone.game.fighters[0].skillCharges);

        // 菩提老祖's skill 5 asks for double or reset; the first row doubles the multiplier.
        Phone.press(Phone.SOFT1, Phone.UP, Phone.FIRE);
        Phone.waitForScreen(2, 10);
        freeBattleAs(2);
        int multiplier = Phone.game.multiplier;
        Phone.press(Phone.SOFT2, Phone.SOFT1);
        assertEquals(8, Phone.game.skillId);
        Phone.press(Phone.FIRE);
        skillResult(5);
        assertEquals(multiplier * 2, Phone.game.multiplier);

        // 东海龙王's skill 6 needs no target: he discards his lowest card.
        Phone.press(Phone.SOFT1, Phone.UP, Phone.FIRE);
        Phone.waitForScreen(2, 10);
        freeBattleAs(3);
        PlayerCharacter caster = Phone.game.fighters[0];
        byte lowest = caster.handCards[caster.handCount - 1];
        cards = caster.handCount;
        Phone.press(Phone.SOFT2, Phone.SOFT1);
        skillResult(6);
        assertEquals(cards - 1, caster.handCount);
        assertEquals(lowest, Phone.game.moveCards[0]);
    }

    @Test
    public void anAcceptedOfferOfSkillOneIsCastBeforeTheBiddingAndSeatZeroBidsFirst() throws Exception {
        Phone.toMainMenu(false);
        Phone.game.unlockedItems[2] = true;
        toBattleAs(1);
        Phone.playUntil("the deal", 30, () -> Phone.game.state == 1);
        Phone.waitFor("the offer of 七十二变", 20, () -> Phone.game.skillPending && Phone.game.skillId == 6);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.game.inSkillMenu);
        Phone.press(Phone.SOFT1);
        skillResult(1);
        Phone.waitFor("the bidding", 10, () -> Phone.game.state == 3);
        assertEquals(0, Phone.game.currentFighter);
    }

    @Test
    public void aComputerSeatCastsItsSkillWhenItsCheckFires() throws Exception {
        RoundTest.toLevelOneBattle(false);
        // past any cast of seat 2, a random hero, and its result
        Phone.playUntil("the play", 90, () -> Phone.game.state == 5 && !Phone.transition() && !Phone.game.targeting
                && !Phone.game.skillPending);
        // 菩提老祖 in seat 1 doubles the multiplier when he leads with one play left.
        Phone.canvas.hideNotify();
        Thread.sleep(300);
        Phone.game.currentFighter = 1;
        Phone.game.comboOwner = -1;
        Phone.game.aiPending = false;
        Phone.game.fighters[1].playsNeeded = 1;
        Phone.game.endSkillPrompt();
        Phone.set(Phone.game, "actionPending", true);
        int multiplier = Phone.game.multiplier;
        Phone.press(53);
        skillResult(5);
        assertEquals(1, Phone.game.activeFighter);
        assertEquals(multiplier * 2, Phone.game.multiplier);
        assertFalse(Phone.game.targeting);
    }
}
