/*
 * Holds the game's global state: the class tables and animations loaded once in the static block,
 * the level being played, the saved progress, and the per-level statistics. startLevel reads a
 * level file into the tile map, the actors, the paths and a new player Warrior, then sets state 4.
 * From then on MainCanvas calls tick and paint on every frame. Actors live in sprites, indexed by
 * their id (attrs[1]), and the id lists record which side each one is on; tick and paint visit
 * them in activeIds order and handle the player on its own. saveRecord and loadRecord write and
 * read one fixed byte layout in the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game: its data, the level being played with its actors, and the saved progress.
public class Game {
    /**
     * The length of one game tick in milliseconds; shakeScreen uses it to turn milliseconds into
     * ticks, and MainCanvas uses it to pace its loop.
     */
    public static final int tickScale = 70;
    public static final String SAVE_NAME = "RMS_GAME";
    // every actor of a level is a row of this many values
    public static final int ACTOR_SIZE = 45;
    // free actor slots for those spawned during a level
    public static final int SPARE_SLOTS = 40;

    // by class id: the Java class (0 CombatUnit, 1 Enemy, 2 Enemy2, 3 Turret, 4 EventCondition,
    // 5 TriggerZone, 72 an Enemy marking its path), the class flags and the animation
    public static short[] classTypes;
    /**
     * All three tables are indexed by class id. An id that no class record names keeps 0 in every
     * table.
     */
    public static short[] classFlags;
    public static short[] imageIds;
    public static Animation[] animations;

    // 2 menus, 4 playing
    public static byte gameState = 2;
    public static int currentLevel;
    public static int tankIndex;
    public static int difficulty = 2;
    public static int merit;
    public static boolean vibrationEnabled;
    public static Image coverImage;

    // all actors by id; the player stands apart, as the only one of the allies
    public static Sprite[] sprites = new Sprite[0];
    public static Warrior player;
    public static Sprite[] allies = new Sprite[1];
    // ids of the friendly side, the enemy side, all actors and those of neither side
    public static int[] friendlyIds;
    public static int friendlyCount;
    public static int[] enemyIds;
    public static int enemyCount;
    public static int[] activeIds;
    public static int activeCount;
    public static int[] npcIndices;
    public static int npcCount;

    // paths by level: records of 9 bytes
    public static byte[][][] paths = new byte[6][][];
    /**
     * pathTick counts ticks since the last reset, and pathFrame is that count divided by 3.
     */
    public static int pathTick;
    public static int pathFrame;
    public static byte pathMarker = -1;
    public static Sprite activeZone;
    public static int selectedIndex = -1;

    /**
     * The box the camera must stay inside: left, top, right, bottom, in map pixels.
     */
    public static short[] camera;
    public static short[] viewRect = new short[4];
    public static int cameraX;
    public static int cameraY;
    /**
     * When shakeTicks is above 0, paint moves the view by up to shakeStrength pixels in each
     * direction.
     */
    private static int shakeStrength;
    private static int shakeTicks;
    private static short iconId = 66;

    // 70 ms ticks since the level began
    public static int playTime;
    public static int killCount;
    public static int destroyedCount;
    public static int defeatedCount;
    public static int hitCount;
    public static int bonusCount;

    static {
        // classes holds records of 4 numbers each: class id, Java class type, flags and animation
        // index.
        short[] data = readNumbers("classes");
        int size = 0;
        // The tables are sized to the largest id plus one. For example, records with ids 0 and 5
        // give tables of length 6, and ids 1 to 4 keep 0.
        for (int i = 0; i < data.length; i += 4) {
            size = Math.max(size, data[i] + 1);
        }
        classTypes = new short[size];
        classFlags = new short[size];
        imageIds = new short[size];
        for (int i = 0; i < data.length; i += 4) {
            classTypes[data[i]] = data[i + 1];
            classFlags[data[i]] = data[i + 2];
            imageIds[data[i]] = data[i + 3];
        }
        // anim starts with the number of animations, followed by their data back to back. Each
        // Animation reports in end where the next one begins.
        data = readNumbers("anim");
        animations = new Animation[data[0]];
        int pos = 1;
        for (int i = 0; i < animations.length; ++i) {
            animations[i] = new Animation(data, pos);
            pos = animations[i].end;
        }
        loadTanks();
    }

    // the numbers of /bin/<name>.txt, where '#' starts a comment
    public static short[] readNumbers(String name) {
        // The buffer starts with 1024 values and doubles whenever it is full. Only count values
        // are copied into the result.
        short[] values = new short[1024];
        int count = 0;
        try {
            // If the resource is missing or unreadable, the catch returns whatever numbers were
            // read up to that point, possibly none.
            InputStream in = Game.class.getResourceAsStream("/bin/" + name + ".txt");
            int c = in.read();
            while (c != -1) {
                // A comment runs to the end of its line. The character that ends a number is not
                // consumed, so a '#' written right after a number still starts a comment.
                if (c == '#') {
                    while (c != -1 && c != '\n') {
                        c = in.read();
                    }
                } else if (c == '-' || c >= '0' && c <= '9') {
                    boolean negative = c == '-';
                    int value = 0;
                    if (negative) {
                        c = in.read();
                    }
                    while (c >= '0' && c <= '9') {
                        value = value * 10 + c - '0';
                        c = in.read();
                    }
                    if (count == values.length) {
                        short[] grown = new short[count * 2];
                        System.arraycopy(values, 0, grown, 0, count);
                        values = grown;
                    }
                    // Numbers are cast to short, so each one has to fit in 16 bits.
                    values[count++] = (short) (negative ? -value : value);
                } else {
                    c = in.read();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    private static void loadTanks() {
        short[] data = readNumbers("tanks");
        // tanks is split into 5 rows of the same length, one row per tank type. Any numbers left
        // over after 5 full rows are ignored.
        Warrior.typeData = new short[5][data.length / 5];
        for (int i = 0; i < 5; ++i) {
            System.arraycopy(data, i * Warrior.typeData[i].length, Warrior.typeData[i], 0, Warrior.typeData[i].length);
        }
    }

    public static short readShort(byte hi, byte lo) {
        // Joins two bytes as unsigned halves of a short. For example, hi 1 and lo -1 give 0x01FF,
        // which is 511. startLevel splits path values in this same way.
        return (short) ((hi & 255) << 8 | lo & 255);
    }

    public static void startLevel(int level) {
        currentLevel = level;
        // A level file contains, in this order: the map, the player's x, y and facing, the actor
        // count and the actor rows, and then the paths.
        short[] data = readNumbers("level" + level);
        int pos = TileMap.load(data, 0);
        short x = data[pos++];
        short y = data[pos++];
        short facing = data[pos++];
        int count = data[pos++];
        // The spare slots leave room for actors cloned during play. Every id list is given the
        // same length, so a list cannot overflow while each id is added only once.
        sprites = new Sprite[count + SPARE_SLOTS];
        friendlyIds = new int[sprites.length];
        enemyIds = new int[sprites.length];
        activeIds = new int[sprites.length];
        npcIndices = new int[sprites.length];
        friendlyCount = enemyCount = activeCount = npcCount = 0;
        activeZone = null;
        selectedIndex = -1;
        pathMarker = -1;
        // The level outcome and any shots left from an earlier level are cleared before the new
        // actors are built.
        EventCondition.lastResult = 0;
        Projectile.reset();
        for (int i = 0; i < count; ++i) {
            short[] values = new short[ACTOR_SIZE];
            System.arraycopy(data, pos, values, 0, ACTOR_SIZE);
            pos += ACTOR_SIZE;
            // Column 6 of each row is filled from the class table, so the animation comes from the
            // actor's class and not from the level file.
            values[6] = imageIds[values[0]];
            Sprite sprite = newActor(values[0]);
            sprite.attach(values);
            addSprite(sprite);
        }
        // each path: its record count, then records of time, frame, marker, x, y and flags
        paths[level] = new byte[data[pos++]][];
        // paths[level] has room for levels 0 to 5 only. Each record is six numbers packed into 9
        // bytes: time and x and y as two bytes each, high byte first, and frame, marker and flags
        // as one byte each. For example, a time of 300 is stored as 1, 44.
        for (int i = 0; i < paths[level].length; ++i) {
            byte[] path = paths[level][i] = new byte[data[pos++] * 9];
            for (int j = 0; j < path.length; j += 9) {
                path[j] = (byte) (data[pos] >> 8);
                path[j + 1] = (byte) data[pos];
                path[j + 2] = (byte) data[pos + 1];
                path[j + 3] = (byte) data[pos + 2];
                path[j + 4] = (byte) (data[pos + 3] >> 8);
                path[j + 5] = (byte) data[pos + 3];
                path[j + 6] = (byte) (data[pos + 4] >> 8);
                path[j + 7] = (byte) data[pos + 4];
                path[j + 8] = (byte) data[pos + 5];
                pos += 6;
            }
        }
        // The player's row is built here rather than read from the file. Column 0 is the tank's
        // class from typeData[21]; flag 16 is the one paint checks before drawing; columns 8 and 9
        // are the start position; column 14 is -1 for no path; columns 15 and 16 are the facing.
        player = new Warrior();
        short kind = Warrior.typeData[tankIndex][21];
        player.attach(new short[] {kind, -1, 16 | 8 | 32, 0, 0, -1, imageIds[kind], 0, x, y, 0, 0, 0, 0, -1, facing, facing});
        allies[0] = player;
        // The camera box has to be set before updateCamera, because updateCamera clamps to it.
        camera = loadLayout(level);
        updateCamera();
        // Clearing the keys keeps a key still held from the menus from acting in the first tick of
        // the level.
        KeyInput.reset();
        GameScreen.loadImages(1);
        setState((byte) 4);
    }

    private static Sprite newActor(int classId) {
        // Class type 1, type 72 and any type not listed all fall through to default and create an
        // Enemy.
        switch (classTypes[classId]) {
            case 0:
                return new CombatUnit();
            case 2:
                return new Enemy2();
            case 3:
                return new Turret();
            case 4:
                return new EventCondition();
            case 5:
                return new TriggerZone();
            default:
                return new Enemy();
        }
    }

    // an actor takes the slot of its id and the path its data names
    public static void registerUnit(Sprite sprite) {
        // The slot is the actor's own id, attrs[1], so that id must be within the range of
        // sprites.
        sprites[sprite.attrs[1]] = sprite;
        sprite.pathIndex = sprite.attrs[14];
    }

    // puts an actor on the id lists of its side
    public static void addSprite(Sprite sprite) {
        // Each actor goes on activeIds and on exactly one side list. Friendly is tested first, so
        // an actor that is both friendly and enemy is filed only as friendly.
        int id = sprite.attrs[1];
        activeIds[activeCount++] = id;
        if (sprite.isFriendly()) {
            friendlyIds[friendlyCount++] = id;
        } else if (sprite.isEnemy()) {
            enemyIds[enemyCount++] = id;
        } else {
            npcIndices[npcCount++] = id;
        }
    }

    // a new actor of the template's class and values in a free slot, or null when none is free
    public static Sprite cloneSprite(Sprite template) {
        // Finds the lowest empty slot. The slot counts as taken only once an actor is stored at
        // that id, as registerUnit does.
        for (int id = 0; id < sprites.length; ++id) {
            if (sprites[id] == null) {
                short[] values = new short[template.attrs.length];
                System.arraycopy(template.attrs, 0, values, 0, values.length);
                // The copy gets the slot's index as its id; every other value, position included,
                // is the template's.
                values[1] = (short) id;
                Sprite sprite = newActor(values[0]);
                sprite.attach(values);
                return sprite;
            }
        }
        return null;
    }

    public static Sprite getSprite(int id) {
        // An id outside the table gives null rather than an exception.
        return id >= 0 && id < sprites.length ? sprites[id] : null;
    }

    // the level's animations are all loaded with the game: an actor naming one is ready at once
    public static void loadActor(Sprite sprite) {
        sprite.ready = true;
    }

    // the area the camera may show
    public static short[] loadLayout(int level) {
        // The camera box is the whole map in pixels. For example, 30 columns by 20 rows gives 0,
        // 0, 480, 320.
        return new short[] {0, 0, (short) TileMap.width, (short) TileMap.height};
    }

    // the death hook: counts the enemies destroyed
    public static void onActorKilled(Sprite sprite) {
        // Only enemies are counted. CombatUnit is tested before Enemy2, and Turret, Enemy and
        // every other class add to destroyedCount.
        if (sprite.isEnemy()) {
            if (sprite instanceof CombatUnit) {
                ++killCount;
            } else if (sprite instanceof Enemy2) {
                ++defeatedCount;
            } else {
                ++destroyedCount;
            }
        }
    }

    public static void dropLoot(short pieces, short value) {
        bonusCount += pieces;
        addResource(value);
    }

    public static void addResource(int amount) {
        merit += amount;
    }

    // op: 0 equal, 1 less, 2 greater, 3 at most, 4 at least, 5 not equal
    public static boolean checkCondition(int value, int op, int target) {
        // An op outside 0 to 5 reaches default and is treated as not equal.
        switch (op) {
            case 0:
                return value == target;
            case 1:
                return value < target;
            case 2:
                return value > target;
            case 3:
                return value <= target;
            case 4:
                return value >= target;
            default:
                return value != target;
        }
    }

    public static void shakeScreen(int strength, int ms) {
        shakeStrength = strength;
        // The duration is divided by the tick length. For example, 1000 ms gives 14 ticks, and
        // anything under 70 ms gives 0 ticks, so no shake happens.
        shakeTicks = ms / tickScale;
    }

    // the crosshair drawn at the player's aim: 66 free, 67 locked on
    public static void showIcon(short id) {
        iconId = id;
    }

    public static void drawIcon(Graphics g, int id, int x, int y) {
        // Icons are actions of the animation for class 71, always drawn at frame 0. Shots and
        // explosions use the same animation.
        animations[imageIds[71]].draw(g, id, 0, x, y, false);
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        if (image != null) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    public static void setState(byte state) {
        gameState = state;
    }

    // a level's counters
    public static void reset() {
        // These are the counters of one level. The static state of the level is cleared in
        // startLevel instead.
        playTime = 0;
        pathTick = 0;
        pathFrame = 0;
        killCount = 0;
        destroyedCount = 0;
        defeatedCount = 0;
        hitCount = 0;
        bonusCount = 0;
        shakeTicks = 0;
    }

    public static void tick() {
        // This key returns to the menus with screen 6 on top. MainCanvas keeps drawing the level
        // behind that screen because curState is 6.
        if (KeyInput.isPressed(131072)) {
            GameScreen.loadImages(0);
            setState((byte) 2);
            GameScreen.pushState(6);
            return;
        }
        ++playTime;
        ++pathTick;
        // For example, at pathTick 7, pathFrame is 2.
        pathFrame = pathTick / 3;
        // Each actor animates, then follows its path if it has one, then updates, all in activeIds
        // order.
        for (int i = 0; i < activeCount; ++i) {
            Sprite sprite = sprites[activeIds[i]];
            sprite.playAnimation();
            if (sprite.pathIndex >= 0) {
                sprite.followPath();
            }
            sprite.update();
        }
        // The player moves after the other actors, and shots move after the player. The camera
        // then follows the player's position as it stands in this tick.
        player.playAnimation();
        player.update();
        Projectile.update();
        updateCamera();
        if (shakeTicks > 0) {
            --shakeTicks;
        }
        // An outcome of 1 sends the game to screen 13 with no further cleanup. An outcome of -1
        // first calls endGame, and the null player that leaves behind makes paint draw nothing.
        if (EventCondition.lastResult == 1) {
            GameScreen.loadImages(0);
            setState((byte) 2);
            GameScreen.pushState(13);
        } else if (EventCondition.lastResult == -1) {
            endGame();
            GameScreen.loadImages(0);
            GameScreen.pushState(1);
        }
    }

    private static void updateCamera() {
        // The camera centres the 320 by 240 view on the player, with the right and bottom edges
        // clamped first and the left and top last. For a 480-pixel-wide map, player x 100 gives
        // min(-60, 160), which becomes 0, and player x 400 gives 160. A map narrower than the view
        // stays at its left edge.
        cameraX = Math.max(camera[0], Math.min(player.attrs[8] - 160, camera[2] - 320));
        cameraY = Math.max(camera[1], Math.min(player.attrs[9] - 120, camera[3] - 240));
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 320);
        viewRect[3] = (short) (cameraY + 240);
    }

    public static void paint(Graphics g) {
        if (player == null) {
            return;
        }
        // The shake changes the camera only for this frame, and it is restored below so the camera
        // does not drift.
        int savedX = cameraX;
        int savedY = cameraY;
        if (shakeTicks > 0) {
            cameraX += MathUtil.random(2 * shakeStrength + 1) - shakeStrength;
            cameraY += MathUtil.random(2 * shakeStrength + 1) - shakeStrength;
        }
        // The clip covers the view and stops at 320 by 240, whatever size the canvas is.
        g.setClip(0, 0, 320, 240);
        TileMap.paint(g, cameraX, cameraY);
        // Layers are drawn from -1 up to 2, with each layer's actors first and the player last.
        // Higher layers therefore cover lower ones, and actors on a layer outside that range are
        // never drawn.
        for (int layer = -1; layer <= 2; ++layer) {
            for (int i = 0; i < activeCount; ++i) {
                Sprite sprite = sprites[activeIds[i]];
                if (sprite.layer == layer && sprite.hasFlag(16)) {
                    sprite.paint(g, sprite.attrs[8] - cameraX, sprite.attrs[9] - cameraY);
                }
            }
            if (player.layer == layer && player.hasFlag(16)) {
                player.paint(g, player.attrs[8] - cameraX, player.attrs[9] - cameraY);
            }
        }
        Projectile.paint(g);
        // The crosshair is drawn at the player's aim, in screen coordinates.
        drawIcon(g, iconId, player.aimX - cameraX, player.aimY - cameraY);
        cameraX = savedX;
        cameraY = savedY;
        // The HUD is drawn only while a level is playing, so a level shown behind screen 6 appears
        // without it.
        if (gameState == 4) {
            GameScreen.drawHud(g, 0);
        }
    }

    // leaves the level
    public static void endGame() {
        setState((byte) 2);
        // Clearing player is what Game.paint checks before drawing anything.
        player = null;
    }

    public static void exitGame() {
        CMIDlet midlet = CMIDlet.instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // first-start values: no level done, no merit, the tanks as shipped
    public static void resetGame() {
        // Every best-score byte is set to -1, and loadTanks then reloads typeData, which replaces
        // any tank state loaded from a save.
        for (int i = 0; i < GameScreen.bestScores.length; ++i) {
            for (int j = 0; j < GameScreen.bestScores[i].length; ++j) {
                GameScreen.bestScores[i][j] = -1;
            }
        }
        merit = 0;
        loadTanks();
    }

    public static boolean[] getSaveFlags() {
        boolean[] flags = new boolean[1];
        try {
            // When the store does not exist, opening it with false throws, and the flag stays
            // false.
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
            flags[0] = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return flags;
    }

    // best scores, merit and the tanks' states
    public static void saveRecord(String name, int id) {
        try {
            // The record layout is: every best-score byte in row order, then merit as an int, then
            // column 23 of each tank as a short. loadRecord reads the same fields in the same
            // order.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < GameScreen.bestScores.length; ++i) {
                out.write(GameScreen.bestScores[i]);
            }
            out.writeInt(merit);
            for (int i = 0; i < Warrior.typeData.length; ++i) {
                out.writeShort(Warrior.typeData[i][23]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // When fewer records exist than id, a new record is added. Otherwise the record with
            // that id is overwritten.
            if (store.getNumRecords() < id) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(id, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadRecord(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // The record's bytes are already in the stream, so the store can be closed before they
            // are read.
            store.closeRecordStore();
            // If the store or the record is missing, nothing is changed. If the record is shorter
            // than the layout, the fields read before the end keep their new values.
            for (int i = 0; i < GameScreen.bestScores.length; ++i) {
                in.readFully(GameScreen.bestScores[i]);
            }
            merit = in.readInt();
            for (int i = 0; i < Warrior.typeData.length; ++i) {
                Warrior.typeData[i][23] = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // life left in percent and ten points an enemy destroyed
    public static int getScore() {
        // The life percentage is plus ten per enemy destroyed. For example, 75 of 150 life with 3
        // kills gives 50 + 30, which is 80.
        return player.stats[0] * 100 / player.stats[1] + 10 * (killCount + destroyedCount + defeatedCount);
    }

    public static int calcRating(int score) {
        // For example, 50% life plus 6 kills gives 110, which is rated 100.
        return score > 100 ? 100 : score;
    }
}
