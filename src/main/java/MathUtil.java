/*
 * Integer maths helpers for the game: random picks, an integer square root, a 256-step angle
 * system built on a quarter-wave sine table scaled by 1024, projection onto x and y, sector and
 * box tests, translucent fills and image loading. angleOf builds on sqrt and arcSine, and inSector
 * builds on angleOf, so every angle follows the same 0-right, 64-down convention.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MathUtil {
    private static final Random random = new Random();
    // sine of the first quarter of the 256-step circle, scaled by 1024
    private static final short[] SINE = {
        0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
        392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706,
        724, 742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936,
        946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024,
        1024};

    public static int random(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static boolean chance(int n, int outOf) {
        return random(outOf) < n;
    }

    /**
     * Newton's method stepping down from n gives the floor of the root; for 10 the guesses run 10,
     * 5, 3 and stop at 3.
     */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = n;
        int next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + n / root) >> 1;
        }
        return root;
    }

    /**
     * Folds any angle onto the 65-entry quarter table; 100 reads SINE[28], 200 reads -SINE[56].
     */
    private static int sine(int angle) {
        angle &= 255;
        if (angle < 64) {
            return SINE[angle];
        } else if (angle < 128) {
            return SINE[128 - angle];
        } else if (angle < 192) {
            return -SINE[angle - 128];
        }
        return -SINE[256 - angle];
    }

    // angle of (dx, dy) on the 256-step circle: 0 right, 64 down, 128 left, 192 up
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // The smaller side over the hypotenuse, times 1024, is at most the sine of an eighth turn
        // (724), so arcSine only searches indices 0 to 32; for (3, 4) this is 614, giving 26, and
        // since ay > ax the angle becomes 64 - 26 = 38.
        int a = arcSine(Math.min(ax, ay) * 1024 / sqrt(ax * ax + ay * ay));
        if (ay > ax) {
            a = 64 - a;
        }
        if (dx >= 0) {
            // The mask turns a = 0 into 0 rather than 256.
            return dy >= 0 ? a : (256 - a) & 255;
        }
        return dy >= 0 ? 128 - a : 128 + a;
    }

    // the nearest angle of the first eighth of the circle whose sine is s
    private static int arcSine(int s) {
        int a = 0;
        while (a < 32 && SINE[a + 1] <= s) {
            ++a;
        }
        // Picks whichever neighbour lies closer to s; for 614 it keeps 26, because 610 is nearer
        // than 630.
        return a < 32 && SINE[a + 1] - s < s - SINE[a] ? a + 1 : a;
    }

    public static short projectX(int length, int angle) {
        // The cosine is the sine a quarter turn later; the division truncates toward zero.
        return (short) (length * sine(angle + 64) / 1024);
    }

    public static short projectY(int length, int angle) {
        return (short) (length * sine(angle) / 1024);
    }

    // true when (px, py) lies within radius of (cx, cy) and inside the arc (in 256ths of a turn) centred on angle
    public static boolean inSector(int angle, int cx, int cy, int arc, int radius, int px, int py) {
        int dx = px - cx;
        int dy = py - cy;
        if (dx * dx + dy * dy > radius * radius) {
            return false;
        }
        // The wrapped difference ends up in 0..128, so an arc of 64 accepts points up to 32 steps
        // to either side of angle.
        int diff = (angleOf(dx, dy) - angle) & 255;
        if (diff > 128) {
            diff = 256 - diff;
        }
        return diff * 2 <= arc;
    }

    /**
     * Boxes are x1, y1, x2, y2 with inclusive edges, so boxes that only touch still count as
     * intersecting.
     */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean contains(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    public static void translate(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    // the colour's top byte is its alpha
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        // One row of the colour is drawn h times with alpha processing on.
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        for (int j = 0; j < h; ++j) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // loads /bin/<name>.png; a missing image is reported unless quiet
    public static Image loadImage(String name, boolean quiet) {
        try {
            // Returns null when loading fails, so callers must check the result.
            return Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
            if (!quiet) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
