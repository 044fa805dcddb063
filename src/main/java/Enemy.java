/*
 * Runs a map actor through six states chosen by attrs[3]: initType copies attrs into the stats
 * array and packs capability bits into stats[7], and update then calls one state handler per
 * frame. Idle reloads attacks, spawns objects, applies a proximity effect to the player and starts
 * walking after leaving the view. Walk moves and damages overlapping targets, attack fires
 * projectiles, and death spawns objects and plays a timed effect script before switching to state
 * 5. The cooldowns array carries timers between these handlers, and takeHit drives the switch to
 * state 4.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite {
    /**
     * Frame table read as [attrs[3]][attrs[15]]; its seven rows and eight columns require attrs[3]
     * in 0..6 and attrs[15] in 0..7, or onStateChanged throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] blinkPattern = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Per-frame countdowns: index 0 gates attacks from idle, 1 gates spawn waves, and 2 delays
     * walking after the enemy has left the view.
     */
    private int[] cooldowns = new int[10];
    public static short spriteId;
    public static final byte[] lootIds;
    public static final short[][] statTable;
    public static final byte[][] attackScripts;
    /**
     * Script offsets, stored as strings, that deadState has already fired; it is emptied when the
     * script finishes, so a later death replays the whole script.
     */
    public Vector visitedSteps;

    public Enemy() {
        this.visitedSteps = new Vector();
    }

    @Override
    public void initType() {
        // stats[0] is the value takeHit checks after addHealth and starts equal to stats[1];
        // stats[7] is not copied but built below as a bit set that the state handlers,
        // isSelectable and takeHit read.
        this.stats = new short[26];
        this.stats[1] = this.stats[0] = this.attrs[17];
        this.stats[2] = this.attrs[18];
        this.stats[3] = this.attrs[19];
        this.stats[4] = this.attrs[20];
        this.stats[6] = this.attrs[22];
        // Bits: 0x1 when a projectile type is set (attrs[29], later stats[12]); 0x2 lets
        // isSelectable pass; 0x4 when either spawn id (stats[16], stats[17]) is set; 0x8 spawns on
        // death; 0x10 enables the proximity effect; 0x20 when the walk margin stats[2] is nonzero;
        // 0x40 ends the enemy after that effect.
        if (this.attrs[29] != -1) {
            this.stats[7] |= 0x1;
        }
        if (this.attrs[23] == 0) {
            this.stats[7] |= 0x2;
        }
        if (this.attrs[33] != -1 || this.attrs[34] != -1) {
            this.stats[7] |= 0x4;
        }
        if (this.attrs[24] == 0) {
            this.stats[7] |= 0x8;
        }
        if (this.attrs[38] != 0) {
            this.stats[7] |= 0x10;
        }
        if (this.attrs[18] != 0) {
            this.stats[7] |= 0x20;
        }
        if (this.attrs[39] == 1) {
            this.stats[7] |= 0x40;
        }
        this.stats[8] = this.attrs[25];
        this.stats[9] = this.attrs[26];
        this.stats[10] = this.attrs[27];
        this.stats[11] = this.attrs[28];
        this.stats[12] = this.attrs[29];
        this.stats[13] = this.attrs[30];
        this.stats[14] = this.attrs[31];
        this.stats[15] = this.attrs[32];
        this.stats[16] = this.attrs[33];
        this.stats[17] = this.attrs[34];
        this.stats[18] = this.attrs[35];
        this.stats[19] = this.attrs[36];
        this.stats[20] = this.attrs[37];
        this.stats[21] = this.attrs[38];
        this.stats[22] = this.attrs[39];
        this.stats[23] = this.attrs[40];
        this.stats[24] = this.attrs[21];
        this.stats[25] = this.attrs[41];
        // Starts in idle state 0, the case update sends to idleState.
        this.setState((short) 0);
        this.offsetBounds();
        this.setLayer(2);
    }

    @Override
    public void onStateChanged() {
        super.setFrame(Enemy.blinkPattern[this.attrs[3]][this.attrs[15]]);
    }

    @Override
    public void setState(final short n) {
        // super.setState runs first; entering state 4 then reports the kill to Game and moves the
        // sprite to layer 1.
        super.setState(n);
        if (n == 4) {
            Game.onActorKilled(this);
            this.setLayer(1);
        }
    }

    @Override
    public void offsetBounds() {
        // Subtracts the position (attrs[8], attrs[9]) from both corners of the box and passes the
        // result to toWorldBox; for position (100, 40) a box (110, 50, 130, 70) becomes (10, 10,
        // 30, 30) before that call.
        final short[] box = this.getBox();
        box[0] -= this.attrs[8];
        box[1] -= this.attrs[9];
        box[2] -= this.attrs[8];
        box[3] -= this.attrs[9];
        this.toWorldBox(box);
    }

    @Override
    public boolean update() {
        // hitTimer counts down every frame, including frames that tryLoad spends loading.
        if (this.hitTimer > 0) {
            --this.hitTimer;
        }
        // When tryLoad returns true, no state handler runs and update returns false.
        if (this.tryLoad()) {
            return false;
        }
        // States outside 0..5 run no handler but still return true.
        switch (this.attrs[3]) {
            case 0: {
                this.idleState();
                break;
            }
            case 1: {
                this.walkState();
                break;
            }
            case 2: {
                this.attackState();
                break;
            }
            case 3: {
                this.hurtState();
                break;
            }
            case 4: {
                this.deadState();
                break;
            }
            case 5: {
                this.resetStatus();
                break;
            }
        }
        return true;
    }

    public void idleState() {
        // cooldowns[0] drops on every idle frame, so reload time keeps passing while no target is
        // near; a shot starts only once it is zero or below, a projectile type is set and
        // isCloseToTarget finds a target.
        if ((this.stats[7] & 0x1) == 0x1) {
            --this.cooldowns[0];
            if (this.stats[12] != -1 && this.cooldowns[0] <= 0 && this.isCloseToTarget()) {
                this.setState((short) 2);
            }
        }
        if ((this.stats[7] & 0x4) == 0x4) {
            --this.cooldowns[1];
            if (this.stats[20] > 0 && this.cooldowns[1] <= 0 && this.isPlayerInRange()) {
                // A wave is the smaller of the per-wave size stats[19] and the remaining pool
                // stats[20]: with 3 and 2 it spawns 2 and empties the pool, which stops later
                // waves. The pool shrinks by the full count even when spawnObjects skips blocked
                // points.
                short count = this.stats[19];
                if (this.stats[20] < count) {
                    count = this.stats[20];
                }
                this.frameRect = this.getBodyBox();
                this.spawnObjects(this.frameRect, count, 0);
                this.stats[20] -= count;
                // stats[18] sets the frames until the next wave.
                this.cooldowns[1] = this.stats[18];
            }
        }
        // Proximity uses Manhattan distance from the player, under two tiles: with tileSize 16 the
        // limit is 32, so offsets (20, 10) give 30 and trigger. The effect repeats on every idle
        // frame in range unless bit 0x40 flags the enemy 1024 and moves it to state 5.
        if ((this.stats[7] & 0x10) == 0x10 && Math.abs(this.attrs[8] - Game.player.attrs[8]) + Math.abs(this.attrs[9] - Game.player.attrs[9]) < TileMap.tileSize << 1) {
            // stats[21] selects the effect: 1 heals the player and 2 adds a resource, both by
            // stats[23]; other values give nothing.
            switch (this.stats[21]) {
                case 1: {
                    Game.player.addHealth(this.stats[23]);
                    break;
                }
                case 2: {
                    Game.addResource(this.stats[23]);
                    break;
                }
            }
            if ((this.stats[7] & 0x40) == 0x40) {
                this.addFlag(1024);
                this.setState((short) 5);
            }
        }
        // The first idle frame outside Game.viewRect sets flag 16; each later idle frame counts
        // cooldowns[2] down and switches to walking at zero or below. The array starts at 0, so
        // the first walk comes on the next idle frame; after walkState hits a target it waits 30
        // frames.
        if ((this.stats[7] & 0x20) == 0x20) {
            if (this.hasFlag(16)) {
                --this.cooldowns[2];
                if (this.cooldowns[2] <= 0) {
                    this.setState((short) 1);
                }
            }
            else if (!MathUtil.intersects(this.getBox(), Game.viewRect)) {
                this.addFlag(16);
            }
        }
    }

    /**
     * Spawns count copies of the templates Game.sprites[stats[16]] or Game.sprites[stats[17]],
     * picking one at random per copy; an id of -1 is left out, and nothing spawns when both are
     * -1. Mode 0 scatters copies inside box, mode 1 moves each onto one of its four edges.
     */
    private void spawnObjects(final short[] box, int count, final int mode) {
        final Vector ids = new Vector();
        if (this.stats[16] != -1) {
            ids.addElement(String.valueOf(this.stats[16]));
        }
        if (this.stats[17] != -1) {
            ids.addElement(String.valueOf(this.stats[17]));
        }
        if (ids.size() <= 0) {
            return;
        }
        while (--count >= 0) {
            final int id = Integer.parseInt((String) ids.elementAt(MathUtil.random(ids.size())));
            // Random point in box; mode 1 then pins one coordinate to a randomly chosen edge, so
            // case 1 keeps the random y but sets x to the right edge box[2].
            short x = (short) (box[0] + MathUtil.random(box[2] - box[0]));
            short y = (short) (box[1] + MathUtil.random(box[3] - box[1]));
            if (mode == 1) {
                switch (MathUtil.random(4)) {
                    case 0: {
                        y = box[3];
                        break;
                    }
                    case 1: {
                        x = box[2];
                        break;
                    }
                    case 2: {
                        y = box[1];
                        break;
                    }
                    case 3: {
                        x = box[0];
                        break;
                    }
                }
            }
            // A blocked tile skips this copy with no retry, so fewer than count copies can appear.
            if (!TileMap.isBlocked(x, y)) {
                final Sprite sprite = Game.cloneSprite(Game.sprites[id]);
                if (sprite != null) {
                    sprite.setPosition(x, y);
                    // The four side flags are cleared so the copy keeps none of the template's
                    // side, then it gets 32 when this enemy is friendly or 128 when it is an
                    // enemy; a neutral owner leaves all four clear.
                    sprite.addFlag(16);
                    sprite.addFlag(8);
                    sprite.clearFlag(32);
                    sprite.clearFlag(64);
                    sprite.clearFlag(128);
                    sprite.clearFlag(256);
                    if (this.isFriendly()) {
                        sprite.addFlag(32);
                    }
                    else if (this.isEnemy()) {
                        sprite.addFlag(128);
                    }
                    // Enemy2 copies start in state 1 for scattered spawns and 13 for edge spawns;
                    // every other type starts in state 0.
                    if (sprite instanceof Enemy2) {
                        if (mode == 0) {
                            sprite.setState((short)1);
                        }
                        else if (mode == 1) {
                            sprite.setState((short)13);
                        }
                    }
                    else {
                        sprite.setState((short)0);
                    }
                    Game.addSprite(sprite);
                }
            }
        }
    }

    public void walkState() {
        // Moves one step in the facing direction attrs[15], then damages every overlapping target
        // through findTargets.
        this.tryMove(this.attrs[15]);
        int missed = 1;
        if (this.findTargets()) {
            missed = 0;
        }
        // Leaving the map rectangle inset by stats[2] + 1 sends the enemy home to idle with flag
        // 16 cleared, so idle waits for it to leave the view again; with stats[2] 8 and width 320,
        // x must stay within 9..311. This check wins over a hit on the same frame.
        if (!MathUtil.contains(this.attrs[8], this.attrs[9], this.stats[2] + 1, this.stats[2] + 1, TileMap.width - this.stats[2] - 1, TileMap.height - this.stats[2] - 1)) {
            this.clearFlag(16);
            this.setPosition(this.homeX, this.homeY);
            this.setState((short)0);
        }
        else if (missed == 0) {
            // A hit returns to idle with a 30-frame wait in cooldowns[2] before walking again.
            this.cooldowns[2] = 30;
            this.setState((short)0);
        }
    }

    public void attackState() {
        // Work happens only on the frame where stateTime reaches 1, and the handler returns to
        // idle in that same frame.
        ++this.stateTime;
        if (this.stateTime == 1) {
            final short[] box = this.getBodyBox();
            // shots comes from MathUtil.random(stats[15] + 1); the loop fires that many, and none
            // when it is zero or below.
            int shots = MathUtil.random(this.stats[15] + 1);
            final Sprite nearestTarget = this.findNearestTarget();
            if (nearestTarget != null) {
                final short targetX = nearestTarget.attrs[8];
                final short targetY = nearestTarget.attrs[9];
                // Shots start from the side of the hit box that faces the target.
                while (--shots >= 0) {
                    int x = 0;
                    int y = 0;
                    // Example: a target right of and below the box starts the shot at the
                    // bottom-right corner (box[2], box[3]); a target level with the box on the
                    // right starts at a random y on the right edge. A target within the box's x
                    // span uses the bottom edge when below and the top edge otherwise, including
                    // when it is inside the box.
                    if (targetX > box[2]) {
                        if (targetY > box[3]) {
                            x = box[2];
                            y = box[3];
                        }
                        else if (targetY < box[1]) {
                            x = box[2];
                            y = box[1];
                        }
                        else {
                            x = box[2];
                            y = box[1] + MathUtil.random(box[3] - box[1]);
                        }
                    }
                    else if (targetX < box[0]) {
                        if (targetY > box[3]) {
                            x = box[0];
                            y = box[3];
                        }
                        else if (targetY < box[1]) {
                            x = box[0];
                            y = box[1];
                        }
                        else {
                            x = box[0];
                            y = box[1] + MathUtil.random(box[3] - box[1]);
                        }
                    }
                    else if (targetY > box[3]) {
                        x = box[0] + MathUtil.random(box[2] - box[0]);
                        y = box[3];
                    }
                    else {
                        x = box[0] + MathUtil.random(box[2] - box[0]);
                        y = box[1];
                    }
                    // The team code depends on isEnemy first, then isFriendly, with a third value
                    // for neither; stats[13] is the same value findTargets passes as damage.
                    Projectile.fire(x, y, this.stats[12], targetX, targetY, this.isEnemy() ? 21 : (this.isFriendly() ? 25 : 29), this.stats[13]);
                }
            }
            // The reload starts even when no target was found, so a vanished target still costs
            // stats[14] frames.
            this.cooldowns[0] = this.stats[14];
            this.setState((short)0);
        }
    }

    public void resetStatus() {
        // Flags 16 and 8 are cleared only when stats[4] is zero and isIdle holds; otherwise the
        // sprite stays in state 5 with its flags.
        if (this.stats[4] == 0 && this.isIdle()) {
            this.clearFlag(16);
            this.clearFlag(8);
        }
    }

    public void deadState() {
        ++this.stateTime;
        // On the first dead frame with bit 0x8 set, it damages overlapping targets once and spawns
        // up to four copies on the box edges; the pool stats[20] is read but not reduced here.
        if (this.stateTime == 1 && (this.stats[7] & 0x8) == 0x8) {
            this.findTargets();
            short count = this.stats[20];
            if (count > 4) {
                count = 4;
            }
            this.spawnObjects(this.getBox(), count, 1);
        }
        // Without a script index, death ends at once in state 5.
        if (this.stats[3] == -1) {
            this.setState((short)5);
            return;
        }
        // Each script entry is three bytes: effect id, start frame, and the last effect argument.
        final byte[] script = Enemy.attackScripts[this.stats[3]];
        // Each step fires once, when stateTime reaches its start frame, at a random point in the
        // box; its offset i goes into visitedSteps so later frames skip it. Example: a six-byte
        // script with start frames 0 and 5 fires at stateTime 1 and 5, then visitedSteps holds two
        // entries, equal to 6 / 3, and death ends.
        for (int i = 0; i < script.length; i += 3) {
            if (this.stateTime >= script[i + 1] && !this.visitedSteps.contains(String.valueOf(i))) {
                final short[] box = this.getBox();
                final int x = box[0] + MathUtil.random(box[2] - box[0]);
                final int y = box[1] + MathUtil.random(box[3] - box[1]);
                this.addEffect(Enemy.spriteId, script[i], x, y, 0, 0, true, script[i + 2], 100);
                this.visitedSteps.addElement(String.valueOf(i));
            }
        }
        if (this.visitedSteps.size() >= script.length / 3) {
            this.visitedSteps.removeAllElements();
            this.setState((short)5);
        }
    }

    @Override
    public boolean isSelectable() {
        // Selectable only when the base check passes and bit 0x2 is set, which initType sets for
        // attrs[23] == 0.
        return super.isSelectable() && (this.stats[7] & 0x2) == 0x2;
    }

    @Override
    public boolean takeHit(final int fromX, final int fromY, final int hitType, final int damage) {
        // A non-selectable enemy takes no damage and reports false; any other hit returns true,
        // even when it does not kill.
        if (!this.isSelectable()) {
            return false;
        }
        if (this.hasFlag(64) || this.hasFlag(256)) {
            // Flags 64 or 256 set a 30-frame hitTimer, which update counts down.
            this.hitTimer = 30;
        }
        this.addHealth(-damage);
        // On death, bit 0x20 zeroes the walk margin stats[2], and setState(4) reports the kill
        // before offsetBounds adjusts the box.
        if (this.stats[0] <= 0) {
            if ((this.stats[7] & 0x20) == 0x20) {
                this.stats[2] = 0;
            }
            // statTable and attackScripts both have six rows, so stats[3] must be -1 or 0..5; row
            // stats[3] gives the two values passed to Game.dropLoot.
            if (this.stats[3] >= 0) {
                Game.dropLoot(Enemy.statTable[this.stats[3]][0], Enemy.statTable[this.stats[3]][1]);
            }
            this.setState((short)4);
            this.offsetBounds();
        }
        return true;
    }

    @Override
    public void paint(final Graphics graphics, final int x, final int y) {
        super.paint(graphics, x, y);
        this.paintEffects(graphics, x, y, 100);
        if (this.isSelectable()) {
            // For stats[24] of 0-2, enemies or flag 256 get icon 89, friendly sprites or flag 64
            // get icon 88, and a neutral sprite without 64 gets none; the marker draws for every
            // selectable sprite.
            if (this.stats[24] == 0 || this.stats[24] == 1 || this.stats[24] == 2) {
                if (!this.isEnemy() && !this.hasFlag(256)) {
                    if (this.isFriendly() || this.hasFlag(64)) {
                        Game.drawIcon(graphics, 88, x, y);
                    }
                }
                else {
                    Game.drawIcon(graphics, 89, x, y);
                }
            }
            this.paintMarker(graphics, x, y);
        }
        // The health bar draws whether or not the sprite is selectable; floaters are hidden when
        // stats[24] is 3-5.
        this.paintHealthBar(graphics, x, y);
        if (this.stats[24] != 3 && this.stats[24] != 4 && this.stats[24] != 5) {
            this.paintFloaters(graphics);
        }
    }

    /**
     * Picks victims by side: an enemy hits allies and friendly sprites, a friendly one hits enemy
     * sprites, and a neutral one hits every active sprite except itself and classes with flag 1,
     * plus allies. Returns true when at least one target took a hit.
     */
    private boolean findTargets() {
        boolean hit = false;
        final short[] box = this.getBodyBox();
        if (this.isEnemy()) {
            for (int i = 0; i < Game.allies.length; ++i) {
                hit |= this.tryTarget(Game.allies[i], box);
            }
            int j = Game.friendlyCount;
            while (--j >= 0) {
                hit |= this.tryTarget(Game.sprites[Game.friendlyIds[j]], box);
            }
        }
        else if (this.isFriendly()) {
            int k = Game.enemyCount;
            while (--k >= 0) {
                hit |= this.tryTarget(Game.sprites[Game.enemyIds[k]], box);
            }
        }
        else {
            int l = Game.activeCount;
            while (--l >= 0) {
                final Sprite sprite = Game.sprites[Game.activeIds[l]];
                if (sprite != null && sprite != this && !Sprite.classHasFlag(sprite, 1)) {
                    hit |= this.tryTarget(sprite, box);
                }
            }
            int n = Game.allies.length;
            while (--n >= 0) {
                if (Game.allies[n] != null) {
                    hit |= this.tryTarget(Game.allies[n], box);
                }
            }
        }
        return hit;
    }

    /**
     * Hits only a non-null, selectable target whose box overlaps box, dealing stats[13] with hit
     * type 1 from this enemy's position.
     */
    private boolean tryTarget(final Sprite target, final short[] box) {
        if (target == null || !target.isSelectable()) {
            return false;
        }
        if (!MathUtil.intersects(box, target.getBox())) {
            return false;
        }
        target.takeHit(this.attrs[8], this.attrs[9], 1, this.stats[13]);
        return true;
    }

    public boolean isPlayerInRange() {
        // True when the player's position lies inside getFrameRect; a null player counts as out of
        // range.
        final short[] box = this.getFrameRect();
        final Sprite player = Game.player;
        return player != null && MathUtil.contains(player.attrs[8], player.attrs[9], box[0], box[1], box[2], box[3]);
    }

    public boolean isCloseToTarget() {
        final Sprite nearestTarget = this.findNearestTarget();
        final short[] box = this.getBodyBox();
        // Tests the nearest target's position against a sector from the body box centre, aimed by
        // angleOfDirection(attrs[15], 8) and shaped by stats[10] and stats[11]; for box x 10..30
        // the centre x is (10 + 30) >> 1 = 20.
        return nearestTarget != null && MathUtil.inSector(Sprite.angleOfDirection(this.attrs[15], 8), box[0] + box[2] >> 1, box[1] + box[3] >> 1, this.stats[10], this.stats[11], nearestTarget.attrs[8], nearestTarget.attrs[9]);
    }

    static {
        // spriteId is read from Game.imageIds when the class loads and is passed to addEffect for
        // every death effect.
        Enemy.spriteId = Game.imageIds[71];
        lootIds = new byte[] { 13, 11, 12 };
        // Rows are indexed by stats[3]; each holds the two values takeHit passes to Game.dropLoot.
        statTable = new short[][] { { 1, 200 }, { 2, 200 }, { 2, 200 }, { 3, 300 }, { 5, 500 }, { 8, 800 } };
        attackScripts = new byte[][] { { 57, 0, 1 }, { 58, 0, 1, 13, 0, 30 }, { 8, 0, 1, 8, 2, 1, 58, 0, 1, 58, 5, 1, 11, 2, 60, 60, 0, 1 }, { 8, 0, 1, 8, 2, 1, 8, 4, 1, 8, 6, 1, 58, 0, 1, 58, 5, 1, 58, 10, 1, 11, 2, 80, 11, 2, 100, 60, 0, 1 }, { 8, 0, 1, 8, 2, 1, 8, 4, 1, 8, 6, 1, 8, 10, 1, 8, 3, 1, 8, 12, 1, 59, 5, 1, 11, 2, 100, 11, 2, 80, 13, 2, 120, 60, 0, 1 }, { 8, 0, 1, 8, 2, 1, 8, 5, 1, 59, 0, 1, 59, 3, 1, 59, 6, 1, 11, 2, 50, 11, 1, 80, 13, 1, 100, 12, 2, 50, 13, 5, 120, 60, 0, 1 } };
    }
}
