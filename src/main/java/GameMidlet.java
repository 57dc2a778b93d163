/*
 * Builds the game canvas, shows it and starts its thread on start; on exit it sets the shared stop
 * flag, flushes pending repaints, then reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static WarGameCanvas canvas = null;

    public GameMidlet() {
        canvas = new WarGameCanvas(this);
    }

    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    public void exitGame() {
        // Passes false, so this is an ordinary exit request rather than an unconditional one.
        this.destroyApp(false);
    }

    protected void destroyApp(boolean unconditional) {
        WarGameCanvas.stopped = true;
        canvas.serviceRepaints();
        this.notifyDestroyed();
    }
}
