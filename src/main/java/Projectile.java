/*
 * Moves up to 40 shots and 20 explosions in fixed pools. fire places a shot in the first free
 * slot. Each update moves every shot 12 pixels toward its target and tests it against actors and
 * walls. When a shot hits something, reaches its target or enters a blocked cell, its slot is
 * freed and an explosion takes the first free explosion slot.
 */
import javax.microedition.lcdui.Graphics;

// Shots in flight. Mask bit 8: may hit the enemy side; bit 4: may hit the player and the friendly side.
public class Projectile {
    /**
     * The pixels a shot moves in one tick.
     */
    public static final int SPEED = 12;
    public static final int EXPLOSION = 8;
    // each shot: x, y, kind, target x, target y, mask, damage, origin x, origin y
    private static int[][] shots = new int[40][];
    private static Effect[] explosions = new Effect[20];

    public static void reset() {
        for (int i = 0; i < shots.length; ++i) {
            shots[i] = null;
        }
        for (int i = 0; i < explosions.length; ++i) {
            explosions[i] = null;
        }
    }

    public static void fire(int x, int y, int kind, int targetX, int targetY, int mask, int damage) {
        // If all 40 slots are in use, the shot is dropped.
        for (int i = 0; i < shots.length; ++i) {
            if (shots[i] == null) {
                shots[i] = new int[] {x, y, kind, targetX, targetY, mask, damage, x, y};
                return;
            }
        }
    }

    public static void update() {
        for (int i = 0; i < shots.length; ++i) {
            int[] shot = shots[i];
            if (shot == null) {
                continue;
            }
            // The step is this offset scaled to a length of SPEED. For dx 30 and dy 40, the
            // distance is 50 and the step is 7, 9, because integer division truncates.
            int dx = shot[3] - shot[0];
            int dy = shot[4] - shot[1];
            int distance = MathUtil.sqrt(dx * dx + dy * dy);
            // A shot within SPEED of its target lands exactly on the target, so it cannot
            // overshoot.
            boolean arrived = distance <= SPEED;
            if (arrived) {
                shot[0] = shot[3];
                shot[1] = shot[4];
            } else {
                shot[0] += dx * SPEED / distance;
                shot[1] += dy * SPEED / distance;
            }
            // The hit test runs after the move, at the new position.
            if (hit(shot) || arrived || TileMap.isBlocked(shot[0], shot[1])) {
                explode(shot[0], shot[1]);
                shots[i] = null;
            }
        }
    }

    private static boolean hit(int[] shot) {
        // With mask bit 4 set, the player is tested before any other actor.
        if ((shot[5] & 4) != 0 && hit(shot, Game.player)) {
            return true;
        }
        for (int i = 0; i < Game.activeCount; ++i) {
            Sprite sprite = Game.sprites[Game.activeIds[i]];
            if (sprite != null && ((shot[5] & 8) != 0 && sprite.isEnemy() || (shot[5] & 4) != 0 && sprite.isFriendly())
                    && hit(shot, sprite)) {
                // hitCount grows only for shots that cannot hit the friendly side.
                if ((shot[5] & 4) == 0) {
                    ++Game.hitCount;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean hit(int[] shot, Sprite sprite) {
        if (sprite == null || !sprite.isSelectable()) {
            return false;
        }
        short[] box = sprite.getBox();
        // A shot counts as a hit only if it is inside the box and takeHit returns true.
        return MathUtil.contains(shot[0], shot[1], box[0], box[1], box[2], box[3])
                && sprite.takeHit(shot[7], shot[8], 1, shot[6]);
    }

    private static void explode(int x, int y) {
        // If all 20 explosion slots are in use, the explosion is dropped.
        for (int i = 0; i < explosions.length; ++i) {
            if (explosions[i] == null) {
                explosions[i] = new Effect(Game.imageIds[71], (short) EXPLOSION, x, y, 0, 0, true, 1, 100);
                return;
            }
        }
    }

    public static void paint(Graphics g) {
        Animation animation = Game.animations[Game.imageIds[71]];
        for (int i = 0; i < shots.length; ++i) {
            if (shots[i] != null) {
                animation.draw(g, shots[i][2], 0, shots[i][0] - Game.cameraX, shots[i][1] - Game.cameraY, false);
            }
        }
        for (int i = 0; i < explosions.length; ++i) {
            // An explosion's slot is freed when Effect.draw returns true.
            if (explosions[i] != null && explosions[i].draw(g, 0, 0, 100)) {
                explosions[i] = null;
            }
        }
    }
}
