import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The card-round rules of GameMain. Combos and seats run on a bare GameMain with cards picked by
 * rank (3..15, jokers 16 and 17). Bidding and settlement run in level 1's battle, reached once
 * for the class and frozen with hideNotify, so that the test arranges the table and calls the
 * game's own methods without racing its loop.
 */
public class RulesTest {
    private static boolean emulated, inBattle;
    private static byte cardMax, groupSize;

    @AfterClass
    public static void tearDown() throws Exception {
        if (inBattle) {
            Phone.stop();
        }
    }

    @Test
    public void oneDeckCombinationsGetTheirTypeCodes() throws Exception {
        GameMain g = rules(1);
        assertEquals(1, type(g, 7));
        assertEquals(2, type(g, 9, 9));
        assertEquals(3, type(g, 5, 5, 5));
        assertEquals(4, type(g, 8, 8, 8, 3));
        assertEquals(5, type(g, 10, 10, 10, 4, 4));
        assertEquals(6, type(g, 10, 11, 12, 13, 14));
        assertEquals(7, type(g, 3, 3, 4, 4, 5, 5));
        assertEquals(8, type(g, 6, 6, 6, 7, 7, 7));
        assertEquals(9, type(g, 6, 6, 6, 7, 7, 7, 3, 9));
        assertEquals(10, type(g, 6, 6, 6, 7, 7, 7, 3, 3, 9, 9));
        assertEquals(11, type(g, 12, 12, 12, 12, 3, 5));
        assertEquals(12, type(g, 12, 12, 12, 12, 3, 3, 5, 5));
        assertEquals(13, type(g, 11, 11, 11, 11));
        assertEquals(14, type(g, 16, 17));
        // A 2 cannot join a straight.
        assertEquals(0, type(g, 11, 12, 13, 14, 15));
    }

    @Test
    public void twoDecksMakeTheRocketFourJokersAndRefuseTheSingleExtras() throws Exception {
        GameMain g = rules(2);
        assertEquals(14, type(g, 16, 16, 17, 17));
        assertEquals(0, type(g, 16, 17));
        assertEquals(0, type(g, 8, 8, 8, 3));
        assertEquals(0, type(g, 6, 6, 6, 7, 7, 7, 3, 9));
        assertEquals(0, type(g, 12, 12, 12, 12, 3, 5));
        assertEquals(0, type(g, 12, 12, 12, 12, 3, 3, 5, 5));
    }

    @Test
    public void sameTypeAndLengthNeedAHigherDecidingRank() throws Exception {
        GameMain g = rules(1);
        assertTrue("a clear table takes any play", beats(g, 3));
        table(g, 8, 8, 8, 13);
        // The triple decides, not the top card: 9 9 9 3 beats 8 8 8 K, 7 7 7 A does not.
        assertTrue(beats(g, 9, 9, 9, 3));
        assertFalse(beats(g, 7, 7, 7, 14));
        assertFalse("another type", beats(g, 9, 9, 9, 3, 3));
        table(g, 5, 6, 7, 8, 9);
        assertTrue(beats(g, 6, 7, 8, 9, 10));
        assertFalse(beats(g, 4, 5, 6, 7, 8));
        assertFalse("another length", beats(g, 6, 7, 8, 9, 10, 11));
    }

    @Test
    public void aBombBeatsAnyNonBombAndAHigherBombBeatsIt() throws Exception {
        GameMain g = rules(1);
        table(g, 15, 15);
        assertTrue(beats(g, 3, 3, 3, 3));
        table(g, 9, 9, 9, 9);
        assertFalse(beats(g, 15, 15));
        assertFalse(beats(g, 8, 8, 8, 8));
        assertTrue(beats(g, 10, 10, 10, 10));
    }

    @Test
    public void theRocketBeatsAllAndNothingBeatsIt() throws Exception {
        GameMain g = rules(1);
        table(g, 15, 15, 15, 15);
        assertTrue(beats(g, 16, 17));
        table(g, 16, 17);
        assertFalse(beats(g, 15, 15, 15, 15));
        assertFalse(beats(g, 3));
    }

    @Test
    public void withTwoDecksALongerBombBeatsAShorterOneWhateverItsRank() throws Exception {
        GameMain g = rules(2);
        table(g, 15, 15, 15, 15);
        assertTrue(beats(g, 3, 3, 3, 3, 3));
        table(g, 3, 3, 3, 3, 3);
        assertFalse(beats(g, 15, 15, 15, 15));
    }

    @Test
    public void turnsGoRoundThreeSeatsAsZeroOneTwoAndFourAsZeroOneThreeTwo() throws Exception {
        assertEquals("0 1 2 0", round(rules(1)));
        assertEquals("0 1 3 2 0", round(rules(2)));
    }

    @Test
    public void biddingEndsWhenAllHaveSpokenOrOnAThreeThenRedealsOrGivesTheKitty() throws Exception {
        GameMain g = frozenBattle();
        openBidding(g);
        byte[] hand = g.fighters[0].handCards.clone();
        call(g, "placeBid", (byte) 1, 0);
        call(g, "placeBid", (byte) 2, 0);
        assertFalse(allDone(g));
        g.selectedIndex = 0;
        g.onPlayerConfirm();
        assertEquals("nobody bid: the cards are dealt again", 1, g.state);
        assertFalse(Arrays.equals(hand, g.fighters[0].handCards));

        openBidding(g);
        byte[] kitty = g.kittyCards.clone();
        call(g, "placeBid", (byte) 1, 1);
        assertFalse(allDone(g));
        call(g, "placeBid", (byte) 2, 3);
        assertTrue("a 3 ends the bidding before seat 0 speaks", allDone(g));
        g.waitingNext = true;
        Phone.set(g, "aiDelayTicks", 11);
        g.updateAiDelay();
        assertEquals(4, g.state);
        assertEquals(2, g.leader);
        assertEquals(3, g.rankBonus);
        assertEquals(17 + kitty.length, g.fighters[2].handCount);
        for (byte card : kitty) {
            assertTrue("kitty card " + card, contains(g.fighters[2].handCards, card));
        }
    }

    @Test
    public void settlementMovesTheStakeToTheLeaderOrBackAndGivesTheWinnerSkillPoints() throws Exception {
        GameMain g = frozenBattle();
        // Leader 1 wins with a bid of 2 at multiplier 3: stake 6 from each of the two others.
        assertSettlement(g, 1, 1, 2, 3, -6, 12, -6);
        // Leader 2 loses to seat 1 with a bid of 1 at multiplier 5: stake 5 to each other seat.
        assertSettlement(g, 2, 1, 1, 5, 5, 5, -10);
    }

    /**
     * A bare GameMain for one deck (three seats) or two (four seats). The emulator must have been
     * started once, since sorting cards loads GraphicsUtil, which measures the device's font.
     */
    private static GameMain rules(int decks) throws Exception {
        if (!emulated) {
            Phone.start();
            Phone.stop();
            emulated = true;
        }
        GameMain g = new GameMain();
        g.deckCount = (byte) decks;
        g.fighterCount = (byte) (decks == 1 ? 3 : 4);
        GameMain.cardMax = (byte) (decks == 1 ? 53 : 105);
        GameMain.groupSize = (byte) (decks == 1 ? 4 : 8);
        return g;
    }

    /** Cards of the given ranks, a different card for each repeat of a rank. */
    private static byte[] cards(int... ranks) {
        byte[] cards = new byte[ranks.length];
        int[] used = new int[18];
        int jokersPerRank = GameMain.groupSize / 4;
        for (int i = 0; i < ranks.length; i++) {
            int r = ranks[i];
            int k = used[r]++;
            cards[i] = (byte) (r < 16 ? (r - 3) * GameMain.groupSize + 1 + k : GameMain.cardMax + (r - 16) * jokersPerRank + k);
        }
        return cards;
    }

    private static int type(GameMain g, int... ranks) throws Exception {
        return (Byte) call(g, "comboTypeOf", (Object) cards(ranks));
    }

    /** Puts the cards on the table the way playCards does: type first, then setLastCombo. */
    private static void table(GameMain g, int... ranks) throws Exception {
        byte[] cards = cards(ranks);
        Phone.set(g, "comboType", call(g, "comboTypeOf", (Object) cards));
        call(g, "setLastCombo", (Object) cards);
    }

    private static boolean beats(GameMain g, int... ranks) throws Exception {
        byte[] cards = cards(ranks);
        return (Boolean) call(g, "beatsLastCombo", cards, call(g, "comboTypeOf", (Object) cards));
    }

    private static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return m.invoke(owner, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Level 1's one-deck battle, reached once for the class and played into the bidding, with
     * the game loop frozen. The statics the battle set are put back, since rules() changes them.
     */
    private static GameMain frozenBattle() throws Exception {
        if (!inBattle) {
            inBattle = true;
            emulated = true;
            RoundTest.toLevelOneBattle(false);
            Phone.playUntil("the bidding", 60, () -> Phone.game.state == 3 && !Phone.transition());
            Phone.canvas.hideNotify();
            Thread.sleep(300);
            cardMax = GameMain.cardMax;
            groupSize = GameMain.groupSize;
        }
        GameMain.cardMax = cardMax;
        GameMain.groupSize = groupSize;
        return Phone.game;
    }

    private static void openBidding(GameMain g) throws Exception {
        g.state = 3;
        g.actionCount = 0;
        g.rankBonus = 0;
        Phone.set(g, "allDone", false);
    }

    private static boolean allDone(GameMain g) throws Exception {
        return (Boolean) Phone.field(GameMain.class, g, "allDone");
    }

    /** The seats from 0 once round the table. */
    private static String round(GameMain g) {
        String seats = "0";
        for (int i = 0, seat = 0; i < g.fighterCount; i++) {
            seat = g.nextPlayer(seat);
            seats += " " + seat;
        }
        return seats;
    }

    private static boolean contains(byte[] cards, byte card) {
        for (byte c : cards) {
            if (c == card) {
                return true;
            }
        }
        return false;
    }

    /**
     * From every counter at 100 and timer at 0, the settlement moves both by the seat's move, and
     * the winner's points turn into charges.
     */
    private static void assertSettlement(GameMain g, int leader, int winner, int bid, int multiplier, int... moves)
            throws Exception {
        g.leader = (byte) leader;
        g.partner = (byte) winner;
        g.rankBonus = (byte) bid;
        g.multiplier = (byte) multiplier;
        Phone.set(g, "skipTurn", false);
        for (PlayerCharacter f : g.fighters) {
            f.totalScore = 100;
            f.roundScore = 0;
        }
        // The seat that went out gains 3 points plus half the cards left on the losing side.
        int cardsLeft = 0;
        for (int i = 0; i < g.fighterCount; i++) {
            if (winner == leader ? i != leader : i == leader) {
                cardsLeft += g.fighters[i].handCount;
            }
        }
        int points = 3 + (cardsLeft >> 1);
        g.fighters[winner].skillCharges = 0;
        g.fighters[winner].skillPoints = 0;
        g.enterState((byte) 7);
        assertEquals(7, g.state);
        for (int i = 0; i < moves.length; i++) {
            assertEquals("seat " + i + " counter", 100 + moves[i], g.fighters[i].totalScore);
            assertEquals("seat " + i + " timer", moves[i], g.fighters[i].roundScore);
        }
        assertEquals(points / 10, g.fighters[winner].skillCharges);
        assertEquals(points % 10, g.fighters[winner].skillPoints);
    }
}
