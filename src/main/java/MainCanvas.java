/*
 * Runs the game loop on a full-screen canvas. Each pass reads the keys, then ticks either the
 * level (state 4) or the menus, then paints. Key codes are stored without their sign.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full screen canvas running the game loop: one tick every Game.tickScale ms.
public class MainCanvas extends Canvas implements Runnable {

    public MainCanvas() {
        setFullScreenMode(true);
        GameScreen.loadImages(0);
        GameScreen.loadHelpText();
        GameScreen.pushState(0);
    }

    public void run() {
        // The loop ends once the MIDlet instance is gone.
        while (CMIDlet.instance != null) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // A tick that takes 50 ms sleeps for 20 ms. One that takes 70 ms or more still sleeps
            // for 1 ms.
            long rest = Game.tickScale - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void tick() {
        KeyInput.update();
        if (Game.gameState == 4) {
            Game.tick();
        } else {
            GameScreen.tick();
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // With screen 6 on top, the level is drawn behind the menus.
        if (Game.gameState == 4 || GameScreen.curState == 6) {
            Game.paint(g);
        }
        if (Game.gameState != 4) {
            GameScreen.drawStack(g);
        }
    }

    // device keys: arrows -1 to -4, fire -5, soft keys -6 and -7; keyToMask reads them as 1 to 7
    protected void keyPressed(int keyCode) {
        KeyInput.keyPressed(Math.abs(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyInput.keyReleased(Math.abs(keyCode));
    }
}
