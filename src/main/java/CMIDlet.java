/*
 * Starts the game: the first startApp creates the canvas, runs it on its own thread and shows it,
 * while later calls only show the same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    private MainCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        instance = null;
    }
}
