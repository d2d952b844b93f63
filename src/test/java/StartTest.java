/*
 * Starts the program, waits up to 15 seconds for the sound prompt on the first screen, and checks
 * its first help line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void startReachesTheSoundPrompt() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", 15, () -> GameMain.lastAction == 0 && Phone.game.inputCode == 3);
        assertEquals("关闭声音运行将更加流畅", Phone.game.helpText[0][0]);
    }
}
