/*
 * Tests buying items through the emulator's SMS connection. Connection.sending decides whether
 * messages go out, and Connection.sent records each message in order. Both are static, so the
 * teardown resets them before the next test. buyItemZero goes from the main menu to item list 13,
 * then to description 14, and confirms there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @After
    public void tearDown() throws Exception {
        Connection.sending = false;
        Connection.sent.clear();
        Phone.stop();
    }

    /** Main menu, 秘籍法宝, the first item, 确认 on its description. */
    private static void buyItemZero() throws Exception {
        // RIGHT from entry 0 selects entry 1, which is 秘籍法宝.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(13, 5);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14, 5);
        Phone.press(Phone.SOFT1);
    }

    @Test
    public void aPurchaseWithoutTheSmsServiceFailsAndUnlocksNothing() throws Exception {
        Phone.toMainMenu(false);
        buyItemZero();
        // Phone.start resets BackgroundTask.result to 0, so a value of 2 can only come from this
        // run's failed purchase.
        Phone.waitFor("the outcome", 10, () -> BackgroundTask.result == 2);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13, 5);
        // new boolean[4] is all false, so this checks that none of the four items was unlocked.
        assertArrayEquals(new boolean[4], Phone.game.unlockedItems);
        assertEquals(0, Phone.game.itemPaid[0]);
    }

    @Test
    public void itemZeroTakesThreeMessagesUnlocksEverythingAndItsPackIsDealtAfterARestart() throws Exception {
        // This is set before the phone starts, so every message sent during this test goes out.
        Connection.sending = true;
        Phone.toMainMenu(false);
        buyItemZero();
        Phone.waitFor("the purchase", 10, () -> BackgroundTask.result == 1 && Phone.game.unlockedItems[3]);
        // Item 0 sends three messages in this exact order, two of them to the same address.
        assertEquals(Arrays.asList("sms://1060000001 SERVICE_CODE_A03108", "sms://1060000001 SERVICE_CODE_B03108",
                "sms://1060000002 SERVICE_CODE_C03108"), Connection.sent);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13, 5);
        Phone.stop();

        Phone.toMainMenu(false, true);
        // After a restart that keeps the stores, all four items and the purchased flag come back.
        assertArrayEquals(new boolean[] {true, true, true, true}, Phone.game.unlockedItems);
        assertTrue(Phone.game.purchased);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 5);
        // This is the same as toFreeMode(false), but it always steps the mode row right.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.SOFT1, Phone.SOFT1);
        Phone.waitForScreen(6, 10);
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(3, 20);
        // The bonus-hand box shows once paidOk is set and turnFlag is 1. FIRE closes it so the
        // deal can start.
        Phone.waitFor("the bonus-hand box", 10, () -> Phone.game.paidOk && Phone.game.turnFlag == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the deal", 10, () -> Phone.game.state >= 1);
        Phone.playUntil("the bidding", 30, () -> Phone.game.state >= 2);
        // The copy is sorted because binarySearch needs sorted input. Both cards 53 and 54 must be
        // in seat 0's hand.
        byte[] hand = Arrays.copyOf(Phone.game.fighters[0].handCards, Phone.game.fighters[0].handCount);
        Arrays.sort(hand);
        assertTrue(Arrays.binarySearch(hand, (byte) 53) >= 0 && Arrays.binarySearch(hand, (byte) 54) >= 0);
        assertEquals(3, Phone.game.pendingTurns);
    }
}
