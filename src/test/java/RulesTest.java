/*
 * Checks single game rules one at a time: the condition operators, the time limit and the loss
 * conditions, key input, angle maths, movement into walls, shot masks and enemy behaviour. Most
 * tests start a level with Driver.level and then call the sprite methods or tick the game. The
 * KeyInput test feeds presses and releases straight in and calls update once per tick, in that
 * order, as the game would.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules the game rests on: win and lose conditions, keys, directions, moves, shots, enemies.
@RunWith(EmulatorRunner.class)
public class RulesTest {
    @Test
    public void checkConditionOperators() {
        // Operators 0 to 5 are equal, less, greater, at most, at least and not equal; each is
        // checked once where it holds and once where it fails.
        int[][] cases = { // value, op, target, expected (1 true)
            {3, 0, 3, 1}, {4, 0, 3, 0}, // equal
            {2, 1, 3, 1}, {3, 1, 3, 0}, // less
            {4, 2, 3, 1}, {3, 2, 3, 0}, // greater
            {3, 3, 3, 1}, {4, 3, 3, 0}, // at most
            {3, 4, 3, 1}, {2, 4, 3, 0}, // at least
            {2, 5, 3, 1}, {3, 5, 3, 0}}; // not equal
        for (int[] c : cases) {
            assertEquals(c[0] + " op " + c[1] + " " + c[2], c[3] == 1, Game.checkCondition(c[0], c[1], c[2]));
        }
    }

    @Test
    public void levelOneIsLostWhenItsTenMinutesAreUp() {
        Driver.level(1, 0);
        // Ten minutes converted into ticks; a tickScale of 100 would give 600000 / 100 = 6000.
        int limit = 10 * 60000 / Game.tickScale;
        // The first tick leaves playTime one short of the limit and play goes on; the second tick
        // reaches it and the level is lost.
        Game.playTime = limit - 2;
        Driver.tick(1);
        assertEquals(4, Game.gameState);
        Driver.tick(1);
        assertEquals(1, GameScreen.curState);
        assertEquals(2, Game.gameState);
    }

    @Test
    public void aDestroyedPlayerLosesEvenWithNoEnemyLeft() {
        Warrior player = Driver.level(0, 0);
        for (int i = 0; i < Game.enemyCount; ++i) {
            // Every enemy is marked done first, so the test shows that losing the player takes
            // priority over having no enemy left.
            Game.sprites[Game.enemyIds[i]].markDone(); // as a destroyed enemy is
        }
        player.takeHit(player.attrs[8], player.attrs[9], 1, 10000);
        Driver.tick(1);
        // lastResult of -1 marks the loss.
        assertEquals(-1, EventCondition.lastResult);
        assertEquals(1, GameScreen.curState);
    }

    @Test
    public void keyInputQueuesPressesAndTellsHeldPressedAndDoubled() {
        // Clears any state left behind by earlier tests, and the reset at the end does the same
        // for later ones.
        KeyInput.reset();
        // A press and its release that fall within one tick still count as a press on the next
        // update; by the update after that, the key is neither held nor pressed.
        KeyInput.keyPressed(5);
        KeyInput.keyReleased(5); // both within one tick
        KeyInput.update();
        assertTrue(KeyInput.isPressed(KeyInput.keyToMask(5)));
        assertTrue(KeyInput.hasPressed());
        KeyInput.update();
        assertFalse(KeyInput.isHeld(KeyInput.keyToMask(5)));
        assertFalse(KeyInput.hasPressed());

        // A key that is kept down counts as pressed for one update only and then as held, until it
        // is released.
        KeyInput.keyPressed(1);
        KeyInput.update();
        KeyInput.update();
        assertTrue(KeyInput.isHeld(1));
        assertFalse(KeyInput.isPressed(1));
        KeyInput.keyReleased(1);
        KeyInput.update();
        assertFalse(KeyInput.isHeld(1));

        KeyInput.keyPressed(3);
        KeyInput.keyReleased(3);
        // Four updates after a press and release, a new press counts as a single press, and
        // doubled stays 0.
        for (int i = 0; i < 4; ++i) {
            KeyInput.update();
        }
        KeyInput.keyPressed(3); // four ticks after the last press: a press
        KeyInput.update();
        assertEquals(0, Driver.get(KeyInput.class, "doubled"));
        KeyInput.keyReleased(3);
        // A second press within four ticks of the first counts as a double press.
        KeyInput.keyPressed(3); // within four ticks: a double press
        KeyInput.update();
        KeyInput.update();
        assertEquals(4, Driver.get(KeyInput.class, "doubled"));

        // the digits drive as the arrows and fire as the fire key
        assertEquals(KeyInput.keyToMask(1), KeyInput.keyToMask('2'));
        assertEquals(KeyInput.keyToMask(2), KeyInput.keyToMask('8'));
        assertEquals(KeyInput.keyToMask(3), KeyInput.keyToMask('4'));
        assertEquals(KeyInput.keyToMask(4), KeyInput.keyToMask('6'));
        assertEquals(KeyInput.keyToMask(5), KeyInput.keyToMask('5'));
        KeyInput.reset();
    }

    @Test
    public void directionsOfAnglesAndPoints() {
        // A full turn is 256 units: 64 is a quarter turn and 32 is the diagonal.
        assertEquals(0, MathUtil.angleOf(10, 0));
        assertEquals(32, MathUtil.angleOf(10, 10));
        assertEquals(64, MathUtil.angleOf(0, 10));
        assertEquals(128, MathUtil.angleOf(-10, 0));
        assertEquals(192, MathUtil.angleOf(0, -10));
        int[][] points = {{0, 10}, {10, 10}, {10, 0}, {10, -10}, {0, -10}, {-10, -10}, {-10, 0}, {-10, 10}};
        // With y growing downward, direction 0 is (0, 10), below the origin, and each step of 1
        // turns by an eighth of a turn.
        for (int d = 0; d < 8; ++d) { // 0 below, 2 right, 4 above, 6 left
            assertEquals(d, Sprite.quantizeAngle(points[d][0], points[d][1], 8));
            int angle = Sprite.angleOfDirection(d, 8);
            // Projecting a direction's angle out 100 units and quantizing the result must give the
            // same direction back, both for 8 directions and for 16.
            assertEquals(d, Sprite.quantizeAngle(MathUtil.projectX(100, angle), MathUtil.projectY(100, angle), 8));
        }
        for (int d = 0; d < 16; ++d) {
            int angle = Sprite.angleOfDirection(d, 16);
            assertEquals(d, Sprite.quantizeAngle(MathUtil.projectX(100, angle), MathUtil.projectY(100, angle), 16));
        }
    }

    @Test
    public void aTankDrivenIntoAWallStops() {
        Warrior player = Driver.level(0, 0);
        boolean turning = false;
        // The key goes straight to the canvas and stays down for 60 ticks while the game runs.
        Driver.canvas.keyPressed(Driver.UP); // the top row is wall: y < 16
        for (int t = 0; t < 60; ++t) {
            Driver.tick(1);
            // attrs[15] passes through 3 while the tank turns and ends at 4 once it faces up.
            turning |= player.attrs[15] == 3; // on its way from right to up
        }
        Driver.canvas.keyReleased(Driver.UP);
        assertTrue(turning);
        assertEquals(4, player.attrs[15]);
        assertEquals(60, player.attrs[8]);
        int y = player.attrs[9];
        // The tank stops within one step (stats[24]) below the first row of tiles, and x stays at
        // 60.
        assertTrue("y " + y, y >= TileMap.tileSize && y < TileMap.tileSize + player.stats[24]);
        Driver.hold(Driver.UP, 10);
        assertEquals(y, player.attrs[9]);
    }

    @Test
    public void shotsHitOnlyTheSideTheirMaskNames() {
        Warrior player = Driver.level(0, 0);
        Sprite building = Game.sprites[3];
        int x = player.attrs[8], y = player.attrs[9];
        int bx = building.attrs[8], by = building.attrs[9];
        // The first two shots each target their own side with masks 25 and 21 and do no damage;
        // when the masks are swapped, each shot takes 10 off its target's stats[0].
        Projectile.fire(x, y + 30, 0, x, y, 25, 10); // the player's shot at the player
        Projectile.fire(bx, by + 40, 0, bx, by, 21, 10); // an enemy's shot at an enemy
        for (int i = 0; i < 5; ++i) {
            Projectile.update();
        }
        assertEquals(240, player.stats[0]);
        assertEquals(300, building.stats[0]);

        Projectile.fire(x, y + 30, 0, x, y, 21, 10);
        Projectile.fire(bx, by + 40, 0, bx, by, 25, 10);
        for (int i = 0; i < 5; ++i) {
            Projectile.update();
        }
        assertEquals(230, player.stats[0]);
        assertEquals(290, building.stats[0]);
    }

    @Test
    public void aBuildingSpawnsInfantryOnlyWithThePlayerInItsRect() {
        Warrior player = Driver.level(0, 0);
        int enemies = Game.enemyCount;
        // For 50 ticks with the player elsewhere, no infantry is spawned.
        Driver.tick(50);
        assertEquals(enemies, Game.enemyCount);
        // Moving the player to (250, 160) puts it inside the building's rect; spawning is then
        // allowed up to 200 ticks.
        player.setPosition((short) 250, (short) 160); // inside the building's rect
        for (int t = 0; t < 200 && Game.enemyCount == enemies; ++t) {
            Driver.tick(1);
        }
        assertTrue(Game.enemyCount > enemies);
        // A new enemy is added after the existing ones, so it sits at index enemies of enemyIds.
        Sprite infantry = Game.sprites[Game.enemyIds[enemies]];
        assertTrue(infantry instanceof Enemy2);
        assertTrue(infantry.isEnemy());
    }

    @Test
    public void aDestroyedBuildingPlaysItsDeathScriptAndCounts() {
        Warrior player = Driver.level(0, 0);
        Sprite building = Game.sprites[3];
        // A 1000-damage hit destroys the building at once: state 4, done, one destroyed and 200
        // merit.
        building.takeHit(player.attrs[8], player.attrs[9], 1, 1000);
        assertEquals(4, building.attrs[3]);
        assertTrue(building.isDone());
        assertEquals(1, Game.destroyedCount);
        assertEquals(200, Game.merit);
        // The death script moves the building from state 4 to state 5 within 30 ticks; after that,
        // hits return false and are not counted again.
        for (int t = 0; t < 30 && building.attrs[3] == 4; ++t) {
            Driver.tick(1);
        }
        assertEquals(5, building.attrs[3]);
        assertFalse(building.takeHit(player.attrs[8], player.attrs[9], 1, 1000));
        assertEquals(1, Game.destroyedCount);
    }

    @Test
    public void aWalkingEnemyStopsOnAnyTargetItHits() {
        Warrior player = Driver.level(0, 0);
        Enemy building = (Enemy) Game.sprites[3];
        player.setPosition(building.attrs[8], building.attrs[9]); // on it; the friendly tank, checked last, is not
        // Puts the building in state 1 and runs one walk step; with the player standing on it, the
        // step stops in state 0.
        building.setState((short) 1);
        building.walkState();
        assertEquals(0, building.attrs[3]);
    }

    @Test
    public void infantryFiresOnlyTheAttackItHas() {
        Driver.level(0, 0);
        Enemy2 infantry = (Enemy2) Game.sprites[4];
        // stats[15] set to -1 means the infantry has no first attack.
        infantry.stats[15] = -1; // no first attack
        Driver.tick(1);
        // Clears the shots so that entry 0 can only be the infantry's shot.
        Projectile.reset();
        // Sets state 2 again and again, up to 100 times, until it takes.
        for (int i = 0; i < 100 && infantry.attrs[3] != 2; ++i) {
            infantry.setState((short) 2);
        }
        infantry.attackState();
        int[] shot = ((int[][]) Driver.get(Projectile.class, "shots"))[0];
        // The shot takes its fields 2 and 6 from the infantry's stats 19 and 20.
        assertEquals(infantry.stats[19], shot[2]);
        assertEquals(infantry.stats[20], shot[6]);
    }

    @Test
    public void anEnemyTankTargetsThePlayerInRange() {
        Warrior player = Driver.level(0, 0);
        CombatUnit tank = (CombatUnit) Game.sprites[1];
        Driver.tick(1);
        // targetId of -1 means the tank has no target while the player is out of range; with the
        // player 80 units to its left, it becomes -2 and chaseX becomes the player's x.
        assertEquals(-1, tank.targetId);
        player.setPosition((short) (tank.attrs[8] - 80), tank.attrs[9]);
        Driver.tick(1);
        assertEquals(-2, tank.targetId);
        assertEquals(player.attrs[8], tank.chaseX);
    }
}
