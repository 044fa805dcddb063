/*
 * Runs a turret sprite as a per-tick state machine keyed on attrs[3]. In state 0 it steps its
 * facing toward the nearest target, and once it is aligned and off cooldown it may switch to 2 to
 * fire a single projectile. Strong hits push it along hitDirection for stats[2] moves in state 3.
 * Zero health leads to state 4, which spawns scripted effects before state 5. stats[2] doubles as
 * the remaining knockback step count, which the hurt, dead and reset handlers all consume.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Turret extends Sprite {
    /**
     * Rows are indexed by state and entries by facing. Only the state-2 row varies with facing;
     * for example, facing 5 gives frame 7. Rows 1 and 6 are empty, so a lookup in those states
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] frameIndexTable = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {},
        {2, 3, 4, 5, 6, 7, 8, 9},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {},
    };
    /**
     * Set to stats[14] after each shot; idleState counts it down only after aiming, so the turret
     * keeps turning during the cooldown.
     */
    private int cooldown;
    /**
     * Captured when firing starts; attackState reads its position on the first tick and clears it
     * afterwards.
     */
    public Sprite target;
    /**
     * Holds string indices of script entries already spawned by deadState, so each entry fires
     * once; it is emptied when all have fired.
     */
    public Vector spawnedEffects = new Vector();
    /**
     * Set by takeHit to the quantized direction from the hit origin toward the turret.
     */
    public int hitDirection = 0;

    /**
     * stats[2] is not set here, so it starts at Java's default 0, and the turret begins with no
     * pending knockback.
     */
    public void initType() {
        // copy the configured parameters into the stat table
        stats = new short[18];
        stats[1] = stats[0] = attrs[17];
        stats[3] = attrs[18];
        stats[4] = attrs[19];
        stats[6] = attrs[20];
        stats[8] = attrs[21];
        stats[9] = attrs[22];
        stats[12] = attrs[23];
        stats[13] = attrs[24];
        stats[14] = attrs[25];
        stats[15] = attrs[26];
        stats[16] = attrs[27];
        stats[17] = attrs[28];
        setState( (short) 0 );
        offsetBounds();
    }

    public void onStateChanged() {
        super.setFrame( frameIndexTable[ attrs[ 3 ]][ attrs[ 15 ] ] );
    }

    public void setState( short newState ) {
        super.setState( newState );
        // The kill is reported on entry to state 4, before deadState plays its effects.
        if (newState == 4) {
            Game.onActorKilled(this);
        }
    }

    public boolean update() {
        // what every kind of sprite does
        if (hitTimer > 0) --hitTimer;
        if (tryLoad())
            return false;

        // behaviour by state
        switch (attrs[ 3 ]) {
        case 0:
            idleState();
            break;
        case 2:
            attackState();
            break;
        case 3:
            hurtState();
            break;
        case 4:
            deadState();
            break;
        case 5:
            resetStatus();
            break;
        }

        return true;
    }
    public void idleState() {
        boolean aligned = false;
        if (hasTargetInRange()) {            // attack a target within reach
            Sprite nearest = findNearestTarget();
            if (nearest != null) {
                attrs[16] = directionTo( nearest );
                // aligned is true only on a tick where the facing already equals the wanted
                // direction in attrs[16].
                aligned = turnToward();
            }
        }

        if (cooldown > 0) {
            --cooldown;
            return;
        }
        // attack by chance
        if (aligned && MathUtil.chance( stats[16], 1000 )) {
            target = findNearestTarget();
            // A stats[12] of -1 turns firing off even after the chance succeeds.
            if (stats[12] != -1) {
                if (target!=null) setState( (short) 2 );
            }
        }
    }

    public void attackState() {
        ++stateTime;
        if (stateTime == 1) {
            frameRect = getBodyBox();
            
            Projectile.fire(
                frameRect[0],
                frameRect[1],
                stats[12],
                target.attrs[8],
                target.attrs[ 9 ],
                isEnemy() ? 21 : (isFriendly() ? 25 : 29),
                stats[13]
            );
            // Plays an effect from the turret's own animation attrs[6] at the muzzle point used
            // for the projectile.
            addEffect( attrs[ 6 ], (short) 1, frameRect[0], frameRect[1], 0, 0, true, (byte) 1, 100 );
        }

        if (isIdle()) {
            target=null;
            cooldown = stats[ 14 ];
            setState( (short) 0 );
        }
        
    }


    public void deadState() {
        // Knockback drift continues while stats[2] counts down, even during the death effects.
        if (stats[2] > 0){
            --stats[2];
              tryMove(hitDirection);
        }
        ++stateTime;
        if (stats[ 3 ] != -1) {
            // Script entries are triples: an effect id, the stateTime at which it starts, and a
            // byte passed to addEffect. Each spawns at a random point inside getBox. For example,
            // a 6-byte script holds 2 entries and finishes once both have spawned.
            byte[] script = Enemy.attackScripts[ stats[ 3 ] ];
            for (int i = 0; i < script.length; i += 3) {
                if (stateTime >= script[ i + 1 ] && !spawnedEffects.contains( String.valueOf( i ) )) {
                    short[] box = getBox();
                    int x = box[0] + MathUtil.random( box[2] - box[0] );
                    int y = box[1] + MathUtil.random( box[3] - box[1] );
                    addEffect( Enemy.spriteId, script[ i ], x, y, 0, 0, true, script[ i + 2 ], 100 );
                    spawnedEffects.addElement( String.valueOf( i ) );
                }
            }
            if (spawnedEffects.size() >= script.length / 3) {
                spawnedEffects.removeAllElements();
                setState( (short) 5 );
            }
        } else {
            setState( (short) 5 );
        }
    }

    public void resetStatus() {
        if (stats[2] > 0){
            --stats[2];
              tryMove(hitDirection);
        } else if (stats[ 4 ] == 0 && isIdle()) {
            clearFlag( 16 );
            clearFlag( 8 );
        }
    }

    public void hurtState(){

              // takeHit already moved once, so a knockback of 3 gives 4 more moves here (stats[2]
              // going 2, 1, 0, -1) before the return to state 0.
              tryMove(hitDirection);
        --stats[2];
        if (stats[2]<0){
            setState((short) 0);
        }
    }
    /**
     * Counts the ticks since the last rotation step.
     */
    public int headingTick = 0;
    // rotates one step every stats[15] ticks toward the direction in attrs[16]
    public boolean turnToward() {
        if (attrs[ 15 ] != attrs[ 16 ]) {
            // Facing indices run 0 to 7 and wrap. The turret steps upward when the target index is
            // 1 to 4 above, or more than 4 below the facing. For example, from facing 6 toward 1
            // the difference is 5, so it goes 7, 0, 1.
            if ((attrs[ 16 ] > attrs[ 15 ] && attrs[ 16 ] - attrs[ 15 ] <= 4) ||
                (attrs[ 16 ] < attrs[ 15 ] && attrs[ 15 ] - attrs[ 16 ] > 4))
            {
                // A step happens only once headingTick reaches stats[15]. Because the counter is
                // reset to 0 and then incremented below, later steps come every stats[15] ticks.
                if (headingTick >= stats[ 15 ]) {
                    ++attrs[ 15 ];
                    headingTick = 0;
                }
                if (attrs[ 15 ] > 7) {
                    attrs[ 15 ] = 0;
                }
            } else {
                if (headingTick >= stats[ 15 ]) {
                    --attrs[ 15 ];
                    headingTick = 0;
                }
                if (attrs[15] < 0) {
                    attrs[15] = 7;
                }
            }
           
            ++headingTick;
            return false;
        }
        headingTick = 0;
        return true;
    }
    

    /**
     * Holds the last step count chosen by takeHit; weak hits leave it unchanged.
     */
    public short knockback = 3;
    public short[] transform;

    public void paint( final Graphics graphics, final int x, final int y ) {
        // In states 0 and 3 the drawn frame follows the facing, so rotation shows while turning
        // and while being pushed.
        if (attrs[3] == 0 || attrs[3] == 3) {
            frameInfo[ 0 ] = attrs[ 15 ];
        }
        try {
            final short animId = attrs[ 6 ];
            if (animId < 0) {
                return;
            }
            final Animation animation = Game.animations[ animId ];
            if (animation == null) {
                System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + attrs[ 1 ] + "\n\tclassID=" + attrs[ 0 ]);
                return;
            }
            if (attrs[7] < 0) {
                return;
            }
            if (isEnemy()){
                animation.paint(graphics, attrs[7], frameInfo[0], x, y, false, null);
            } else {
                // For non-enemies, the transform sets element 0 to 256 when the class id attrs[0]
                // is 23, and element 1 otherwise.
                if (transform==null && attrs[6]!=-1 ){
                    transform = Game.animations[attrs[6]].createTransform();
                    if (attrs[0]==23)
                        transform[0]=256;
                    else transform[1]=256;
                }

                // These returns leave paint, which also skips the effects, marker, health bar and
                // floaters; an exception only skips the sprite itself.
                if (transform==null) return;
                animation.paint(graphics,
                                attrs[7],
                                frameInfo[0],
                                x,
                                y, false, transform);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        paintEffects( graphics, x, y, 100 );
        if (isSelectable()) {
            paintMarker( graphics, x, y );
        }
        this.paintHealthBar( graphics, x, y );
        paintFloaters( graphics );
    }

    public boolean hasTargetInRange() {
        short[] box = getBodyBox();
        Sprite nearest = findNearestTarget();
        if (nearest!=null)
        if (MathUtil.inSector( 0, box[0] + box[2] >> 1, box[1] + box[3] >> 1,
                        stats[ 8 ], stats[ 9 ],
                         nearest.attrs[ 8 ], nearest.attrs[ 9 ] ) )
        {
            return true;
        }
        return false;    
    }
    public void setStep( short step ) {
        // stats[2] is the number of knockback moves still to make.
        stats[ 2 ] = step;

    }

    public boolean takeHit( int fromX, int fromY, int hitType, int damage ) {
        if (!isSelectable()) {
            return false;
        }
        if ((hasFlag( 64 ) || hasFlag( 256 ))) {
            hitTimer = 30;
        }

        // strong hits of type 1 push the turret back for a number of ticks
        if (hitType == 1 && damage > 20) {
            if (damage >= 20 && damage <= 50) {
                knockback = 1;
            } else if (damage > 50 && damage <= 80) {
                knockback = 2;
            } else if (damage > 80 && damage <= 110) {
                knockback = 3;
            } else {
                knockback = 7;
            }
            setStep( knockback );
            hitDirection = Sprite.quantizeAngle( attrs[ 8 ] - fromX, attrs[ 9 ] - fromY, 8 );
        }
        addHealth( -damage );
        // A fatal hit still pushes the turret once, and deadState continues the drift with the
        // remaining steps.
        if (stats[ 0 ] <= 0) {
            setState( (short) 4 );
            if (hitType == 1 && damage > 20) {
                tryMove(hitDirection);
            }
        } else if (hitType == 1 && damage > 20) {
            tryMove(hitDirection);
            setState( (short) 3 );
        }
        return true;
    }
}
