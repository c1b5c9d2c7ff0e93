import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas on the first start and shows it.
 */
public class Normal extends MIDlet {
    public static Normal instance;
    public GameCanvas canvas;

    public Normal() {
        instance = this;
    }

    public void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made once.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
