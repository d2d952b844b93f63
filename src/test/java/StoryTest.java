import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StoryTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Main menu, 开始, mode row to 剧情, into the boxes, 新游戏, confirm the warning. */
    static void newStory() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 5);
        Phone.press(Phone.SOFT1, Phone.DOWN, Phone.SOFT1);
        assertTrue(Phone.game.busy);
        Phone.press(Phone.SOFT1);
        Phone.waitForScreen(5, 10);
    }

    @Test
    public void aNewStoryReachesLevelOnesBattle() throws Exception {
        newStory();
        Phone.waitFor("the introduction", 20, () -> Phone.game.menuCommand == 2);
        while (Phone.game.level == 0) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the map cursor", 20, () -> Phone.game.menuCommand == 4);
        assertEquals(1, Phone.game.level);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3, 20);
        assertTrue(Phone.game.dialogOpen);
        assertEquals(2, Phone.game.fighters[1].type);
        while (Phone.game.dialogOpen) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the pack menu", 10, () -> Phone.game.paidOk);
    }
}
