/*
 * Drives story mode through the Phone harness with three helpers: newStory goes from the main menu
 * into a new story, toMap pages the story text until the map cursor is up, and backToMap leaves a
 * settled battle and pages its dialog back to the map. One test reaches level one's battle. The
 * other wins that battle, restarts the program to continue the saved story at level 2, then loses
 * there and checks the state it returns to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StoryTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /**
     * Main menu, 开始, one deck or two on row 0, mode 剧情, into the boxes, 新游戏, confirm the
     * warning.
     */
    static void newStory(boolean twoDecks, boolean sound) throws Exception {
        Phone.toMainMenu(sound);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 5);
        if (twoDecks) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
        // After choosing 新游戏, busy must be true while the warning waits for the final SOFT1.
        assertTrue(Phone.game.busy);
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(5, 10);
    }

    /** Pages the story text of the level until the map cursor is up. */
    static void toMap() throws Exception {
        Phone.waitFor("the story", 20, () -> Phone.game.menuCommand == 2 || Phone.game.menuCommand == 4);
        // The level is captured so that paging stops once the story text moves to the next level,
        // even while menuCommand still reads 2.
        int level = Phone.game.level;
        while (Phone.game.menuCommand == 2 && Phone.game.level == level) {
            Phone.press(Phone.FIRE);
        }
        // Waiting for the transition to end keeps later key presses from arriving mid-animation.
        Phone.waitFor("the map cursor", 20, () -> Phone.game.menuCommand == 4 && !Phone.transition());
    }

    /** After the settlement: 继续, then the after-battle dialog paged back to the map. */
    static void backToMap() throws Exception {
        Phone.press(Phone.SOFT2);
        Phone.waitFor("the after-battle dialog", 10, () -> Phone.game.dialogOpen && !Phone.transition());
        // Screen 3 is the battle; dialog lines are paged only when no transition runs, polling
        // every 50 ms until the screen changes.
        while (GameMain.lastAction == 3 || Phone.transition()) {
            if (Phone.game.dialogOpen && !Phone.transition()) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void aNewStoryReachesLevelOnesBattle() throws Exception {
        newStory(false, false);
        toMap();
        // A second call passes straight through when the map is already up, since both waits
        // succeed at once on menuCommand 4.
        toMap();
        assertEquals(1, Phone.game.level);
        // the stage right of 方寸山 is not open yet
        Phone.press(Phone.RIGHT, Phone.FIRE);
        // Choosing the locked stage must set skillId 4 rather than start a battle.
        assertEquals(4, Phone.game.skillId);
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitForScreen(3, 20);
        assertTrue(Phone.game.dialogOpen);
        assertEquals(2, Phone.game.fighters[1].type);
        while (Phone.game.dialogOpen) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the pack menu", 10, () -> Phone.game.paidOk);
    }

    @Test
    public void wonAndLostBattlesEndOnTheMapAndTheStoryContinuesAfterARestart() throws Exception {
        RoundTest.toLevelOneBattle(false);
        // These settle values must make the player win, which raises the level to 2 on the way
        // back to the map.
        Phone.settle(0, 0, 30, 1);
        assertTrue(Phone.game.playerWon);
        backToMap();
        assertEquals(2, Phone.game.level);
        Phone.stop();

        // Two SOFT1 presses skip the DOWN that newStory uses, so the saved story continues at
        // level 2.
        Phone.toMainMenu(false, true);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 5);
        Phone.press(Phone.SOFT1, Phone.SOFT1);
        Phone.waitForScreen(5, 10);
        assertEquals(2, Phone.game.level);
        toMap();
        assertEquals(1, Phone.game.stageIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14, 5);
        // Without item 1, stage 1 leads to screen 14 with selectedMenu 1, and SOFT2 returns to the
        // map cursor.
        assertEquals(1, Phone.game.selectedMenu);
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(5, 5);
        assertEquals(4, Phone.game.menuCommand);

        Phone.game.unlockedItems[1] = true;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3, 20);
        // This settle must end the round with a loss.
        Phone.settle(1, 1, 0, 30);
        assertTrue(Phone.game.roundOver);
        backToMap();
        assertEquals(5, Phone.game.skillId);
        assertEquals(2, Phone.game.level);
        // After the loss the level stays 2, and savedEnergy, read by reflection, must be 30.
        assertEquals(30, Phone.field(GameMain.class, Phone.game, "savedEnergy"));
        Phone.press(Phone.SOFT2);
        Phone.waitForScreen(2, 10);
    }
}
