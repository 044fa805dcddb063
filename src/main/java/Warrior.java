/*
 * Runs the player-controlled actor. Each update turns held keys into an action code, rescans
 * enemies in a turret sector and a hull sector, recomputes the aim point and clears the fire
 * flags, then dispatches on the state in attrs[3]. The hull heading (attrs[15], 8 directions) and
 * the turret heading (turret[15]) turn one step at a time toward wanted headings kept at index 16.
 * Main fire needs a key press and a full attackCounter. Secondary fire starts by itself when a
 * hull-sector target exists and reloadCounter is full. charging and shooting, set during update,
 * are read by paint to pick frames and a recoil offset.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Warrior extends Sprite {
  /**
   * Copy of attrs made by initTurret. Only index 15 (current turret direction) and index 16
   * (wanted turret direction) are changed by this class.
   */
  public short[] turret;
  /**
   * Set by startAttack and startRangedAttack and cleared by clearFlags at the start of each
   * update. It therefore stays true from the shot until the next update, which is when paint sees
   * it.
   */
  public boolean charging = false;
  public boolean shooting = false;
  /**
   * Ids of enemies in the turret sector, packed from index 0 with -1 after the last one. At most
   * 10 are kept, and addTarget drops any further ones.
   */
  public int[] targetsInRange = new int[10];
  public int[] rangedTargetsInRange = new int[10];
  public int aimX = 0;
  public int aimY = 0;
  public int turretTick = 0;
  public int headingTick = 0;
  public int reloadCounter = 0;
  public int attackCounter = 0;
  /**
   * Slot of targetId inside targetsInRange, or -1 when there is no target.
   */
  public int targetIndex = -1;
  public int targetId = -1;
  public int rangedTargetId = -1;
  /**
   * Shared by all instances. It counts up to 300 ticks and is reset by initType and by a special
   * shot.
   */
  public static int specialGauge = 0;
  public static short[][] typeData;
  /**
   * Indexed as [stats[21]][state attrs[3]][hull direction attrs[15]] by onStateChanged. States 2
   * and 8 have empty rows, so onStateChanged cannot be called in those states.
   */
  public static final short[][][] animationTable = {
      { { 0, 0, 0, 0, 0, 0, 0, 0 },
          { 13, 14, 15, 16, 17, 18, 19, 20 },
          new short[0],
          { 0, 0, 0, 0, 0, 0, 0, 0 },
          { 21, 22, 23, 24, 21, 22, 23, 24 },
          { 21, 22, 23, 24, 21, 22, 23, 24 },
          { 13, 14, 15, 16, 17, 18, 19, 20 },
          { 5, 6, 7, 8, 9, 10, 11, 12 },
          new short[0] },
      { { 0, 0, 0, 0, 0, 0, 0, 0 },
          { 12, 13, 14, 15, 16, 17, 18, 19 },
          new short[0],
          { 0, 0, 0, 0, 0, 0, 0, 0 },
          { 20, 21, 22, 23, 20, 21, 22, 23 },
          { 20, 21, 22, 23, 20, 21, 22, 23 },
          { 12, 13, 14, 15, 16, 17, 18, 19 },
          { 4, 5, 6, 7, 8, 9, 10, 11 },
          new short[0] } };
  /**
   * Result of readInput for this tick: 0 to 7 is a direction, 8 means no direction key, 9 is main
   * fire and 10 is cycle target.
   */
  private short actionCode;
  public int[][] frameOffsets = {
      { 32, 33, 34, 35, 32, 33, 34, 35 },
      { 36, 37, 38, 39, 36, 37, 38, 39 } };
  /**
   * 8-way direction pointing from the source of the last heavy hit toward this actor. hurtState
   * and deadState push the actor along it.
   */
  public int hitDirection = 0;
  public short knockback = 3;
  public static boolean specialFired = false;

  /**
   * values must hold at least 17 entries. They are copied into a new attrs array before the type
   * setup runs, because initTurret copies attrs.
   */
  public void attach(short[] values) {
    this.attrs = new short[17];

    for (int i = 0; i < 17; ++i) {
      this.attrs[i] = values[i];
    }

    this.initType();
  }

  /**
   * Also resets the shared special gauge, the fire flags and all targeting, so it serves as the
   * full restart for this actor.
   */
  public void initType() {
    specialGauge = 0;
    this.stats = new short[typeData[Game.tankIndex].length];

    for (int i = 0; i < this.stats.length; ++i) {
      this.stats[i] = typeData[Game.tankIndex][i];
    }

    // Scales the maximum by difficulty. At difficulty 2 it is unchanged; at difficulty 1, a value
    // of 20 becomes 20 + 1*5*20 = 120; at difficulty 0 it becomes 11 times the base value.
    this.stats[1] = (short) (this.stats[1] + (2 - Game.difficulty) * (5 * this.stats[1]));
    // The current value in stats[0] starts at the scaled maximum; takeHit subtracts damage from
    // it.
    this.stats[0] = this.stats[1];
    this.applyAnim(1);
    this.initTurret();
    Game.reset();
    this.charging = false;
    this.shooting = false;
    this.targetIndex = -1;
    this.targetId = -1;
    this.rangedTargetId = -1;
    this.addEffect(Game.imageIds[71], (short) 77, this.attrs[8], this.attrs[9], -3, -20,
        false, (byte) -1, 100);
  }

  /**
   * Because the turret starts as a full copy of attrs, its direction fields begin equal to the
   * hull's. attrs must already be set when this runs.
   */
  public void initTurret() {
    this.turret = new short[this.attrs.length];

    for (int i = 0; i < this.turret.length; ++i) {
      this.turret[i] = this.attrs[i];
    }

  }

  public void onStateChanged() {
    super.setFrame(animationTable[this.stats[21]][this.attrs[3]][this.attrs[15]]);
  }

  /**
   * Returns false only when tryLoad succeeds, in which case the state switch is skipped for that
   * tick. The order matters: scanTargets must settle targetId before updateAim reads it, and
   * clearFlags must run before the state methods set charging or shooting again.
   */
  public boolean update() {
    ++this.stateTime;
    tickSpecialGauge(false);
    this.readInput();
    this.scanTargets();
    this.scanRangedTargets();
    this.updateAim();
    this.clearFlags();
    if (this.tryLoad()) {
      return false;
    }
    switch (this.attrs[3]) {
      case 0:
        this.idleState();
        this.performAttack();
        this.performRangedAttack();
        this.attackNeighbours();
        break;
      case 1:
        this.walkState();
        this.performAttack();
        this.performRangedAttack();
        this.attackNeighbours();
        break;
      case 3:
        // charging was just cleared by clearFlags, so in state 3 this call only refills
        // attackCounter while the actor is pushed.
        performAttack();
        this.hurtState();
        break;
      case 4:
        this.deadState();
        break;
      case 5:
        this.resetStatus();
        break;
      case 6:
        returnState();
        this.attackNeighbours();
        break;
      case 7:
        accelerateState();
        this.performAttack();
        this.performRangedAttack();
        this.attackNeighbours();
        break;
      case 8:
        this.handleDeath();
        break;
    }
    return true;
  }

  /**
   * A direction key sets the wanted hull heading. Once the hull already faces that heading, the
   * actor enters state 7 with its step taken from stats[22]. With no direction key, the hull and
   * turret keep turning toward their last wanted headings.
   */
  public void idleState() {
    switch (this.actionCode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        this.attrs[16] = this.actionCode;
        if (turnHull()) {
          setState((short) 7);
          setStep(stats[22]);
        }
        turnTurret();
        break;
      case 8:
        turnHull();
        turnTurret();
        break;
      case 9:
        // A shot starts only when attackCounter has reached stats[8]. performAttack, later in the
        // same update, then releases it.
        if (isAttackReady()) {
          startAttack();
        }
        turnHull();
        break;
      case 10:
        // The key is checked on every update, so holding it advances the target on every tick.
        cycleTarget(true);
    }
  }

  /**
   * While walking, a direction already faced keeps the full step stats[24]. Turning toward a new
   * direction refreshes the frame set and drops the step to 2, and the actor still moves.
   */
  public void walkState() {
    switch (this.actionCode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        this.attrs[16] = this.actionCode;
        if (turnHull()) {
          setStep(stats[24]);
          tryMove(this.actionCode);
        } else {
          onStateChanged();
          setStep((short) 2);
          tryMove(this.actionCode);
        }
        turnTurret();
        break;
      case 8:
        turnHull();
        turnTurret();
        // With no direction key, stats[2] falls by one per tick while the actor moves along its
        // hull heading. The actor goes idle once stats[2] reaches 0.
        if (this.stats[2] <= 0) {
          this.setState((short) 0);
        } else {
          --this.stats[2];
        }
        tryMove(this.attrs[15]);
        break;
      case 9:
        if (isAttackReady()) {
          startAttack();
        }
        turnHull();
        break;
      case 10:
        cycleTarget(true);
    }
  }

  public void returnState() {
    super.returnState();
    turnHull();
    turnTurret();
  }

  /**
   * stats[2], set from knockback in takeHit, counts down by one per push. The actor goes idle once
   * it drops below zero, so a knockback of 3 gives four hurtState ticks.
   */
  public void hurtState() {
    tryMove(hitDirection);

    --this.stats[2];
    if (this.stats[2] < 0) {
      this.setState((short) 0);
    }
  }

  /**
   * Only type 1 hits above 20 damage cause knockback. For example, 60 damage gives knockback 3 and
   * anything above 110 gives 7. The push direction runs from (fromX, fromY) toward this actor and
   * is quantized to 8 directions. Every type 1 hit shakes the screen, and it vibrates the device
   * when vibration is enabled. The method always returns true.
   */
  public boolean takeHit(int fromX, int fromY, int hitType, int damage) {
    if (hitType == 1 && damage > 20) {
      if (damage >= 20 && damage <= 50) {
        this.knockback = 1;
      } else if (damage > 50 && damage <= 80) {
        this.knockback = 3;
      } else if (damage > 80 && damage <= 110) {
        this.knockback = 5;
      } else {
        this.knockback = 7;
      }

      this.setStep(this.knockback);
      this.hitDirection = quantizeAngle(this.attrs[8] - fromX, this.attrs[9] - fromY, 8);
    }

    if (hitType == 1) {
      Game.shakeScreen(4, 300);
      if (Game.vibrationEnabled) {
        Display.getDisplay(CMIDlet.instance).vibrate(1000);
      }
    }

    this.stats[0] -= damage;
    // At zero or less, a death effect is added, Game is told, and the actor enters state 4.
    // Otherwise a heavy hit pushes the actor once and enters state 3.
    if (this.stats[0] <= 0) {
      this.addEffect(Game.imageIds[71],
          this.stats[25] == 0 ? (short) 57 : (short) 58, this.attrs[8], this.attrs[9], 0, 0,
          true, (byte) 1, 100);
      Game.onActorKilled(this);
      this.setState((short) 4);
      if (hitType == 1 && damage > 20) {
        this.tryMove(this.hitDirection);
      }
    } else if (hitType == 1 && damage > 20) {
      this.tryMove(this.hitDirection);
      this.setState((short) 3);
    }

    return true;
  }

  /**
   * Clears flags 8 and 16 once stats[4] is 0 and isIdle reports true.
   */
  public void resetStatus() {
    if (this.stats[4] == 0 && this.isIdle()) {
      this.clearFlag(8);
      this.clearFlag(16);
    }

  }

  /**
   * Remaining push steps are used up first. When isIdle reports true, flag 1024 is added and the
   * actor moves to state 5.
   */
  public void deadState() {
    if (this.stats[2] > 0) {
      --this.stats[2];
      tryMove(hitDirection);
    }

    if (this.isIdle()) {
      addFlag(1024);
      this.setState((short) 5);
    }
  }

  /**
   * Entered from idle with stats[2] set from stats[22]. On every even stateTime, stats[2] grows by
   * one until it reaches stats[24], and the actor then switches to walking. For example, going
   * from 2 to 6 takes about eight ticks. Choosing a direction the hull does not face yet drops the
   * actor back to idle.
   */
  public void accelerateState() {
    switch (this.actionCode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        this.attrs[16] = this.actionCode;
        if (turnHull()) {
          tryMove(this.actionCode);
          if (this.stats[2] < this.stats[24]) {
            if (this.stateTime % 2 == 0) {
              ++this.stats[2];
            }
          } else {
            this.setState((short) 1);
          }
        } else {
          this.setState((short) 0);
        }
        turnTurret();
        break;
      case 8:
        turnHull();
        turnTurret();
        if (this.stats[2] <= 0) {
          this.setState((short) 0);
        } else {
          --this.stats[2];
        }
        tryMove(this.attrs[15]);
        break;
      case 9:
        if (isAttackReady()) {
          startAttack();
        }
        turnHull();
        break;
      case 10:
        cycleTarget(true);
    }
  }

  public void handleDeath() {
    if (this.stats[21] == 0) {
    } else if (this.stats[21] == 1) {
    }
  }

  /**
   * Starts at 8 and takes the first matching key test. Combined keys are tested before single
   * directions, so diagonals win. The fire key then overrides any direction, and the cycle key
   * overrides fire. The special key does not change actionCode.
   */
  public final void readInput() {
    this.actionCode = 8;
    if (KeyInput.isHeld(260) && KeyInput.isHeld(65)
        || KeyInput.isHeld(32)) {
      this.actionCode = 5;
    } else if (KeyInput.isHeld(1032) && KeyInput.isHeld(65)
        || KeyInput.isHeld(128)) {
      this.actionCode = 3;
    } else if (KeyInput.isHeld(260) && KeyInput.isHeld(4098)
        || KeyInput.isHeld(2048)) {
      this.actionCode = 7;
    } else if (KeyInput.isHeld(1032) && KeyInput.isHeld(4098)
        || KeyInput.isHeld(8192)) {
      this.actionCode = 1;
    } else if (KeyInput.isHeld(65)) {
      this.actionCode = 4;
    } else if (KeyInput.isHeld(4098)) {
      this.actionCode = 0;
    } else if (KeyInput.isHeld(260)) {
      this.actionCode = 6;
    } else if (KeyInput.isHeld(1032)) {
      this.actionCode = 2;
    }

    if (KeyInput.isHeld(262656)) {
      this.actionCode = 9;
    }

    if (KeyInput.isHeld(16)) {
      this.actionCode = 10;
    }

    if (KeyInput.isHeld(16384)) {
      tickSpecialGauge(true);
    }

  }

  /**
   * While Screen.mode() is 0 the gauge is held at 0. Otherwise each call without a press adds one,
   * up to 300. A press with a full gauge sets specialFired, calls Screen.enter and empties the
   * gauge. update calls this with false on every tick, so the gauge fills in 300 ticks.
   */
  public static void tickSpecialGauge(boolean pressed) {
    if (Screen.mode() == 0) {
      specialGauge = 0;
    } else {
      if (pressed) {
        if (specialGauge >= 300) {
          specialFired = true;
          Screen.enter();
          specialGauge = 0;
        }
      } else if (specialGauge < 300) {
        ++specialGauge;
      }

    }
  }

  public void paint(Graphics graphics, int x, int y) {
    // recoil offset applied while firing, chosen by turret direction
    int offsetX = 0;
    int offsetY = 0;
    // Type 0 groups its 16 turret directions (0, 1 to 3, 4, 5 to 7, and so on), and other types
    // map 8 directions one to one. For example, turret direction 4 of type 0 shifts x by -2.
    if (this.stats[21] == 0) {
      switch (this.turret[15]) {
        case 0:
          offsetY = -2;
          break;
        case 1:
        case 2:
        case 3:
          offsetX = -1;
          offsetY = -1;
          break;
        case 4:
          offsetX = -2;
          break;
        case 5:
        case 6:
        case 7:
          offsetX = -1;
          offsetY = 1;
          break;
        case 8:
          offsetY = 2;
          break;
        case 9:
        case 10:
        case 11:
          offsetX = 1;
          offsetY = 1;
          break;
        case 12:
          offsetX = 2;
          break;
        case 13:
        case 14:
        case 15:
          offsetX = 1;
          offsetY = -1;
      }
    } else {
      switch (this.turret[15]) {
        case 0:
          offsetY = -2;
          break;
        case 1:
          offsetX = -1;
          offsetY = -1;
          break;
        case 2:
          offsetX = -2;
          break;
        case 3:
          offsetX = -1;
          offsetY = 1;
          break;
        case 4:
          offsetY = 2;
          break;
        case 5:
          offsetX = 1;
          offsetY = 1;
          break;
        case 6:
          offsetX = 2;
          break;
        case 7:
          offsetX = 1;
          offsetY = -1;
          break;
      }
    }
    // For type 0, the body is drawn first (frame 4 while shooting) and the turret on top (frame 2
    // while charging, otherwise 0). The offset is used only while charging. States 4 and 5 draw
    // the body alone with no offset.
    if (this.stats[21] == 0) {
      switch (this.attrs[3]) {
        case 0:
          short animId = this.attrs[6];
          Animation anim = Game.animations[animId];
          if (this.shooting) {
            anim.draw(graphics, 4, this.attrs[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else {
            anim.draw(graphics, 1, this.attrs[15],
                this.charging ? x + offsetX : x,
                charging ? y + offsetY : y, false);
          }

          anim = Game.animations[animId];
          if (this.charging) {
            anim.draw(graphics, 2, this.turret[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else {
            anim.draw(graphics, 0, this.turret[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          }
          break;
        case 1:
        case 6:
          animId = this.attrs[6];
          anim = Game.animations[animId];
          if (this.shooting) {
            anim.draw(graphics, 4, this.attrs[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else {
            anim.draw(graphics, this.attrs[7], this.frameInfo[0],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          }

          anim = Game.animations[animId];
          if (this.charging) {
            anim.draw(graphics, 2, this.turret[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else {
            anim.draw(graphics, 0, this.turret[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          }
          break;
        case 3:
          animId = this.attrs[6];
          anim = Game.animations[animId];
          anim.draw(graphics, 1, this.attrs[15],
              this.charging ? x + offsetX : x,
              this.charging ? y + offsetY : y, false);
          Game.animations[animId].draw(graphics, 0, this.turret[15],
              this.charging ? x + offsetX : x,
              this.charging ? y + offsetY : y, false);
          break;
        case 4:
          animId = this.attrs[6];
          Game.animations[animId].draw(graphics, this.attrs[7], this.frameInfo[0], x, y,
              false);
          break;
        case 5:
          animId = this.attrs[6];
          Game.animations[animId].draw(graphics, this.attrs[7], this.frameInfo[0], x, y,
              false);
          break;
        case 7:
          animId = this.attrs[6];
          Animation bodyAnim = Game.animations[animId];
          bodyAnim.draw(graphics, this.attrs[7], this.frameInfo[0],
              this.charging ? x + offsetX : x,
              this.charging ? y + offsetY : y, false);
          if (this.charging) {
            bodyAnim.draw(graphics, 2, this.turret[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else {
            bodyAnim.draw(graphics, 0, this.turret[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          }
      }
    } else {
      // Other types draw a single piece: frame 1 with the offset while charging, frame 3 while
      // shooting, and otherwise the idle or walk frames at x, y.
      switch (this.attrs[3]) {
        case 0:
          short idleId = this.attrs[6];
          Animation idleAnim = Game.animations[idleId];
          if (this.charging) {
            idleAnim.draw(graphics, 1, this.attrs[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else if (this.shooting) {
            idleAnim.draw(graphics, 3, this.attrs[15], x, y, false);
          } else {
            idleAnim.draw(graphics, 0, this.attrs[15], x, y, false);
          }
          break;
        case 1:
        case 6:
          short moveId = this.attrs[6];
          Animation moveAnim = Game.animations[moveId];
          if (this.charging) {
            moveAnim.draw(graphics, 1, this.attrs[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else if (this.shooting) {
            moveAnim.draw(graphics, 3, this.attrs[15], x, y, false);
          } else {
            moveAnim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
          }
          break;
        case 3:
          short hurtId = this.attrs[6];
          Game.animations[hurtId].draw(graphics, 0, this.attrs[15], x, y, false);
          break;
        case 4:
          short deadId = this.attrs[6];
          Game.animations[deadId].draw(graphics, this.attrs[7], this.frameInfo[0], x, y,
              false);
          break;
        case 5:
          short restId = this.attrs[6];
          Game.animations[restId].draw(graphics, this.attrs[7], this.frameInfo[0], x, y,
              false);
          break;
        case 7:
          short aimId = this.attrs[6];
          Animation aimAnim = Game.animations[aimId];
          aimAnim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
          if (this.charging) {
            aimAnim.draw(graphics, 1, this.attrs[15],
                this.charging ? x + offsetX : x,
                this.charging ? y + offsetY : y, false);
          } else if (this.shooting) {
            aimAnim.draw(graphics, 3, this.attrs[15], x, y, false);
          } else {
            aimAnim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
          }
      }
    }

    // Effects on layer 100 and floaters are painted after the body, so they draw over it.
    this.paintEffects(graphics, x, y, 100);
    this.paintFloaters(graphics);
  }

  /**
   * stats[2] is the step value. It is the movement speed while walking and the number of push
   * ticks left in the hurt and dead states.
   */
  public void setStep(short step) {
    this.stats[2] = step;

  }

  /**
   * A negative stats[7] disables main fire completely.
   */
  public boolean isAttackReady() {
    if (this.stats[7] >= 0) {
      return this.attackCounter >= this.stats[8];
    } else {
      return false;
    }
  }

  public void startAttack() {
    this.charging = true;
    this.attackCounter = 0;
  }

  /**
   * While charging, this resets the counter, adds a muzzle effect at the turret offset point for
   * the current turret direction, and fires a stats[7] projectile from that point. While not
   * charging, attackCounter climbs by one per call up to stats[8].
   */
  public void performAttack() {
    if (this.stats[7] >= 0) {
      if (this.charging) {
        this.attackCounter = 0;
        if (this.stats[21] == 0) {
          this.frameRect = Sprite.getOffsetRect(this.attrs[6], (short) 2,
              this.turret[15], this.attrs[8], this.attrs[9]);
          this.addEffect(this.attrs[6], (short) 3, this.frameRect[0],
              this.frameRect[1], 0, 0, true, (byte) 1, 100);
        } else if (this.stats[21] == 1) {
          this.frameRect = Sprite.getOffsetRect(this.attrs[6], (short) 1,
              this.turret[15], this.attrs[8], this.attrs[9]);
          this.addEffect(this.attrs[6], (short) 2, this.frameRect[0],
              this.frameRect[1], 0, 0, true, (byte) 1, 100);
        }
        // With no target, or when the turret already faces its wanted direction, the shot goes to
        // aimX and aimY. While the turret is still turning, the shot goes stats[15] along the
        // current turret angle, so it follows the barrel rather than the target.
        if (this.targetIndex == -1) {
          Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[7],
              this.aimX, this.aimY, 25, this.stats[9]);
        } else if (this.turret[15] == this.turret[16]) {
          Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[7],
              this.aimX, this.aimY, 25, this.stats[9]);
        } else {
          short angle = this.getAimAngle();
          int targetX = this.attrs[8] + MathUtil.projectX(this.stats[15], angle);
          int targetY = this.attrs[9] + MathUtil.projectY(this.stats[15], angle);
          Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[7], targetX, targetY,

              25, this.stats[9]);
        }
      } else if (this.attackCounter < this.stats[8]) {
        ++this.attackCounter;
      }

    }
  }

  /**
   * Needs a non-negative stats[10], a hull-sector target, and a reloadCounter of at least
   * stats[11].
   */
  public boolean isRangedReady() {
    if (this.stats[10] >= 0) {
      if (this.rangedTargetId != -1) {
        return this.reloadCounter >= this.stats[11];
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public void startRangedAttack() {
    this.shooting = true;
    this.reloadCounter = 0;
  }

  /**
   * Unlike main fire, this fires by itself when ready, from the body offset point for the hull
   * direction, straight at the target's position. With stats[11] = 30 it fires once every 31
   * calls: one shot, then 30 reload ticks.
   */
  public void performRangedAttack() {
    if (this.stats[10] >= 0) {
      if (this.isRangedReady()) {
        this.startRangedAttack();
      }

      if (this.shooting) {
        this.reloadCounter = 0;
        if (this.stats[21] == 0) {
          this.frameRect = Sprite.getOffsetRect(this.attrs[6], (short) 4,
              this.attrs[15], this.attrs[8], this.attrs[9]);
        } else if (this.stats[21] == 1) {
          this.frameRect = Sprite.getOffsetRect(this.attrs[6], (short) 3,
              this.attrs[15], this.attrs[8], this.attrs[9]);
        }

        Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[10],
            Game.sprites[this.rangedTargetId].attrs[8],
            Game.sprites[this.rangedTargetId].attrs[9], 25, this.stats[12]);
      } else if (this.reloadCounter < this.stats[11]) {
        ++this.reloadCounter;
      }

    }
  }

  /**
   * Turns attrs[15] toward attrs[16] by the shorter way around 8 directions. For example, going
   * from 6 to 1: since 6 - 1 = 5 > 4, it increases through 7, 0 and 1. The first step comes after
   * stats[20] + 1 calls and later steps every stats[20] calls. Returns true only when the hull
   * already faces the wanted direction.
   */
  public boolean turnHull() {
    if (this.attrs[15] != this.attrs[16]) {
      if (this.attrs[16] > this.attrs[15] && this.attrs[16] - this.attrs[15] <= 4
          || this.attrs[16] < this.attrs[15] && this.attrs[15] - this.attrs[16] > 4) {
        if (this.headingTick >= this.stats[20]) {
          ++this.attrs[15];
          this.headingTick = 0;
        }

        if (this.attrs[15] > 7) {
          this.attrs[15] = 0;
        }
      } else {
        if (this.headingTick >= this.stats[20]) {
          --this.attrs[15];
          this.headingTick = 0;
        }

        if (this.attrs[15] < 0) {
          this.attrs[15] = 7;
        }
      }

      ++this.headingTick;
      return false;
    } else {
      this.headingTick = 0;
      return true;
    }
  }

  /**
   * For type 0, the wanted turret direction is twice the wanted hull direction when there is no
   * target (hull 3 gives turret 6), or the 16-way direction to the aim point when there is one.
   * The turret then turns the shorter way, paced by stats[19], and wraps between 15 and 0. Other
   * types lock both turret fields to the hull heading.
   */
  public boolean turnTurret() {
    if (this.stats[21] == 0) {
      if (this.targetId == -1) {
        this.turret[16] = (short) (2 * this.attrs[16]);
      } else {
        this.turret[16] = this.directionTo(this.aimX, this.aimY,
            16);
      }

      if (this.turret[15] != this.turret[16]) {
        if (this.turret[16] > this.turret[15]
            && this.turret[16] - this.turret[15] <= 8
            || this.turret[16] < this.turret[15]
            && this.turret[15] - this.turret[16] > 8) {
          if (this.turretTick >= this.stats[19]) {
            ++this.turret[15];
            this.turretTick = 0;
          }

          if (this.turret[15] > 15) {
            this.turret[15] = 0;
          }
        } else {
          if (this.turretTick >= this.stats[19]) {
            --this.turret[15];
            this.turretTick = 0;
          }

          if (this.turret[15] < 0) {
            this.turret[15] = 15;
          }
        }

        ++this.turretTick;
        return false;
      } else {
        this.turretTick = 0;
        return true;
      }
    } else {
      this.turret[16] = this.attrs[15];
      this.turret[15] = this.turret[16];
      return true;
    }
  }

  /**
   * With no target, the aim point lies stats[15] away along the turret angle. With a target, the
   * aim point is the target's position, and a different icon id is shown.
   */
  public void updateAim() {
    if (this.targetId == -1) {
      short angle = this.getAimAngle();
      this.aimX = this.attrs[8] + MathUtil.projectX(this.stats[15], angle);
      this.aimY = this.attrs[9] + MathUtil.projectY(this.stats[15], angle);
      Game.showIcon((short) 66);
    } else {
      this.aimX = Game.sprites[this.targetId].attrs[8];
      this.aimY = Game.sprites[this.targetId].attrs[9];
      Game.showIcon((short) 67);
    }

  }

  /**
   * Rebuilds the list each tick from active sprites that are enemies, are selectable and lie in
   * the turret sector set by stats[13] and stats[15]. cycleTarget(false) then keeps the previous
   * targetId if it is still listed.
   */
  public void scanTargets() {
    int i;
    for (i = 0; i < this.targetsInRange.length; ++i) {
      this.targetsInRange[i] = -1;
    }

    this.targetIndex = -1;
    short heading = this.getAimAngle();

    for (int k = 0; k < Game.activeCount; ++k) {
      if (Game.sprites[Game.activeIds[k]] != null
          && Game.sprites[Game.activeIds[k]].isEnemy()
          && Game.sprites[Game.activeIds[k]].isSelectable()
          && MathUtil.inSector(heading, this.attrs[8], this.attrs[9], this.stats[13], this.stats[15],
              Game.sprites[Game.activeIds[k]].attrs[8],
              Game.sprites[Game.activeIds[k]].attrs[9])) {
        this.addTarget(Game.activeIds[k]);
      }
    }

    this.cycleTarget(false);
  }

  public void addTarget(int id) {
    for (int i = 0; i < this.targetsInRange.length; ++i) {
      if (this.targetsInRange[i] == -1) {
        this.targetsInRange[i] = id;
        break;
      }
    }

  }

  /**
   * For next, it counts the filled slots and advances targetIndex with wrap; with 3 targets, index
   * 2 becomes 0. An empty list leaves the target unchanged. Otherwise it keeps targetId if it is
   * listed and records its slot, else takes slot 0. An empty list clears both the id and the
   * index.
   */
  public void cycleTarget(boolean next) {
    int count;
    if (next) {
      count = this.targetsInRange.length;

      for (int i = 0; i < this.targetsInRange.length; ++i) {
        if (this.targetsInRange[i] == -1) {
          count = i;
          break;
        }
      }

      if (count > 0) {
        ++this.targetIndex;
        if (this.targetIndex >= count) {
          this.targetIndex = 0;
        }

        this.targetId = this.targetsInRange[this.targetIndex];
      }
    } else if (this.targetsInRange[0] != -1) {
      boolean found = false;

      for (int i = 0; i < this.targetsInRange.length; ++i) {
        if (this.targetsInRange[i] == -1) {
          break;
        }

        if (this.targetsInRange[i] == this.targetId) {
          found = !found;
          this.targetIndex = i;
          break;
        }
      }

      if (!found) {
        this.targetId = this.targetsInRange[0];
        this.targetIndex = 0;
      }
    } else {
      this.targetId = -1;
      this.targetIndex = -1;
    }

  }

  /**
   * Uses 16 steps for type 0 and 8 otherwise, which matches how turnTurret fills turret[15].
   */
  public short getAimAngle() {
    short angle;
    if (this.stats[21] == 0) {
      angle = angleOfDirection(this.turret[15], 16);
    } else {
      angle = angleOfDirection(this.turret[15], 8);
    }

    return angle;
  }

  /**
   * Works like scanTargets, but around the hull angle with stats[16] and stats[18]. It keeps
   * sprites that have flag 128 or 256 and whose class has flag 8.
   */
  public void scanRangedTargets() {
    int i;
    for (i = 0; i < this.rangedTargetsInRange.length; ++i) {
      this.rangedTargetsInRange[i] = -1;
    }

    short heading = this.getHeadingAngle();


    for (int k = 0; k < Game.activeCount; ++k) {
      if (Game.sprites[Game.activeIds[k]] != null
          && (Game.sprites[Game.activeIds[k]].hasFlag(128)
              || Game.sprites[Game.activeIds[k]].hasFlag(256))
          && classHasFlag(Game.sprites[Game.activeIds[k]], 8)
          && Game.sprites[Game.activeIds[k]].isSelectable()
          && MathUtil.inSector(heading, this.attrs[8], this.attrs[9], this.stats[16], this.stats[18],
              Game.sprites[Game.activeIds[k]].attrs[8],
              Game.sprites[Game.activeIds[k]].attrs[9])) {
        this.addRangedTarget(Game.activeIds[k]);
      }
    }

    this.selectRangedTarget();
  }

  public void addRangedTarget(int id) {
    for (int i = 0; i < this.rangedTargetsInRange.length; ++i) {
      if (this.rangedTargetsInRange[i] == -1) {
        this.rangedTargetsInRange[i] = id;
        break;
      }
    }

  }

  /**
   * Always takes slot 0, so the ranged target is the first match in activeIds order, not the
   * previous one.
   */
  public void selectRangedTarget() {
    if (this.rangedTargetsInRange[0] == -1) {
      this.rangedTargetId = -1;
    } else {
      this.rangedTargetId = this.rangedTargetsInRange[0];
    }

  }

  public short getHeadingAngle() {
    return angleOfDirection(this.attrs[15], 8);
  }

  /**
   * Sprites that Level.getSpritesAt lists at this position, and that are not friendly, are
   * selectable and have class flag 2, take a type 2 hit of 1000 damage from the corner given by
   * bounds[0] and bounds[1].
   */
  public void attackNeighbours() {
    short[] nearby = Level.getSpritesAt(this.attrs[8], this.attrs[9]);
    if (nearby != null) {
      for (int i = 0; i < nearby.length; ++i) {
        Sprite other = Game.getSprite(nearby[i]);
        if (other != this && other != null) {
          if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
            other.takeHit(this.attrs[8] + this.bounds[0], this.attrs[9] + this.bounds[1],
                2, 1000);
          } else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
            other.takeHit(this.attrs[8] + this.bounds[2], this.attrs[9] + this.bounds[3],
                2, 1000);
          } else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
            other.takeHit(this.attrs[8] + this.bounds[0], this.attrs[9] + this.bounds[3],
                2, 1000);
          } else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
            other.takeHit(this.attrs[8] + this.bounds[2], this.attrs[9] + this.bounds[1],
                2, 1000);
          } else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
            other.takeHit(this.attrs[8], this.attrs[9], 2, 1000);
          }
        }
      }
    }

  }

  /**
   * Quantizes the vector from this actor to (x, y) into the given number of directions.
   */
  public final short directionTo(int x, int y, int steps) {
    return quantizeAngle(x - this.attrs[8], y - this.attrs[9], steps);
  }

  /**
   * Runs on every update before the state methods, so a fire flag lasts only until the next
   * update.
   */
  public void clearFlags() {
    this.shooting = false;
    this.charging = false;
  }
}
