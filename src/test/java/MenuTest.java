/*
 * Checks the menu screens by pressing keys through Driver and reading the game's static fields,
 * with GameScreen.curState telling which screen is up and Game.getSaveFlags()[0] telling whether a
 * save exists. Each test starts the game anew with Driver.start before it acts, because the static
 * state carries over from the test before it. The save tests write with Game.saveRecord and clear
 * with Game.resetGame so that only loading can bring values back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The menus, driven by the canvas's keys: main menu, new game, continue, help and about, level and tank select.
@RunWith(EmulatorRunner.class)
public class MenuTest {
    @Test
    public void startShowsTheCoverAndMainMenuWhoseItemsCycle() {
        Driver.start();
        assertEquals(0, GameScreen.curState);
        assertNotNull(Game.coverImage);
        Driver.draw();
        int[] cover = new int[1];
        // Reads the cover's pixel at (160, 100) and compares it with the screen's pixel at the
        // same point, so the cover must be drawn unscaled from the origin, at least at that spot.
        Game.coverImage.getRGB(cover, 0, 1, 160, 100, 1, 1);
        assertEquals(cover[0], Driver.pixel(160, 100));

        // The menu has five items and RIGHT wraps: from item 0, five presses give 1, 2, 3, 4, 0,
        // and LEFT then gives 4, which is (0 + 4) % 5.
        int first = Driver.menuItem();
        for (int i = 1; i <= 5; ++i) {
            Driver.press(Driver.RIGHT);
            assertEquals((first + i) % 5, Driver.menuItem());
        }
        Driver.press(Driver.LEFT);
        assertEquals((first + 4) % 5, Driver.menuItem());

        Driver.toMenuItem(3);
        Driver.press(Driver.FIRE);
        assertEquals(5, GameScreen.curState);
    }

    @Test
    public void newGameWithoutASaveGoesToTheLevelSelect() {
        Driver.start();
        // A nonzero merit is set first, so the later check for 0 shows that a new game clears it.
        Game.merit = 500;
        Driver.toMenuItem(0);
        Driver.press(Driver.FIRE);
        assertEquals(1, GameScreen.curState);
        assertEquals(0, Game.merit);
        assertFalse(Game.getSaveFlags()[0]);
    }

    @Test
    public void newGameOverASaveAsksAndYesDeletesItAndTheProgress() {
        Driver.start();
        GameScreen.bestScores[0][0] = 90;
        Game.merit = 500;
        Game.saveRecord(Game.SAVE_NAME, 1);
        Driver.toMenuItem(0);
        Driver.press(Driver.FIRE);
        // With a save in slot 1, FIRE on item 0 asks for confirmation and stays in state 0; the
        // right soft key answers no and keeps the save.
        assertEquals(0, GameScreen.curState);
        Driver.press(Driver.RIGHT_SOFT); // no
        assertEquals(0, GameScreen.curState);
        assertTrue(Game.getSaveFlags()[0]);

        // The first FIRE opens the question again and the second answers yes, which wipes the
        // save, resets the best score to -1 and locks level 1.
        Driver.press(Driver.FIRE);
        Driver.press(Driver.FIRE); // yes
        assertEquals(1, GameScreen.curState);
        assertFalse(Game.getSaveFlags()[0]);
        assertEquals(-1, GameScreen.bestScores[0][0]);
        assertEquals(0, Game.merit);
        assertFalse(GameScreen.isLevelAvailable(1));
    }

    @Test
    public void continueLoadsTheSaveIntoTheLevelSelect() {
        Driver.start();
        GameScreen.bestScores[0][0] = 70;
        // The save is written and then the game is reset, so the 70 read back below can only have
        // come from loading.
        Game.saveRecord(Game.SAVE_NAME, 1);
        Game.resetGame();
        Driver.toMenuItem(1);
        Driver.press(Driver.FIRE);
        assertEquals(1, GameScreen.curState);
        assertEquals(70, GameScreen.bestScores[0][0]);
        assertTrue(GameScreen.isLevelAvailable(1));
    }

    @Test
    public void continueWithoutASaveSaysSoAndStaysOnTheMainMenu() {
        Driver.start();
        Driver.toMenuItem(1);
        Driver.press(Driver.FIRE);
        assertEquals(0, GameScreen.curState);
        // The flag is read by name through Driver.get; it is true while the no-save message is
        // shown.
        assertEquals(Boolean.TRUE, Driver.get(GameScreen.class, "noSaveData"));
        Driver.press(Driver.RIGHT); // the message holds the menu
        assertEquals(1, Driver.menuItem());
        Driver.press(Driver.FIRE);
        assertEquals(Boolean.FALSE, Driver.get(GameScreen.class, "noSaveData"));
        assertEquals(0, GameScreen.curState);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() {
        Driver.start();
        assertTrue(GameScreen.helpTexts[0].startsWith("【任务目标】"));
        assertTrue(GameScreen.aboutTexts[0].startsWith("坦克大战"));
        Driver.toMenuItem(2);
        // Help opens from item 2 with the left soft key, while about (item 3) opens with FIRE.
        Driver.press(Driver.LEFT_SOFT);
        assertEquals(4, GameScreen.curState);
        // Holding DOWN scrolls the text by moving scrollY below 0; holding UP for 30 ticks must
        // bring it back up to exactly 0 and stop there.
        Driver.hold(Driver.DOWN, 10); // the long help text scrolls
        assertTrue(GameScreen.scrollY < 0);
        Driver.hold(Driver.UP, 30);
        assertEquals(0, GameScreen.scrollY);
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(0, GameScreen.curState);

        Driver.toMenuItem(3);
        Driver.press(Driver.FIRE);
        assertEquals(5, GameScreen.curState);
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(0, GameScreen.curState);
    }

    @Test
    public void levelSelectOpensOnlyTheFirstLevelOfANewGame() {
        Driver.start();
        Driver.toMenuItem(0);
        Driver.press(Driver.FIRE);
        assertEquals(0, GameScreen.selectedLevel);
        // Six DOWN presses from level 0 stop at 5 and do not wrap, so the selection stays on the
        // last level.
        for (int i = 0; i < 6; ++i) {
            Driver.press(Driver.DOWN);
        }
        assertEquals(5, GameScreen.selectedLevel);
        Driver.press(Driver.UP);
        // UP moves back to level 4, which is locked in a new game, so FIRE shows a warning instead
        // of moving on; the next FIRE only dismisses it.
        Driver.press(Driver.FIRE); // level 4 is locked
        assertTrue(GameScreen.showWarning);
        assertEquals(1, GameScreen.curState);
        Driver.press(Driver.FIRE);
        assertFalse(GameScreen.showWarning);
        assertEquals(1, GameScreen.curState);
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(0, GameScreen.curState);
    }

    @Test
    public void theChosenTankPlaysTheLevelAndALockedOneCannot() {
        Driver.start();
        Driver.toMenuItem(0);
        Driver.press(Driver.FIRE);
        // The second FIRE picks level 0, the only level open, and moves on to the tank select,
        // which is state 2.
        Driver.press(Driver.FIRE);
        assertEquals(2, GameScreen.curState);
        Driver.toTank(1);
        Driver.press(Driver.FIRE); // tank 1 is locked
        assertEquals(2, GameScreen.curState);
        // While the tank is being chosen, gameState is still 2, not the playing state 4.
        assertEquals(2, Game.gameState);
        Driver.press(Driver.FIRE);

        Driver.toTank(2);
        Driver.press(Driver.FIRE);
        assertEquals(4, Game.gameState);
        assertEquals(0, Game.currentLevel);
        assertEquals(2, Game.tankIndex);
        assertEquals(150, Game.player.stats[0]); // M-551's armour
        assertEquals(5, Game.player.stats[24]); // and speed
    }

    @Test
    public void tankSelectWrapsAroundAndBackGoesToTheLevelSelect() {
        Driver.start();
        Driver.toMenuItem(0);
        Driver.press(Driver.FIRE);
        Driver.press(Driver.FIRE);
        Driver.toTank(0);
        // The tank pages wrap around: LEFT from tank 0 shows tank 4 and RIGHT comes back to 0.
        // Leaving and coming back keeps the page that was shown.
        Driver.press(Driver.LEFT);
        assertEquals(4, Driver.tankShown());
        Driver.press(Driver.RIGHT);
        assertEquals(0, Driver.tankShown());
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(1, GameScreen.curState);
        Driver.press(Driver.FIRE); // back in: the page stays
        assertEquals(2, GameScreen.curState);
        assertEquals(0, Driver.tankShown());
        Driver.press(Driver.LEFT);
        assertEquals(4, Driver.tankShown());
    }

    @Test
    public void progressSurvivesSaveResetAndLoad() {
        Driver.start();
        GameScreen.bestScores[0][0] = 85;
        GameScreen.bestScores[1][2] = 40;
        Game.merit = 1234;
        // Sets one of tank 4's type values, so the round trip shows that tank data is saved too,
        // along with the scores and merit.
        Warrior.typeData[4][23] = 2;
        Game.saveRecord(Game.SAVE_NAME, 1);
        Game.resetGame();
        assertEquals(-1, GameScreen.bestScores[1][2]);
        assertEquals(0, Warrior.typeData[4][23]);
        Game.loadRecord(Game.SAVE_NAME, 1);
        assertEquals(85, GameScreen.bestScores[0][0]);
        assertEquals(40, GameScreen.bestScores[1][2]);
        assertEquals(1234, Game.merit);
        assertEquals(2, Warrior.typeData[4][23]);

        Game.merit = 7; // a second save replaces the first
        Game.saveRecord(Game.SAVE_NAME, 1);
        Game.resetGame();
        Game.loadRecord(Game.SAVE_NAME, 1);
        assertEquals(7, Game.merit);
    }
}
