import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class FootballzMidlet extends MIDlet {
    /**
     * Set in the constructor so the static exitGame and the tests can reach the running MIDlet.
     */
    public static FootballzMidlet instance;
    private FootballzCanvas canvas = null;

    public FootballzMidlet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause, so the one canvas is created only once.
        if (canvas == null) {
            canvas = new FootballzCanvas();
            // MicroEmulator calls showNotify on the first setCurrent before anything is current,
            // and the serviceRepaints there kills its event thread. An empty Form shown first
            // makes the canvas the second screen.
            Display.getDisplay(this).setCurrent(new Form(""));
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        canvas.stopMusic();
    }

    protected final void destroyApp(boolean unconditional) {
        // destroyApp can come before startApp has made the canvas.
        if (canvas != null) {
            canvas.stopMusic();
            // run() ends once gameThread no longer refers to its own thread.
            canvas.gameThread = null;
        }
    }

    public static void exitGame() {
        // notifyDestroyed does not call destroyApp, so music and the game loop are stopped here
        // first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
