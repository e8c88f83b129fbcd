package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas and its frame loop, pauses and resumes it, and saves on exit.
 */
public final class Main extends MIDlet {

    public static Main midlet;

    public static Display display;

    public static GameCanvas2 canvas;

    /**
     * Board draws into the off-screen board image under this lock.
     */
    public static final Object lock = new Object();

    /**
     * The first start of this MIDlet builds the canvas and loads; a start after a pause resumes.
     */
    protected final void startApp() {
        // A second call to startApp comes after pauseApp, so it only resumes; building a second
        // canvas would start a second frame loop.
        if (midlet == this) {
            canvas.resumeGame();
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas2();
        // Resources load before the canvas is shown and its thread starts.
        GameCanvas2.loadResources();
        display.setCurrent(canvas);
        canvas.startThread();
    }

    protected final void pauseApp() {
        // Only flags the loop; resumeGame on the next startApp restarts it.
        GameCanvas2.stopped = true;
    }

    public final void destroyApp(boolean unconditional) {
        // Saves before notifyDestroyed, since the MIDlet may not run after it.
        Settings.save();
        notifyDestroyed();
    }
}
