/*
 * Runs an enemy-like sprite as a per-tick state machine keyed on attrs[3]: update() counts down
 * the attack cooldowns, then calls one handler, and each handler picks the next state through
 * setState. initType copies configured attrs into the stats array, which the handlers read for
 * speed, reach and view sectors, charge limits, projectile parameters and attack chances.
 * onStateChanged picks the drawn frame from one of two tables, chosen by stats[7] and indexed by
 * state, facing attrs[15] and a sub-mode. Damage enters through takeHit, which stores a pending
 * health change. It is applied at once on the state-13 path, or later by hurtState, which returns
 * to state 10 or reports the kill.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy2 extends Sprite {
    /**
     * Rows are indexed by state, and entries by facing plus 8 times the sub-mode, so the 16-entry
     * rows serve states 2 and 3, which have a second sub-mode. For example, state 2, facing 3 and
     * attackType 1 read entry 3 + 8 = 11, which is 23. The row for state 4 is empty, so a lookup
     * there throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] frameIndexTable = {
        {1, 1, 3, 3, 0, 0, 2, 2},
        {5, 5, 7, 7, 4, 4, 6, 6},
        {17, 17, 19, 19, 16, 16, 18, 18, 21, 21, 23, 23, 20, 20, 22, 22},
        {9, 9, 11, 11, 8, 8, 10, 10, 29, 29, 31, 31, 28, 28, 30, 30},
        new byte[0],
        {25, 25, 27, 27, 24, 24, 26, 26},
        {5, 5, 7, 7, 4, 4, 6, 6},
        {56, 56, 56, 56, 56, 56, 56, 56},
        {57, 57, 57, 57, 57, 57, 57, 57},
        {58, 58, 58, 58, 58, 58, 58, 58},
        {9, 9, 11, 11, 8, 8, 10, 10},
        {13, 13, 15, 15, 12, 12, 14, 14},
        {5, 5, 7, 7, 4, 4, 6, 6},
        {5, 5, 7, 7, 4, 4, 6, 6},
        {5, 5, 7, 7, 4, 4, 6, 6},
    };
    /**
     * Used instead of frameIndexTable when stats[7] is 1, with the same row layout and indexing.
     */
    private static final byte[][] altFrameIndexTable = {
        {33, 33, 35, 35, 32, 32, 34, 34},
        {37, 37, 39, 39, 36, 36, 38, 38},
        {49, 49, 51, 51, 48, 48, 50, 50, 53, 53, 55, 55, 52, 52, 54, 54},
        {41, 41, 43, 43, 40, 40, 42, 42, 29, 29, 31, 31, 28, 28, 30, 30},
        new byte[0],
        {25, 25, 27, 27, 24, 24, 26, 26},
        {37, 37, 39, 39, 36, 36, 38, 38},
        {56, 56, 56, 56, 56, 56, 56, 56},
        {57, 57, 57, 57, 57, 57, 57, 57},
        {58, 58, 58, 58, 58, 58, 58, 58},
        {41, 41, 43, 43, 40, 40, 42, 42},
        {45, 45, 47, 47, 44, 44, 46, 46},
        {37, 37, 39, 39, 36, 36, 38, 38},
        {37, 37, 39, 39, 36, 36, 38, 38},
        {37, 37, 39, 39, 36, 36, 38, 38},
    };
    public int cycles = 0;
    /**
     * Set to stats[17] when attack type 0 fires and decremented every tick; setState allows type 0
     * only once it is below zero.
     */
    private int firstAttackTimer;
    /**
     * Same as firstAttackTimer, but set from stats[21] and gating attack type 1.
     */
    private int secondAttackTimer;
    /**
     * Holds the normal speed stats[2] while state 11 runs at stats[8]; setState restores it on
     * leaving state 11.
     */
    public short savedSpeed;
    /**
     * Created lazily in paint for non-enemy sprites, then reused on every later paint.
     */
    public short[] transform;
    /**
     * chargeTimer adds stats[9] per successful move in states 7 and 8. attackType (0 or 1) and
     * hurtMode (0 or 1) are the frame sub-modes for states 2 and 3. healthChange is the damage
     * takeHit stores for later application. pauseTimer delays idleState and updateFace.
     */
    private int chargeTimer, attackType, hurtMode, healthChange, pauseTimer;
    /**
     * Set by idleState before switching to state 14; updateChase follows it and does not clear it.
     */
    public Sprite target;
    /**
     * Direction from the hit origin turned to its opposite; knockBack moves along it.
     */
    public short hitDirection;
    public byte[] extraData = null;
    
    /**
     * stats[0] and stats[1] start equal, and hurtState tests stats[0] after addHealth to decide
     * whether the sprite died.
     */
    public void initType() {
        // copy the configured parameters into the stat table
        stats = new short[24];
        stats[1] = stats[0] = attrs[17];
        stats[2] = attrs[18];
        stats[4] = attrs[23];
        stats[6] = attrs[24];
        stats[7] = attrs[25];
        stats[8] = attrs[19];
        stats[9] = attrs[20];
        stats[10] = attrs[21];
        stats[11] = attrs[26];
        stats[12] = attrs[27];
        stats[13] = attrs[28];
        stats[14] = attrs[29];
        // Parameters for attack type 0 (stats[15..18]) come from attrs[30..33] when stats[7] is 0,
        // else from attrs[38..41], so the alternate frame set also selects alternate first-attack
        // values.
        stats[15] = stats[7] == 0 ? attrs[30] : attrs[38];
        stats[16] = stats[7] == 0 ? attrs[31] : attrs[39];
        stats[17] = stats[7] == 0 ? attrs[32] : attrs[40];
        stats[18] = stats[7] == 0 ? attrs[33] : attrs[41];
        stats[19] = attrs[34];
        stats[20] = attrs[35];
        stats[21] = attrs[36];
        stats[22] = attrs[37];
        stats[23] = attrs[42];
        // The starting state is 0 when attrs[22] is 0, otherwise 7, which is the charge sequence
        // run by updateIdle.
        setState( attrs[ 22 ] == 0 ? (short) 0 : (short) 7 );
        offsetBounds();
    }

    public void onStateChanged() {
        // The sub-mode is used only in states 2 and 3; every other state reads the first 8 entries
        // of its row.
        int n = 0;
        switch (attrs[ 3 ]) {
        case 2:
            n = attackType;
            break;
        case 3:
            n = hurtMode;
            break;
        }
        byte b = 0;
        // If stats[7] is neither 0 nor 1, b stays 0 and frame 0 is set.
        switch (stats[ 7 ]) {
        case 0:
            b = frameIndexTable[ attrs[ 3 ]][ attrs[ 15 ] + (n << 3) ];
            break;
        case 1:
            b = altFrameIndexTable[ attrs[ 3 ]][ attrs[ 15 ] + (n << 3) ];
            break;
        }
        super.setFrame( b );
    }

    public void setState( short newState ) {
        // A request for state 2 is filtered. Type 1 is tried first: it needs stats[19] != -1, an
        // expired secondAttackTimer and a stats[22]-in-1000 chance. Type 0 then needs the matching
        // stats[15], firstAttackTimer and stats[18]. If neither passes, the call returns with the
        // state unchanged, and updateFace or updateGuard try again next tick.
        if (newState == 2) {
            if (stats[ 19 ] != -1 && secondAttackTimer < 0 && MathUtil.chance( stats[ 22 ], 1000 )) {
                attackType = 1;
            } else if (stats[ 15 ] != -1 && firstAttackTimer < 0 && MathUtil.chance( stats[ 18 ], 1000 )) {
                attackType = 0;
            } else {
                return;
            }
        }
        super.setState( newState );
        // Relies on super.setState having already updated prevState and attrs[3]. For example,
        // with stats[2] at 4 and stats[8] at 2, the sprite moves at 2 in state 11 and at 4 again
        // after leaving it.
        if (prevState != 11 && attrs[ 3 ] == 11) {
            savedSpeed = stats[ 2 ];
            stats[ 2 ] = stats[ 8 ];
        } else if (prevState == 11 && attrs[ 3 ] != 11) {
            stats[ 2 ] = savedSpeed;
        }
    }

    public boolean update() {
        if (hitTimer > 0) {
            --hitTimer;
        }
        // Cooldowns decrement before tryLoad can end the tick, so they keep running on ticks where
        // the handlers are skipped.
        --firstAttackTimer;
        --secondAttackTimer;
        if (tryLoad()) {
            return false;
        }
        // State 4 and any other unlisted state have no handler and do nothing each tick.
        switch (attrs[ 3 ]) {
        case 0:
            idleState();
            break;
        case 1:
            walkState();
            break;
        case 2:
            attackState();
            break;
        case 3:
            hurtState();
            break;
        case 5:
            resetStatus();
            break;
        case 6:
            returnState();
            break;
        case 7:
            updateIdle();
            break;
        case 8:
            updateWindup();
            break;
        case 9:
            updateRecover();
            break;
        case 10:
            updateFace();
            break;
        case 11:
            updateGuard();
            break;
        case 12:
            updateStrike();
            break;
        case 13:
            updateWait();
            break;
        case 14:
            updateChase();
            break;
        }
        return true;
    }
    public void paint(final Graphics graphics, final int x, final int y) {
        try {
            final short animId = attrs[ 6 ];
            // These early returns leave paint entirely, so the health bar and the marker are
            // skipped too; only an exception still reaches the marker code.
            if (animId < 0) {
                return;
            }
            final Animation animation = Game.animations[ animId ];
            if (animation == null) {
                System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + attrs[ 1 ] + "\n\tclassID=" + attrs[ 0 ]);
                return;
            }
            if (attrs[ 7 ] < 0) {
                return;
            }
            if (isEnemy()){
                animation.paint(graphics, attrs[ 7 ], frameInfo[0], x, y, false, null);
            } else {
                // A non-enemy gets a transform from its animation with element 0 set to 256; it is
                // built once and kept in the field.
                if (transform==null && attrs[6]!=-1 ){
                    transform = Game.animations[attrs[6]].createTransform();
                    transform[0]=256;
                }

                if (transform==null) return;
                animation.paint(graphics,
                                attrs[7],
                                frameInfo[0],
                                x,
                                y, false, transform);
            }
            paintHealthBar(graphics, x, y);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isSelectable()) {
            this.paintMarker( graphics, x, y );
        }
    }

    public void setAttackRange( short r ) {
        stats[ 10 ] = r;
    }

    /**
     * Passes 0 to tryMove rather than the facing attrs[15] used elsewhere, and counts a charge
     * step only when the move succeeds.
     */
    private boolean advanceCharge() {
        boolean moved = tryMove( 0 );
        if (moved) {
            chargeTimer += stats[ 9 ];
        }
        return moved;
    }

    /**
     * State 7: a blocked move ends the charge in state 9, and a finished animation moves on to the
     * windup, state 8.
     */
    public void updateIdle() {
        if (!advanceCharge()) {
            setState( (short) 9 );
        } else if (isIdle()) {
            setState( (short) 8 );
        }
    }

    public void updateWindup() {
        // Ends the windup once a move fails or the charge passes stats[10]. For example, with
        // stats[9] at 5 and stats[10] at 20, the fifth move brings chargeTimer to 25 and switches
        // to state 9.
        if (!advanceCharge() || chargeTimer > stats[ 10 ]) {
            setState( (short) 9 );
        }
    }

    public void updateRecover() {
        if (isIdle()) {
            // Resetting the charge here lets the next charge sequence compare against stats[10]
            // from zero.
            chargeTimer = 0;
            setState( (short) 0 );
        }
    }

    public void idleState() {
        // pauseTimer is set to 10 by walkState and holds the sprite still for that many ticks.
        if (pauseTimer > 0) {
            --pauseTimer;
            return;
        }
        // attack a target within reach
        if (isTargetInReach()) {
            setState((short) 12);
        } else if (hasTargetInView()) {
            target = findTarget();
            if (target!=null)
                if (Math.abs(attrs[ 8 ] - target.attrs[8]) + Math.abs(attrs[ 9 ] - target.attrs[9]) > 40) {
                setState((short) 14);
            }
        } else if (MathUtil.chance( 100, 1000 )) {
            setFacing( MathUtil.random( 8 ) );
            setState( (short) 1 );
        }
    }

    public boolean hasTargetInView() {
        short[] box = getBodyBox();
        Sprite found = this.findTarget();
        if (found != null) {
            // Both centre coordinates are midpoints, because + binds tighter than >>. The sector
            // uses angle 0 and stats[11] and stats[12], the same ones as isTargetInReach.
            if (MathUtil.inSector( 0, box[0] + box[2] >> 1, box[1] + box[3] >> 1, stats[11], stats[12], found.attrs[8], found.attrs[ 9 ] ) ) {
                return true;
            }
        }
        return false;
    }

    public Sprite findTarget() {
        if (hasFlag(32) || hasFlag(64)) {
            return Game.player;
        }
        return null;
    }

    /**
     * Walking ends in idle with a 10-tick pause when a move is blocked or the animation finishes.
     */
    public void walkState() {
        if (isTargetInReach()) {
            setState((short) 12);
        } else if (!tryMove( attrs[15] ) || isIdle()) {
            pauseTimer=10;
            setState( (short) 0 );
        }
    }

    public void returnState() {
        // Without flag 2048, state 6 does nothing each tick and the sprite stays in it.
        if (hasFlag(2048)) {
            super.returnState();
            return;
        }
    }

    private void updateStrike() {
        ++stateTime;
        // The sprite re-aims at the nearest target on the first tick of the state and whenever its
        // animation finishes.
        if (stateTime == 1 || isIdle()) {
            Sprite nearest = findNearestTarget();
            if (nearest != null) {
                setFacing( directionTo( nearest ) );
            }

        }
        if (!tryMove( attrs[15] )) {
            // A blocked move turns to the next direction index, with (7 + 1) % 8 wrapping to 0.
            setFacing( (attrs[15] + 1) % 8 );
        }
        // Inside reach but outside the attack sector, the sprite stays in state 12 and keeps
        // closing in.
        if (isTargetInReach()) {
            if (isInRange()) {
                setState( (short) 10 );
            }
        } else {
            setState( (short) 0 );
        }
    }

    private void updateChase() {
        ++stateTime;

        // attack a target within reach
        if (isTargetInReach()) {
            setState((short) 12);
            return;
        }

        // keep chasing only while the target is farther than 40 units
        if (target!=null && Math.abs(attrs[ 8 ] - target.attrs[8]) + Math.abs(attrs[ 9 ] - target.attrs[9]) > 40) {
            if (stateTime == 1 || isIdle()) {
                if (target!=null) setFacing( directionTo( target ) );
            }
            if (!tryMove( attrs[15] )) {
                setFacing( (attrs[15] + 1) % 8 );
            }
        } else {
            setState( (short) 0 );
        }
    }
    public void attackState() {
        ++stateTime;
        Sprite nearest = findNearestTarget();
        // without a target go back to facing
        if (nearest == null) {
            setState( (short) 10 );
            return;
        }
        // The projectile fires only on the tick where stateTime becomes 1, and the matching
        // cooldown restarts at the same moment.
        if (stateTime == 1) {
            if (attackType == 0) {
                firstAttackTimer = stats[ 17 ];
                frameRect = getBodyBox();
                Projectile.fire(
                    frameRect[0],
                    frameRect[1],
                    stats[ 15 ],
                    nearest.attrs[8],
                    nearest.attrs[ 9 ],
                    isEnemy()?21:(isFriendly()?25:29),
                    stats[ 16 ]);
            } else if (attackType == 1) {
                secondAttackTimer = stats[ 21 ];
                frameRect = getBodyBox();
                Projectile.fire(
                    frameRect[0],
                    frameRect[1],
                    stats[ 19 ],
                    nearest.attrs[8],
                    nearest.attrs[ 9 ],
                    isEnemy()?21:(isFriendly()?25:29),
                    stats[ 20 ]);
            }
        }
        if (isIdle()) {
            setState( (short) 10 );
        }
    }

    /**
     * Turns toward the nearest target on every tick. A pause of 25 lasts 26 ticks, because the
     * test is >= 0 and the timer ends at -1.
     */
    public void updateFace() {
        Sprite nearest = findNearestTarget();
        if (nearest != null && attrs[15] != directionTo( nearest )) {
            setFacing( directionTo( nearest ) );
        }

        if (pauseTimer >= 0) {
            --pauseTimer;
        } else {
            if (isInRange()) {
                setState( (short) 2 );
            } else {
                // If the state-2 request is refused by setState, the sprite stays in state 10 and
                // repeats this check next tick.
                setState( (short) 11 );
            }
        }
    }

    private void updateGuard() {
        // Runs at the reduced speed set on entry to state 11. A blocked move or a finished
        // animation returns to state 10.
        if (tryMove( attrs[15] ) && !isIdle()) {
            if (!isTargetInReach()) {
                setState( (short) 0 );
            } else {
                Sprite nearest = findNearestTarget();
                if (nearest != null && isInRange()) {
                    setFacing( directionTo( nearest ) );
                    setState( (short) 2 );
                } else if (nearest != null && attrs[15] != directionTo( nearest )) {
                    setFacing( directionTo( nearest ) );
                }
            }
        } else {
            setState( (short) 10 );
        }
    }

    public boolean takeHit( int fromX, int fromY, int hitType, int damage ) {
        // Hits are refused in states 7, 8 and 9, and when the sprite is not selectable; the false
        // return tells the caller that no hit landed.
        if (!isSelectable() || attrs[ 3 ] == 7 || attrs[ 3 ] == 8 || attrs[ 3 ] == 9) {
            return false;
        }
        if ((hasFlag( 64 ) || hasFlag( 256 ))) {
            hitTimer = 30;
        }
            if (attrs[ 3 ] == 10 || attrs[ 3 ] == 11) {
                // Hits taken in states 10 and 11 are halved, with a minimum of 1: 5 becomes 2, and
                // 1 becomes 0, which is raised to 1.
                damage >>= 1;
                if (damage < 1) {
                    damage = 1;
                }
            }
            healthChange = -damage;

            // Outside reach, a 300-in-1000 chance applies the damage at once and switches to state
            // 13, which does not run hurtState's death check.
            if (!isTargetInReach() && MathUtil.chance( 300, 1000 )) {
                addHealth( healthChange );
                setState( (short) 13 );
            } else {
                // Other hitType values keep the previous hurtMode.
                switch (hitType) {
                case 1:
                    hurtMode = 1;
                    hitDirection = Sprite.oppositeDirection( directionTo( fromX, fromY ) );
                    break;
                case 0:
                case 2:
                    hurtMode = 0;
                    break;
                }
                setState( (short) 3 );
            }
        return true;
    }
    public void hurtState() {
        ++stateTime;
        boolean done = false;
        // Mode 0 finishes on its first tick. Mode 1 knocks the sprite back each tick until its
        // animation finishes.
        switch (hurtMode) {
        case 0:
            done = true;
            break;
        case 1:
            knockBack();
            done = isIdle();
            break;
        }
        if (done) {
          // wounded or destroyed
            addHealth( healthChange );

            if (stats[ 0 ] > 0) {
                hurtMode = 0;
                pauseTimer = 25;

                setState( (short) 10 );
            } else {
                this.addFlag( 1024 );
                Game.onActorKilled(this);
                setState( (short) 5 );
            }
        }
    }
    public void resetStatus() {
        // State 5 clears flags 16 and 8 once the animation finishes, and only when stats[4] is 0.
        if (stats[ 4 ] == 0 && isIdle()) {
            this.clearFlag( 16 );
            this.clearFlag( 8 );
        }
    }

    public void updateWait() {
        ++stateTime;
        boolean moved = tryMove( attrs[15] );
        // Wanders for 30 ticks, picking a random facing whenever a move is blocked or the
        // animation finishes, then returns to state 0.
        if (stateTime > 30) {
            setState( (short) 0 );
        } else if (!moved || isIdle()) {
            setFacing( MathUtil.random( 8 ) );
        }
    }

    public final void knockBack() {
        // Swaps the current frame duration in as the speed for a single tryMove, then restores
        // stats[2]. A zero duration means no move.
        short step = (short) getFrameDuration();
        if (step != 0) {
            short speed = stats[ 2 ];
            stats[ 2 ] = step;
            tryMove( hitDirection );
            stats[ 2 ] = speed;
        }
    }

    public boolean isInRange() {
        short[] box = getBodyBox();
        Sprite nearest = findNearestTarget();
        if (nearest != null) {
            // This sector is turned to the facing angle and uses stats[13] and stats[14], unlike
            // the fixed-angle reach test.
            if (MathUtil.inSector( Sprite.angleOfDirection( attrs[15], 8 ), box[0] + box[2] >> 1, box[1] + box[3] >> 1, stats[ 13 ], stats[ 14 ], nearest.attrs[8], nearest.attrs[ 9 ] ) ) {
                return true;
            }
        }
        return false;
    }

    public boolean isTargetInReach() {
        short[] box = getBodyBox();
        Sprite nearest = findNearestTarget();
        if (nearest != null) {
            if (MathUtil.inSector( 0, box[0] + box[2] >> 1, box[1] + box[3] >> 1, stats[ 11 ], stats[ 12 ], nearest.attrs[8], nearest.attrs[ 9 ] ) ) {
                return true;
            }
        }
        return false;
    }
    
}
