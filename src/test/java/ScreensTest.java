import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ScreensTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /**
     * Enters every screen in the order the program can reach them, with the game loop held, and
     * draws each one: every resource that a screen loads must be there.
     */
    @Test
    public void everyScreenLoadsItsResources() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", 15, () -> Phone.game.inputCode == 3);
        _Project.running = false;
        Thread.sleep(300);
        Method tick = GameCanvas.class.getDeclaredMethod("updateScene");
        tick.setAccessible(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (byte screen : new byte[] {1, 2, 4, 5, 6, 12, 3, 8, 9, 10, 11, 13, 14}) {
            if (screen == 6) {
                // the free mode, as screen 4 chooses it, leads from 6 through 12 into a battle
                Phone.game.gameMode = 2;
            }
            if (screen == 14) {
                Phone.game.selectedMenu = 1;
            }
            Phone.canvas.changeState(screen);
            for (int i = 0; i < (screen == 12 ? 20 : 2); i++) {
                tick.invoke(Phone.canvas);
                Phone.canvas.paint(g);
            }
            assertEquals(screen, GameMain.lastAction);
        }
    }

    /**
     * A stream that hands over one byte a read, as a compressed archive stream may, still gives
     * the whole entry.
     */
    @Test
    public void anArchiveEntryIsReadWholeFromAStreamThatDeliversLittleAtATime() throws Exception {
        ResourceReader reader = new ResourceReader();
        byte[] whole = reader.loadEntry("res_ui.bmi", "speak_arrow.png");
        DataInputStream trickle = new DataInputStream(new FilterInputStream(reader.open("res_ui.bmi")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(72, whole.length);
        assertArrayEquals(whole, reader.readEntry(trickle, "speak_arrow.png"));
        reader.close(trickle);
    }
}
