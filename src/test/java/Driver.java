import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

// Drives the game as the MIDlet does: the canvas's keys, ticks and paint.
public class Driver {
    // device key codes, as the canvas gets them
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*';
    static final Image screen = Image.createImage(320, 240);
    static MainCanvas canvas;

    // a first start: no save, no progress, the menus' pop-ups closed; the canvas shows the main menu
    static void start() {
        // Empties the screen stack down to -1.
        while (GameScreen.curState != -1) {
            GameScreen.popState();
        }
        // The fields are set by reflection, and the names must match GameScreen's fields or set
        // throws.
        for (String flag : new String[] {"confirmDelete", "confirmExit", "noSaveData", "confirmBack", "tankLockedShown", "resultShown"}) {
            set(GameScreen.class, flag, Boolean.FALSE);
        }
        GameScreen.showWarning = false;
        // Drops the player, so the canvas paints no level.
        Game.endGame();
        Game.coverImage = null;
        // With the store gone, getSaveFlags reports no save.
        Game.deleteRecord(Game.SAVE_NAME);
        Game.resetGame();
        KeyInput.reset();
        // The canvas loads the menu images and pushes screen 0.
        canvas = new MainCanvas();
    }

    // a level entered as the tank select enters it
    static Warrior level(int level, int tank) {
        start();
        // Pops the screen the new canvas pushed.
        GameScreen.popState();
        Game.tankIndex = tank;
        Game.startLevel(level);
        return Game.player;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        // One tick with the key down and one with it up, so KeyInput sees both the press and the
        // release.
        tick(1);
        canvas.keyReleased(key);
        tick(1);
    }

    static void hold(int key, int ticks) {
        canvas.keyPressed(key);
        tick(ticks);
        // No tick follows the release; the next tick sees it.
        canvas.keyReleased(key);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; ++i) {
            MainCanvas.tick();
            draw();
        }
    }

    static void draw() {
        // Paints into an off-screen image so pixel can read the result.
        canvas.paint(screen.getGraphics());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // the main menu's item and the tank select's tank under the cursor
    static int menuItem() {
        return ((byte[]) get(GameScreen.class, "menuCursor"))[0];
    }

    static int tankShown() {
        return ((byte[]) get(GameScreen.class, "tankSelector"))[1];
    }

    static void toMenuItem(int item) {
        // Loops forever if the item is never reached.
        while (menuItem() != item) {
            press(RIGHT);
        }
    }

    static void toTank(int tank) {
        while (tankShown() != tank) {
            press(RIGHT);
        }
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
