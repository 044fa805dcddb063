/*
 * Plays levels through Driver and the game's static state, checking the path from play (gameState
 * 4) to the result screen (curState 13), the level select or the ending. destroyTheEnemies and
 * leaveTheResult drive a level to its end, and each test starts from Driver.level. The
 * special-attack test counts ticks against Warrior.specialGauge and checks the damage by comparing
 * stats[0] before and after.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

// A level played: won, lost, paused, the special attack.
@RunWith(EmulatorRunner.class)
public class PlayTest {
    // hits every enemy not reeling from a hit already, tick after tick, until the level is won
    static void destroyTheEnemies() {
        // Stops after 500 ticks, so a level that never ends cannot hang the test, and also stops
        // as soon as gameState leaves 4.
        for (int t = 0; t < 500 && Game.gameState == 4; ++t) {
            for (int i = 0; i < Game.enemyCount; ++i) {
                Sprite enemy = Game.sprites[Game.enemyIds[i]];
                // Enemies whose attrs[3] is 3 are left alone this tick, and enemies that are no
                // longer selectable are skipped.
                if (enemy.isSelectable() && enemy.attrs[3] != 3) {
                    // Strikes from the player's position with 1000 damage, which is meant to
                    // finish each target in a single hit.
                    enemy.takeHit(Game.player.attrs[8], Game.player.attrs[9], 1, 1000);
                }
            }
            Driver.tick(1);
        }
    }

    // the result screen: a key saves, then a key for each message shown
    static void leaveTheResult() {
        // Five FIRE presses at most; the loop stops as soon as the screen leaves state 13.
        for (int i = 0; i < 5 && GameScreen.curState == 13; ++i) {
            Driver.press(Driver.FIRE);
        }
    }

    @Test
    public void destroyingTheEnemiesWinsSavesAndOpensTheNextLevel() {
        Driver.level(0, 0);
        destroyTheEnemies();
        assertEquals(13, GameScreen.curState);
        // The save is not written while the result screen is still up; it is written only after a
        // key is pressed, as checked further on.
        assertFalse(Game.getSaveFlags()[0]);
        Image shown = Image.createImage(320, 240), expected = Image.createImage(320, 240);
        GameScreen.drawStack(shown.getGraphics());
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // Each tick counts as 70 ms and the time is rounded up to whole seconds: 100 ticks give
        // (7000 + 999) / 1000 = 7 seconds, and 75 seconds would be drawn as " 01:15".
        int seconds = (Game.playTime * 70 + 999) / 1000; // shown as mm:ss, 70 ms a tick
        // Entry 2 of the layout gives the play-time box as x, y, width and height in rect[1] to
        // rect[4], as the getRGB calls use them.
        int[] rect = GameScreen.getLayoutFor(512)[2];
        GameScreen.drawOutlinedText(g, " 0" + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, rect, 0, 4258048, 17);
        // Draws the expected text on black and compares only the pixels inside that box, so
        // whatever else is drawn on screen does not matter.
        int[] want = new int[rect[3] * rect[4]], got = new int[want.length];
        expected.getRGB(want, 0, rect[3], rect[1], rect[2], rect[3], rect[4]);
        shown.getRGB(got, 0, rect[3], rect[1], rect[2], rect[3], rect[4]);
        assertArrayEquals(want, got);
        leaveTheResult();
        assertEquals(1, GameScreen.curState);
        assertTrue(Game.getSaveFlags()[0]);
        // Winning level 0 opens level 1 but not level 2.
        assertTrue(GameScreen.isLevelAvailable(1));
        assertFalse(GameScreen.isLevelAvailable(2));
    }

    @Test
    public void winningTheLastLevelShowsTheEndingThenTheMainMenu() {
        // Level 5 is treated as the last level, so winning it leads to state 15 instead of the
        // level select.
        Driver.level(5, 0);
        destroyTheEnemies();
        leaveTheResult();
        assertEquals(15, GameScreen.curState);
        Driver.press(Driver.FIRE);
        assertEquals(0, GameScreen.curState);
    }

    @Test
    public void losingThePlayerTankGoesBackToTheLevelSelect() {
        Warrior player = Driver.level(0, 0);
        // Hits the player 20 units below its own position with 10000 damage, far more than its
        // armour.
        player.takeHit(player.attrs[8], player.attrs[9] + 20, 1, 10000);
        Driver.tick(1);
        assertEquals(1, GameScreen.curState);
        assertEquals(2, Game.gameState);
        assertNull(Game.player);
        assertFalse(Game.getSaveFlags()[0]);
    }

    @Test
    public void theRightSoftKeyPausesTheLevelUntilResumed() {
        Driver.level(0, 0);
        // The right soft key pauses: curState 6 with gameState 2, and 20 ticks leave playTime
        // unchanged.
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(6, GameScreen.curState);
        assertEquals(2, Game.gameState);
        int time = Game.playTime;
        Driver.tick(20);
        assertEquals(time, Game.playTime);

        // Moves down until the pause cursor is on entry 1, which opens help; the right soft key
        // goes back to the pause menu.
        while (GameScreen.pauseMenuCursor[0] != 1) {
            Driver.press(Driver.DOWN);
        }
        Driver.press(Driver.FIRE); // help, and back to the pause menu
        assertEquals(4, GameScreen.curState);
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(6, GameScreen.curState);

        // Entry 0 resumes play, and playTime grows again once ticks run.
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE); // resume
        assertEquals(4, Game.gameState);
        Driver.tick(10);
        assertTrue(Game.playTime > time);

        Driver.press(Driver.RIGHT_SOFT);
        // Entry 3 asks for confirmation; the second FIRE confirms it, going to the main menu and
        // clearing the player.
        while (GameScreen.pauseMenuCursor[0] != 3) {
            Driver.press(Driver.DOWN);
        }
        Driver.press(Driver.FIRE);
        Driver.press(Driver.FIRE); // back to the main menu, confirmed
        assertEquals(0, GameScreen.curState);
        assertNull(Game.player);
    }

    @Test
    public void theSpecialAttackHitsEveryEnemyInViewOnceItsGaugeIsFull() {
        Driver.level(0, 0);
        // Sprite 3 is the building that is hit in several tests and must stand in view when the
        // attack fires.
        Sprite building = Game.sprites[3];
        Driver.tick(296);
        int health = building.stats[0];
        // At 298 ticks the gauge is not full yet, so the star key must do less than one hit's
        // DAMAGE to the building.
        Driver.press(Driver.STAR); // not yet
        assertEquals(298, Warrior.specialGauge);
        assertTrue(health - building.stats[0] < Screen.DAMAGE);
        Driver.tick(2);
        assertEquals(300, Warrior.specialGauge); // 300 ticks in the level
        Sprite[] inView = new Sprite[Game.enemyCount];
        short[] before = new short[Game.enemyCount];
        for (int i = 0; i < Game.enemyCount; ++i) {
            Sprite enemy = Game.sprites[Game.enemyIds[i]];
            // The view is shrunk by 10 on each side so that enemies still in view after a tick of
            // movement are counted.
            if (enemy.isSelectable() && MathUtil.contains(enemy.attrs[8], enemy.attrs[9], Game.viewRect[0] + 10,
                    Game.viewRect[1] + 10, Game.viewRect[2] - 10, Game.viewRect[3] - 10)) { // in view after a step

                inView[i] = enemy;
                before[i] = enemy.stats[0];
            }
        }
        assertTrue(java.util.Arrays.asList(inView).contains(building));
        // The key is pressed directly on the canvas and a tick is run so that the attack is
        // handled; it empties the gauge back to 0.
        Driver.canvas.keyPressed(Driver.STAR);
        Driver.tick(1);
        assertEquals(0, Warrior.specialGauge);
        for (int i = 0; i < inView.length; ++i) {
            Sprite enemy = inView[i];
            if (enemy != null) { // hit: damaged, reeling, dying or (infantry) ducking
                int state = enemy.attrs[3];
                assertTrue(enemy.getClass().getName(), before[i] - enemy.stats[0] >= Screen.DAMAGE
                        || state == 3 || state == 4 || state == 13);
            }
        }
        Driver.canvas.keyReleased(Driver.STAR);
    }
}
