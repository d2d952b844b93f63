/*
 * Plays a whole level-1 round with one deck and with two. toLevelOneBattle, which PauseTest and
 * RulesTest also use, walks the story menus into battle screen 3. checkDeal checks that the deal
 * gave out distinct cards. playAndSettle tries the sort and score-panel keys, plays to the
 * settlement and checks that the scores balance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class RoundTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    static void toLevelOneBattle(boolean twoDecks) throws Exception {
        toLevelOneBattle(twoDecks, false);
    }

    static void toLevelOneBattle(boolean twoDecks, boolean sound) throws Exception {
        StoryTest.newStory(twoDecks, sound);
        // Two toMap calls followed by FIRE enter battle screen 3, with up to 20 seconds allowed
        // for it.
        StoryTest.toMap();
        StoryTest.toMap();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3, 20);
    }

    static void checkDeal(int seats, int handSize, int kitty) throws Exception {
        Phone.playUntil("the deal", 30, () -> Phone.game.state >= 2);
        assertEquals(seats, Phone.game.fighterCount);
        // A set collapses repeated cards, so its size equals the number dealt only when every card
        // differs. One deck: 3×17+3 = 54. Two decks: 4×25+8 = 108.
        Set<Byte> cards = new HashSet<Byte>();
        for (int i = 0; i < seats; i++) {
            assertEquals(handSize, Phone.game.fighters[i].handCount);
            for (int k = 0; k < handSize; k++) {
                cards.add(Phone.game.fighters[i].handCards[k]);
            }
        }
        assertEquals(kitty, Phone.game.kittyCards.length);
        for (byte card : Phone.game.kittyCards) {
            cards.add(card);
        }
        assertEquals(seats * handSize + kitty, cards.size());
    }

    /** Plays to the settlement with the 提示 setting on, trying the sort (9) and the score panel (1). */
    static void playAndSettle() throws Exception {
        // Setting soundOn turns the 提示 hint on, which lets playUntil play the hint with the 0 key.
        Phone.game.soundOn = true;
        Phone.playUntil("the player's turn", 90, Phone::playersTurn);
        // Key 57 is the 9 key, the sort key. Pressing it sets turnSide to 2.
        Phone.press(57);
        assertEquals((byte) 2, Phone.field(GameMain.class, Phone.game, "turnSide"));
        // Key 49 (the 1 key) toggles the score panel: the first press sets hudDirty and the second
        // clears it.
        Phone.press(49);
        assertTrue(Phone.game.hudDirty);
        Phone.press(49);
        assertFalse(Phone.game.hudDirty);
        int[] before = new int[Phone.game.fighterCount];
        for (int i = 0; i < before.length; i++) {
            before[i] = Phone.game.fighters[i].totalScore;
        }
        Phone.playToSettlement(300);
        int sum = 0;
        for (int i = 0; i < before.length; i++) {
            // Each seat's total must rise by exactly its roundScore. The round scores must add up
            // to 0, because the settlement only moves points between seats.
            assertEquals(before[i] + Phone.game.fighters[i].roundScore, Phone.game.fighters[i].totalScore);
            sum += Phone.game.fighters[i].roundScore;
        }
        assertEquals(0, sum);
        assertTrue(Phone.game.hudDirty);
    }

    @Test
    public void oneDeckRoundFromTheDealToTheSettlement() throws Exception {
        toLevelOneBattle(false);
        // One deck gives three seats 17 cards each and a kitty of 3.
        checkDeal(3, 17, 3);
        playAndSettle();
    }

    @Test
    public void twoDeckRoundFromTheDealToTheSettlement() throws Exception {
        toLevelOneBattle(true);
        // Two decks give four seats 25 cards each and a kitty of 8.
        checkDeal(4, 25, 8);
        playAndSettle();
    }
}
