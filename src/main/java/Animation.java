import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of one sheet, by action: each frame is sx, sy, w, h of its region, x, y offset of the region,
// ticks shown, body box (type 1) and muzzle or hit point box (type 2), both relative to the actor.
public class Animation {
    public static final int FRAME_SIZE = 15;
    private static final int TRANS_MIRROR = 2;
    public Image image;
    public short[][][] frames;
    // where the data of the next animation begins
    public int end;
    private Hashtable tinted = new Hashtable();

    // data from pos: sheet number, action count, and for each action its frame count and frames
    public Animation(short[] data, int pos) {
        image = MathUtil.loadImage("sheet" + data[pos++], false);
        frames = new short[data[pos++]][][];
        for (int action = 0; action < frames.length; ++action) {
            frames[action] = new short[data[pos++]][FRAME_SIZE];
            for (int frame = 0; frame < frames[action].length; ++frame) {
                System.arraycopy(data, pos, frames[action][frame], 0, FRAME_SIZE);
                pos += FRAME_SIZE;
            }
        }
        end = pos;
    }

    public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        paint(g, action, frame, x, y, flip, null);
    }

    // transform: red, green and blue factors out of 256, or null to draw as it is
    public void paint(Graphics g, int action, int frame, int x, int y, boolean flip, short[] transform) {
        short[] f = frames[action][frame];
        Image sheet = transform == null ? image : tint(transform);
        int left = flip ? x - f[4] - f[2] : x + f[4];
        g.drawRegion(sheet, f[0], f[1], f[2], f[3], flip ? TRANS_MIRROR : 0, left, y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public short[] createTransform() {
        return new short[3];
    }

    private Image tint(short[] transform) {
        String key = transform[0] + "," + transform[1] + "," + transform[2];
        Image result = (Image) tinted.get(key);
        if (result == null) {
            int[] rgb = new int[image.getWidth() * image.getHeight()];
            image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for (int i = 0; i < rgb.length; ++i) {
                int red = (rgb[i] >> 16 & 255) * transform[0] >> 8;
                int green = (rgb[i] >> 8 & 255) * transform[1] >> 8;
                int blue = (rgb[i] & 255) * transform[2] >> 8;
                rgb[i] = rgb[i] & 0xff000000 | red << 16 | green << 8 | blue;
            }
            result = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
            tinted.put(key, result);
        }
        return result;
    }

    // a copy of the frame's box: type 1 the body, type 2 the muzzle or hit point
    public short[] getRect(byte type, int action, int frame) {
        short[] box = new short[4];
        System.arraycopy(frames[action][frame], type == 1 ? 7 : 11, box, 0, 4);
        return box;
    }

    // [0] frame, [1] ticks in it; both 0 again once the action has run through
    public void nextFrame(int action, short[] frameInfo) {
        if (++frameInfo[1] >= frames[action][frameInfo[0]][6]) {
            frameInfo[1] = 0;
            if (++frameInfo[0] >= frames[action].length) {
                frameInfo[0] = 0;
            }
        }
    }

    public int getFrameDuration(int action, int frame) {
        return frames[action][frame][6];
    }
}
