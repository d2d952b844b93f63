/*
 * MIDlet entry that creates and initialises the game in its constructor and publishes itself
 * through static fields.
 */
import javax.microedition.midlet.MIDlet;

public class _Project extends MIDlet {
    public static _Project instance;
    public static boolean running;
    private GameMain game;

    public _Project() {
        instance = this;
        running = true;
        game = new GameMain();
        game.init();
    }

    protected void startApp() { }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }

    /**
     * Clears the static state before telling the platform the MIDlet has ended.
     */
    public final void shutdown() {
        instance = null;
        running = false;
        notifyDestroyed();
    }
}
