/**
 * Tracks buttons as bit masks: key callbacks update keysDown and queue a snapshot after each
 * change, and update, called once per frame, consumes one snapshot and derives this frame's
 * pressed and released edges against held. Queuing lets a press and release that both arrive
 * between two frames still show up on separate frames.
 */
public class KeyInput {
    private static int held;
    private static int pressed;
    private static int released;
    private static int doubled;
    private static int lastPressed;
    private static int framesSincePress;
    public static int keysDown;
    /**
     * Ring buffer of snapshots; one slot stays empty to tell full from empty, so at most five
     * wait, and enqueue drops a snapshot when full.
     */
    private static int[] queue = new int[6];
    private static int queueTail;
    private static int queueHead;

    public static void reset() {
        held = 0;
        pressed = 0;
        released = 0;
        doubled = 0;
        lastPressed = 0;
        framesSincePress = 0;
        keysDown = 0;
        // Snapshots already waiting are discarded, and keys held through a reset count as up until
        // pressed again.
        for (int i = 0; i < queue.length; i++) queue[i] = 0;
        queueHead = 0;
        queueTail = 0;
    }

    // The canvas hands in key codes as keyToMask reads them; keysDown keeps the keys now down.
    public static void keyPressed(int keyCode) {
        // A code keyToMask does not know maps to 0, leaving keysDown unchanged while still queuing
        // a snapshot.
        keysDown |= keyToMask(keyCode);
        enqueue(keysDown);
    }

    public static void keyReleased(int keyCode) {
        keysDown &= ~keyToMask(keyCode);
        enqueue(keysDown);
    }

    private static void enqueue(int state) {
        int next = (queueTail + 1) % queue.length;
        if (next != queueHead) {
            queue[queueTail] = state;
            queueTail = next;
        }
    }

    // Returns the next queued key state, or keysDown when the queue is empty.
    private static int pollQueue() {
        if (queueTail == queueHead) return keysDown;
        int result = queue[queueHead];
        queueHead = (queueHead + 1) % queue.length;
        return result;
    }

    public static void update() {
        int current = pollQueue();
        pressed = ~held & current;
        released = held & ~current;
        held = current;
        framesSincePress++;
        // A second press of the same key within four frames counts as a double press.
        if (pressed != 0) {
            // Example: a press at frame 10 and again at 13 leaves framesSincePress at 3 and sets
            // doubled; at 14 it would be 4 and start a new single press. lastPressed is cleared
            // after a double, so a third quick press counts as single.
            if (lastPressed == 0 || framesSincePress >= 4 || lastPressed != pressed) {
                framesSincePress = 0;
                doubled = 0;
                lastPressed = pressed;
            } else {
                doubled = pressed;
                lastPressed = 0;
            }
        } else if (doubled != 0) {
            doubled = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (mask & held) != 0;
    }

    public static boolean hasPressed() {
        return pressed != 0;
    }

    public static boolean isPressed(int mask) {
        // A zero mask matches a frame with no press at all.
        if (mask == 0 && pressed == 0) return true;
        return (mask & pressed) != 0;
    }

    // Maps key codes and typed characters to button bit masks.
    public static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1: return 524288;
            case 1: return 1;
            case 2: return 2;
            case 3: return 4;
            case 4: return 8;
            case 5: return 262144;
            case 6: return 65536;
            case 7: return 131072;
            case 42: return 16384;
            case 48: return 16;
            case 49: return 32;
            case 50: return 1;
            case 51: return 128;
            case 52: return 4;
            case 53: return 262144;
            case 54: return 8;
            case 55: return 2048;
            case 56: return 2;
            case 57: return 8192;
            case 110: return 8192;
            case 35: return 32768;
            case 98: return 2;
            case 102: return 4;
            case 103: return 262144;
            case 104: return 8;
            case 106: return 32768;
            case 109: return 16;
            case 114: return 32;
            case 116: return 1;
            case 118: return 2048;
            case 117: return 16384;
            case 121: return 128;
            default: return 0;
        }
    }
}
