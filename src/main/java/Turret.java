import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Turret extends Sprite {
    private static final byte[][] frameIndexTable = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {},
        {2, 3, 4, 5, 6, 7, 8, 9},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {10, 10, 10, 10, 10, 10, 10, 10},
        {},
    };
    private int cooldown;
    public Sprite target;
    public Vector spawnedEffects = new Vector();
    public int hitDirection = 0;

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
        if (newState == 4) {
            Game.onActorKilled(this);
        }
    }

    public boolean update() {
        // общие действия для всех типов сприта
        if (hitTimer > 0) --hitTimer;
        if (tryLoad())
            return false;

        // обработка поведения в зависимости от cостояния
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
        boolean t = false;
        if (hasTargetInRange()) {            // проверка на атаку при игроке
            Sprite p2 = findNearestTarget();
            if (p2 != null) {
                attrs[16] = directionTo( p2 );
                t = turnToward();
            }
        }

        if (cooldown > 0) {
            --cooldown;
            return;
        }
        // проверка на шанс атаковать
        if (t && MathUtil.chance( stats[16], 1000 )) {
            target = findNearestTarget();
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
                isSolid() ? 21 : (isMoving() ? 25 : 29),
                stats[13]
            );
            addEffect( attrs[ 6 ], (short) 1, frameRect[0], frameRect[1], 0, 0, true, (byte) 1, 100 );
        }

        if (isIdle()) {
            target=null;
            cooldown = stats[ 14 ];
            setState( (short) 0 );
        }
        
    }


    public void deadState() {
        if (stats[2] > 0){
            --stats[2];
              tryMove(hitDirection);
        }
        ++stateTime;
        if (stats[ 3 ] != -1) {
            byte[] b = Enemy.attackScripts[ stats[ 3 ] ];
            for (int i = 0; i < b.length; i += 3) {
                if (stateTime >= b[ i + 1 ] && !spawnedEffects.contains( String.valueOf( i ) )) {
                    short[] p = getBox();
                    int x = p[0] + MathUtil.random( p[2] - p[0] );
                    int y = p[1] + MathUtil.random( p[3] - p[1] );
                    addEffect( Enemy.spriteId, (short) b[ i + 0 ], x, y, 0, 0, true, b[ i + 2 ], 100 );
                    spawnedEffects.addElement( String.valueOf( i ) );
                }
            }
            if (spawnedEffects.size() >= b.length / 3) {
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

              tryMove(hitDirection);
        --stats[2];
        if (stats[2]<0){
            setState((short) 0);
        }
    }
    public int headingTick = 0;
    // rotates one step every stats[15] ticks toward the direction in attrs[16]
    public boolean turnToward() {
        if (attrs[ 15 ] != attrs[ 16 ]) {
            if ((attrs[ 16 ] > attrs[ 15 ] && attrs[ 16 ] - attrs[ 15 ] <= 4) ||
                (attrs[ 16 ] < attrs[ 15 ] && attrs[ 15 ] - attrs[ 16 ] > 4))
            {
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
    

    public short knockback = 3;
    public short[] transform;

    public void paint( final Graphics graphics, final int x, final int y ) {
        if (attrs[3] == 0 || attrs[3] == 3) {
            frameInfo[ 0 ] = attrs[ 15 ];
        }
        try {
            final short n3 = attrs[ 6 ];
            if (n3 < 0) {
                return;
            }
            final Animation animation = Game.animations[ n3 ];
            if (animation == null) {
                System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + attrs[ 1 ] + "\n\tclassID=" + attrs[ 0 ]);
                return;
            }
            if (attrs[7] < 0) {
                return;
            }
            if (isSolid()){
                animation.paint(graphics, attrs[7], frameInfo[0], x, y, false, null);
            } else {
                if (transform==null && attrs[6]!=-1 ){
                    transform = Game.animations[attrs[6]].createTransform();
                    if (attrs[0]==23)
                        transform[0]=256;
                    else transform[1]=256;
                }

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
        short[] p = getBodyBox();
        Sprite p2 = findNearestTarget();
        if (p2!=null)
        if (MathUtil.inSector( 0, p[0] + p[2] >> 1, p[1] + p[3] >> 1,
                        stats[ 8 ], stats[ 9 ],
                         p2.attrs[ 8 ], p2.attrs[ 9 ] ) )
        {
            return true;
        }
        return false;    
    }
    public void setStep( short step ) {
        stats[ 2 ] = step;

    }

    public boolean takeHit( int x, int y, int type, int energy ) {
        if (!isSelectable()) {
            return false;
        }
        if ((hasFlag( 64 ) || hasFlag( 256 ))) {
            hitTimer = 30;
        }

        // strong hits of type 1 push the turret back for a number of ticks
        if (type == 1 && energy > 20) {
            if (energy >= 20 && energy <= 50) {
                knockback = 1;
            } else if (energy > 50 && energy <= 80) {
                knockback = 2;
            } else if (energy > 80 && energy <= 110) {
                knockback = 3;
            } else {
                knockback = 7;
            }
            setStep( knockback );
            hitDirection = Sprite.quantizeAngle( attrs[ 8 ] - x, attrs[ 9 ] - y, 8 );
        }
        addHealth( -energy );
        if (stats[ 0 ] <= 0) {
            setState( (short) 4 );
            if (type == 1 && energy > 20) {
                tryMove(hitDirection);
            }
        } else if (type == 1 && energy > 20) {
            tryMove(hitDirection);
            setState( (short) 3 );
        }
        return true;
    }
}
