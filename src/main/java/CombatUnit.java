/*
 * A combat unit sprite with a hull that turns in 8 directions and a turret that turns in 16
 * (stats[19] == 0) or stays fixed to the hull (stats[19] == 1). Each update scans the sprite
 * tables for targets in front of the unit, derives a chase point and an aim point, and picks an
 * action. It then runs the handler for the state in attrs[3], which turns, moves, fires the main
 * weapon (stats[7]) or the secondary weapon (stats[10]), and rams overlapping foes. attach must
 * run before update or paint, because it allocates attrs, stats and turret. Target ids are indexes
 * into Game.sprites, with -1 meaning none and -2 meaning the player.
 */
import javax.microedition.lcdui.Graphics;

public class CombatUnit extends Sprite {
	/**
	 * A copy of attrs made by initTurret. Afterwards only index 15 (current turret direction) and
	 * index 16 (wanted turret direction) are rewritten.
	 */
	public short[] turret;
	public boolean shooting = false;
	public boolean charging = false;
	public boolean playerInRange = false;
	public boolean enemyInRange = false;
	public int chaseX = -1;
	public int chaseY = -1;
	/**
	 * Sprite ids packed from slot 0, with -1 marking free slots. scanNearbyTargets clears and
	 * refills the list every tick, and addNearbyTarget drops ids once all 30 slots are full.
	 */
	public int[] nearbyTargets = new int[30];
	/**
	 * Room for one id only, so only the first in-sector candidate found by a scan is kept.
	 */
	public int[] attackTargetIds = new int[1];
	public int[] rangedTargetIds = new int[1];
	public int aimX = 0;
	public int aimY = 0;
	/**
	 * turretTick paces turnTurret against stats[17], and headingTick paces turnHull against
	 * stats[18]. reloadTick counts up to stats[11] between secondary shots, and chargeTick counts
	 * up to stats[8] between main shots.
	 */
	public int turretTick = 0, headingTick = 0, reloadTick = 0, chargeTick = 0;
	/**
	 * Slot in attackTargetIds (0), -1 for none, or -2 for the player. isAttackReady treats only -1
	 * as having no target.
	 */
	public int attackTargetIndex = -1;
	/**
	 * A slot index into nearbyTargets, not a sprite id, or -2 for the player. updateChasePosition
	 * resolves it to coordinates.
	 */
	public int nearestEnemySlot = -1;
	public int attackTargetId = -1;
	public int rangedTargetId = -1;
	public int targetId = -1;
	/**
	 * Only chooseAction writes this. In states 4, 5 and 6 the scan is skipped, so it keeps the
	 * last value chosen.
	 */
	private short actionState = 0;

	/**
	 * Indexed as [stats[19]][attrs[3]][attrs[15]] by onStateChanged. Each non-empty row holds one
	 * frame per hull direction 0 to 7.
	 */
	public static final short[][][] FRAME_TABLE = {
		{
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 13, 14, 15, 16, 17, 18, 19, 20 },
			new short[0],
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 21, 22, 23, 24, 21, 22, 23, 24 },
			{ 21, 22, 23, 24, 21, 22, 23, 24 },
			{ 13, 14, 15, 16, 17, 18, 19, 20 },
			{ 5, 6, 7, 8, 9, 10, 11, 12 },
			new short[0]
		},
		{
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 12, 13, 14, 15, 16, 17, 18, 19 },
			new short[0],
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 20, 21, 22, 23, 20, 21, 22, 23 },
			{ 20, 21, 22, 23, 20, 21, 22, 23 },
			{ 12, 13, 14, 15, 16, 17, 18, 19 },
			{ 4, 5, 6, 7, 8, 9, 10, 11 },
			new short[0]
		}
	};

	public int[][] DIRECTION_FRAMES = {
		{ 32, 33, 34, 35, 32, 33, 34, 35 },
		{ 36, 37, 38, 39, 36, 37, 38, 39 }
	};
	/**
	 * The 8-way direction from the attacker toward this unit, set by takeHit. hurtState and
	 * deadState push the unit along it.
	 */
	public int hitDirection = 0;
	/**
	 * Overwritten by takeHit with 1, 3, 5 or 7 and copied into stats[2] as the number of push
	 * steps.
	 */
	public short knockback = 3;
	public boolean spawnFlag = false;
	public int idleTicks = 0;
	/**
	 * Holds the result of the tryMove done at full step in walkState.
	 */
	public boolean moved = false;

	public void attach(short[] values) {
		try {
			// Only the first 17 values go into attrs. The rest, up to 28, go into stats, so values
			// must hold between 17 and 45 entries. Otherwise the copy throws, the catch below
			// prints the trace, and the unit is left partly set up.
			this.attrs = new short[17];

			int i;
			for (i = 0; i < 17; ++i) {
				this.attrs[i] = values[i];
			}

			if (this.attrs[1] == 72) {
				System.out.println(">>>>");
			}

			// The unit always starts in state 0, whatever the data said.
			this.attrs[3] = 0;
			Game.registerUnit(this);
			// The starting position is kept so resetStatus can respawn the unit there.
			this.homeX = this.attrs[8];
			this.homeY = this.attrs[9];
			this.stats = new short[28];

			for (i = 0; i < values.length - 17; ++i) {
				this.stats[i] = values[i + 17];
			}

			if (this.stats[6] != 1 && this.stats[6] != 2) {
				this.attrs[4] = 0;
			} else {
				this.attrs[4] = 50;
			}

			// Types 17 and 18 are forced to the fixed-turret variant, whatever stats[19] held.
			if (this.attrs[0] == 17 || this.attrs[0] == 18) {
				this.stats[19] = 1;
			}

			this.applyAnim(1);
			// Runs after applyAnim, so the turret copy reflects attrs as applyAnim leaves them.
			this.initTurret();
			this.shooting = false;
			this.charging = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initType() {
	}

	public void initTurret() {
		this.turret = new short[this.attrs.length];

		for (int i = 0; i < this.turret.length; ++i) {
			this.turret[i] = this.attrs[i];
		}

	}

	public void onStateChanged() {
		// The frame is taken from FRAME_TABLE by variant, state and hull direction.
		super.setFrame(FRAME_TABLE[this.stats[19]][this.attrs[3]][this.attrs[15]]);
	}

	public boolean update() {
		// hitTimer counts down to 0 and is set to 30 by takeHit for units flagged 64 or 256.
		if (this.hitTimer > 0) {
			--this.hitTimer;
		}

		++this.stateTime;
		// The scan order matters. scanNearbyTargets sets nearestEnemySlot, which
		// updateChasePosition reads. scanAttackTargets sets attackTargetId, which updateAim reads.
		// chooseAction then reads the chase point and the readiness checks.
		if (this.attrs[3] != 4 && this.attrs[3] != 5 && this.attrs[3] != 6) {
			this.scanNearbyTargets();
			this.updateChasePosition();
			this.scanAttackTargets();
			this.updateAim();
			this.scanRangedTargets();
			this.chooseAction();
		}

		// shooting and charging are cleared before the handlers, so each holds only from the
		// handler that sets it until the next update, which covers one paint.
		this.clearFlags();
		// When tryLoad reports true, no state handler runs this tick and update returns false.
		// State 2 has no case and does nothing.
		if (this.tryLoad()) {
			return false;
		} else {
			switch (this.attrs[3]) {
				case 0:
					this.idleState();
					this.fireProjectile();
					this.performRangedAttack();
					this.attackNearby();
					break;
				case 1:
					this.walkState();
					this.fireProjectile();
					this.performRangedAttack();
					this.attackNearby();
					break;
				case 3:
					this.hurtState();
					break;
				case 4:
					this.deadState();
					break;
				case 5:
					this.resetStatus();
					break;
				case 6:
					this.returnState();
					this.attackNearby();
					break;
				case 7:
					this.accelerateState();
					this.fireProjectile();
					this.performRangedAttack();
					this.attackNearby();
					break;
				case 8:
					this.updateNone();
			}

			return true;
		}
	}

	public void idleState() {
		switch (this.actionState) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// The direction picked becomes the wanted hull heading. Once turnHull reports
				// alignment, the unit switches to state 7 with stats[20] as its starting step.
				this.attrs[16] = this.actionState;
				if (this.turnHull()) {
					this.setState((short) 7);
					this.setStep(this.stats[20]);
				}

				this.turnTurret();
				break;
			case 8:
				this.turnHull();
				this.turnTurret();
				break;
			// For action 9, readiness is rolled again here, separately from the roll in
			// chooseAction, before the charge is started. fireProjectile then fires in the same
			// tick.
			case 9:
				if (this.isAttackReady()) {
					this.startCharge();
				}

				this.turnHull();
		}

	}

	public void walkState() {
		switch (this.actionState) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				this.attrs[16] = this.actionState;
				// At full alignment the unit moves at step stats[21]. While still turning it
				// refreshes its frame and creeps at step 2 toward the direction it is turning to.
				if (this.turnHull()) {
					this.setStep(this.stats[21]);
					this.moved = this.tryMove(this.actionState);
				} else {
					this.onStateChanged();
					this.setStep((short) 2);
					this.tryMove(this.actionState);
				}

				this.turnTurret();
				break;
			case 8:
				this.turnHull();
				this.turnTurret();
				// Action 8 slows the unit down. stats[2] drops by one per tick while the unit
				// keeps moving along its current heading. For example, with stats[2] = 3 it moves
				// at 2, 1 and 0, then turns idle on the fourth tick.
				if (this.stats[2] <= 0) {
					this.setState((short) 0);
				} else {
					--this.stats[2];
				}

				this.tryMove(this.attrs[15]);
				break;
			case 9:
				if (this.isAttackReady()) {
					this.startCharge();
				}

				this.turnHull();
		}

	}

	public void returnState() {
		super.returnState();
		this.turnHull();
		this.turnTurret();
	}

	public void hurtState() {
		// The unit is pushed along hitDirection every tick. With knockback 3, stats[2] goes 2, 1,
		// 0, -1, so the unit returns to idle on the fourth tick.
		this.tryMove(this.hitDirection);
		--this.stats[2];
		if (this.stats[2] < 0) {
			this.setState((short) 0);
		}

	}

	public boolean takeHit(int fromX, int fromY, int hitType, int damage) {
		if (this.hasFlag(64) || this.hasFlag(256)) {
			this.hitTimer = 30;
		}

		// heavy hits knock the unit back; harder hits stagger longer
		if (hitType == 1 && damage > 20) {
			// The bands are checked in order. Damage 60 gives 3, damage 100 gives 5, and anything
			// above 110 gives 7.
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
			// The vector runs from the hit point to this unit, so the push points away from the
			// source.
			this.hitDirection = quantizeAngle(this.attrs[8] - fromX, this.attrs[9] - fromY, 8);
		}

		// stats[0] is reduced on every call, even for hit types that cause no knockback. The
		// method always returns true.
		this.stats[0] -= damage;
		if (this.stats[0] <= 0) {
			// At zero or below, the unit spawns an effect, shakes the screen, notifies Game and
			// enters state 4. A heavy hit still gives it one push.
			this.addEffect(Game.imageIds[71], this.stats[26] == 0 ? (short) 57 : (short) 58, this.attrs[8], this.attrs[9], 0, 0, false, (byte) 1, 100);
			Game.shakeScreen(2, 200);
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

	public void resetStatus() {
		// Flag 16 marks the unit as placed. Until the flag is set, each tick retries the respawn
		// at home while stats[27] is above 0. Once stats[27] is 0, the unit clears flag 8 instead.
		if (!this.hasFlag(16)) {
			if (this.stats[27] > 0) {
				this.stats[0] = this.stats[1];
				this.setPosition(this.homeX, this.homeY);
				this.applyAnim(1);
				// The unit becomes active only when its bounds are free of other placed bodies.
				// Otherwise it stays in state 5 and tries again next tick.
				if (!this.overlapsBody()) {
					this.attrs[3] = 0;
					this.addFlag(16);
					this.clearFlag(1024);
				}
			} else {
				this.clearFlag(8);
			}

		} else {
			// This branch runs only if the unit is already placed while still in state 5. Flag 16
			// is dropped once stats[4] is 0 and isIdle reports true.
			if (this.stats[4] == 0 && this.isIdle()) {
				this.clearFlag(16);
			}

		}
	}

	public void deadState() {
		// The unit finishes any knockback left from the killing blow before the death is counted.
		if (this.stats[2] > 0) {
			--this.stats[2];
			this.tryMove(this.hitDirection);
		}

		if (this.isIdle()) {
			// Each death takes one from stats[27], which resetStatus checks before respawning.
			--this.stats[27];
			this.addFlag(1024);
			this.setState((short) 5);
		}

	}

	public void accelerateState() {
		switch (this.actionState) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				this.attrs[16] = this.actionState;
				// The unit gains one step on every even stateTime while aligned, until stats[2]
				// reaches stats[21], then it switches to walking. For example, stats[20] = 2 and
				// stats[21] = 6 need four gains, about eight ticks. If the wanted heading stops
				// matching, the unit drops back to idle.
				if (this.turnHull()) {
					this.tryMove(this.actionState);
					if (this.stats[2] < this.stats[21]) {
						if (this.stateTime % 2 == 0) {
							++this.stats[2];
						}
					} else {
						this.setState((short) 1);
					}
				} else {
					this.setState((short) 0);
				}

				this.turnTurret();
				break;
			case 8:
				this.turnHull();
				this.turnTurret();
				if (this.stats[2] <= 0) {
					this.setState((short) 0);
				} else {
					--this.stats[2];
				}

				this.tryMove(this.attrs[15]);
				break;
			case 9:
				if (this.isAttackReady()) {
					this.startCharge();
				}

				this.turnHull();
		}

	}

	public void updateNone() {
		if (this.stats[19] == 0 || this.stats[19] == 1) {
		}

	}

	// picks the next action: 0-7 move in that direction, 8 hold, 9 fire
	public final void chooseAction() {
		// Units with neither weapon (stats[7] and stats[10] both -1) never attack. Enemies move
		// directly away from the chase point. Friendlies close in on the player when the player is
		// the chase target, and otherwise move away.
		this.actionState = 8;
		if (this.stats[7] == -1 && this.stats[10] == -1) {
			if (this.isEnemy()) {
				this.setState((short) 1);
				this.actionState = this.directionTo(this.chaseX, this.chaseY, 8);
				this.actionState = oppositeDirection(this.actionState);
			} else if (this.isFriendly()) {
				if (this.nearestEnemySlot == -2) {
					// The unit holds within 60 of the player. For example, a unit at (0,0) with
					// the player at (30,40) is 50 away, so it keeps action 8.
					if (MathUtil.sqrt(Math.abs((this.attrs[8] - this.chaseX) * (this.attrs[8] - this.chaseX) + (this.attrs[9] - this.chaseY) * (this.attrs[9] - this.chaseY))) > 60) {
						this.actionState = this.directionTo(this.chaseX, this.chaseY, 8);
					}
				} else {
					this.actionState = this.directionTo(this.chaseX, this.chaseY, 8);
					this.actionState = oppositeDirection(this.actionState);
				}
			}

		} else {
			// -1000 is the marker from updateChasePosition for no target. Armed units approach
			// until within half of stats[14], the same distance updateAim projects to.
			if (this.chaseX != -1000 && this.chaseY != -1000) {
				if (MathUtil.sqrt(Math.abs((this.attrs[8] - this.chaseX) * (this.attrs[8] - this.chaseX) + (this.attrs[9] - this.chaseY) * (this.attrs[9] - this.chaseY))) > this.stats[14] / 2) {
					this.actionState = this.directionTo(this.chaseX, this.chaseY, 8);
				} else {
					this.setState((short) 0);
					// Fixed-turret units still take a direction to the target, so the hull, which
					// carries the gun, turns to face it.
					if (this.stats[19] == 1) {
						this.actionState = this.directionTo(this.chaseX, this.chaseY, 8);
					}
				}
			}

			// Readiness overrides any movement chosen above with action 9.
			if (this.isAttackReady()) {
				this.actionState = 9;
			}

		}
	}

	public void paint(Graphics graphics, int x, int y) {
		// recoil offset applied while charging, by heading
		int offsetX = 0;
		// Variant 0 reads turret[15] in 16 directions and variant 1 in 8, so the two switches map
		// different ranges to the same 2-pixel offsets.
		int offsetY = 0;
		if (this.stats[19] == 0) {
			switch (this.turret[15]) {
				case 0:
					offsetY = -2;
					break;
				case 1:
				case 2:
				case 3:
					offsetY = -1;
					offsetX = -1;
					break;
				case 4:
					offsetX = -2;
					break;
				case 5:
				case 6:
				case 7:
					offsetY = 1;
					offsetX = -1;
					break;
				case 8:
					offsetY = 2;
					break;
				case 9:
				case 10:
				case 11:
					offsetY = 1;
					offsetX = 1;
					break;
				case 12:
					offsetX = 2;
					break;
				case 13:
				case 14:
				case 15:
					offsetY = -1;
					offsetX = 1;
			}
		} else {
			switch (this.turret[15]) {
				case 0:
					offsetY = -2;
					break;
				case 1:
					offsetY = -1;
					offsetX = -1;
					break;
				case 2:
					offsetX = -2;
					break;
				case 3:
					offsetY = 1;
					offsetX = -1;
					break;
				case 4:
					offsetY = 2;
					break;
				case 5:
					offsetY = 1;
					offsetX = 1;
					break;
				case 6:
					offsetX = 2;
					break;
				case 7:
					offsetY = -1;
					offsetX = 1;
			}
		}

		if (this.stats[19] == 0) {
			// Variant 0 draws a hull layer facing attrs[15] and then a turret layer facing
			// turret[15]. The charging offset shifts both layers.
			switch (this.attrs[3]) {
				case 0:
					short animId = this.attrs[6];
					Animation anim = Game.animations[animId];
					if (this.shooting) {
						anim.draw(graphics, 4, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else {
						anim.draw(graphics, 1, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					}

					anim = Game.animations[animId];
					if (this.charging) {
						anim.draw(graphics, 2, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else {
						anim.draw(graphics, 0, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					}
					break;
				case 1:
				case 6:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					if (this.shooting) {
						anim.draw(graphics, 4, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else {
						// Moving states draw the hull with attrs[7] and frameInfo[0] instead of
						// the fixed index 1 used when idle.
						anim.draw(graphics, this.attrs[7], this.frameInfo[0], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					}

					anim = Game.animations[animId];
					if (this.charging) {
						anim.draw(graphics, 2, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else {
						anim.draw(graphics, 0, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					}
					break;
				case 3:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					anim.draw(graphics, 1, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					// Falls through into the empty case 2 and default, which only breaks.
					anim.draw(graphics, 0, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
				case 2:
				default:
					break;
				case 4:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					// States 4 and 5 draw only the sprite's current animation, with no turret and
					// no offset.
					anim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					break;
				case 5:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					anim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					break;
				case 7:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					anim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					anim = Game.animations[animId];
					if (this.charging) {
						anim.draw(graphics, 2, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else {
						anim.draw(graphics, 0, this.turret[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					}
			}
		} else {
			// Variant 1 draws one layer. Charging takes priority over shooting, and only the
			// charging image is offset.
			switch (this.attrs[3]) {
				case 0:
					short animId = this.attrs[6];
					Animation anim = Game.animations[animId];
					if (this.charging) {
						anim.draw(graphics, 1, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else if (this.shooting) {
						anim.draw(graphics, 3, this.attrs[15], x, y, false);
					} else {
						anim.draw(graphics, 0, this.attrs[15], x, y, false);
					}
					break;
				case 1:
				case 6:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					if (this.charging) {
						anim.draw(graphics, 1, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else if (this.shooting) {
						anim.draw(graphics, 3, this.attrs[15], x, y, false);
					} else {
						anim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					}
					break;
				case 3:
					animId = this.attrs[6];
					Game.animations[animId].draw(graphics, 0, this.attrs[15], x, y, false);
				case 2:
				default:
					break;
				case 4:
					animId = this.attrs[6];
					Game.animations[animId].draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					break;
				case 5:
					animId = this.attrs[6];
					Game.animations[animId].draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					break;
				case 7:
					animId = this.attrs[6];
					anim = Game.animations[animId];
					anim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					if (this.charging) {
						anim.draw(graphics, 1, this.attrs[15], this.charging ? x + offsetX : x, this.charging ? y + offsetY : y, false);
					} else if (this.shooting) {
						anim.draw(graphics, 3, this.attrs[15], x, y, false);
					} else {
						anim.draw(graphics, this.attrs[7], this.frameInfo[0], x, y, false);
					}
			}
		}

		// Marker, effects, health bar and floaters are drawn after the unit, so they appear on top
		// of it.
		if (this.isSelectable()) {
			this.paintMarker(graphics, x, y);
		}

		this.paintEffects(graphics, x, y, 100);
		this.paintHealthBar(graphics, x, y);
		this.paintFloaters(graphics);
	}

	public void setStep(short step) {
		// stats[2] is shared. It is the step handed to movement, the speed gained in state 7, and
		// the countdown in the hurt, dead and decelerating states.
		this.stats[2] = step;

	}

	public boolean isAttackReady() {
		// All of these must hold: the unit has a main weapon, it has an attack target (-2 for the
		// player counts), the hull faces its wanted heading, MathUtil.chance(stats[24], 1000)
		// passes, and chargeTick has reached stats[8].
		if (this.stats[7] >= 0 && this.attackTargetIndex != -1 && this.attrs[16] == this.attrs[15] && MathUtil.chance(this.stats[24], 1000)) {
			if (this.chargeTick >= this.stats[8]) {
				return true;
			}
		} else {
			return false;
		}

		return false;
	}

	public void startCharge() {
		this.charging = true;
		this.chargeTick = 0;
	}

	public void fireProjectile() {
		// chargeTick grows only on ticks without a charge and is zeroed on a shot. With stats[8] =
		// 3, a shot at tick T allows the next one at T+4 at the earliest.
		if (this.stats[7] >= 0) {
			if (this.charging) {
				this.chargeTick = 0;
				if (this.stats[19] == 0) {
					// The muzzle point comes from an offset rect for the turret direction in
					// variant 0, or from a different layer index in variant 1. The same point is
					// used for the flash and the projectile.
					this.frameRect = getOffsetRect(this.attrs[6], (short) 2, this.turret[15], this.attrs[8], this.attrs[9]);
					this.addEffect(this.attrs[6], (short) 3, this.frameRect[0], this.frameRect[1], 0, 0, true, (byte) 1, 100);
				} else if (this.stats[19] == 1) {
					this.frameRect = getOffsetRect(this.attrs[6], (short) 1, this.turret[15], this.attrs[8], this.attrs[9]);
					this.addEffect(this.attrs[6], (short) 2, this.frameRect[0], this.frameRect[1], 0, 0, true, (byte) 1, 100);
				}

				if (this.attackTargetIndex == -1) {
					// 25 is passed for friendly units and 21 for others. With no target, the aim
					// point is already the point stats[14] ahead of the turret, set by updateAim.
					Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[7], this.aimX, this.aimY, this.isFriendly() ? 25 : 21, this.stats[9]);
				} else if (this.turret[15] == this.turret[16]) {
					Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[7], this.aimX, this.aimY, this.isFriendly() ? 25 : 21, this.stats[9]);
				} else {
					// turret not yet aligned: shoot straight ahead at full range
					short angle = this.getAimAngle();
					int targetX = this.attrs[8] + MathUtil.projectX(this.stats[14], angle);
					int targetY = this.attrs[9] + MathUtil.projectY(this.stats[14], angle);
					Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[7], targetX, targetY, this.isFriendly() ? 25 : 21, this.stats[9]);
				}
			} else if (this.chargeTick < this.stats[8]) {
				++this.chargeTick;
			}
		}

	}

	public boolean isRangedReady() {
		// The secondary weapon needs stats[10] >= 0, a ranged target, and reloadTick at stats[11]
		// or more. There is no heading or random check.
		if (this.stats[10] >= 0) {
			if (this.rangedTargetId != -1) {
				if (this.reloadTick >= this.stats[11]) {
					return true;
				}

				return false;
			}
		} else {
			return false;
		}

		return false;
	}

	public void startRangedAttack() {
		this.shooting = true;
		this.reloadTick = 0;
	}

	public void performRangedAttack() {
		if (this.stats[10] >= 0) {
			// A ready check and the shot happen in the same tick. Because shooting is cleared each
			// update, the reload counter restarts, and shots come once every stats[11] + 1 ticks
			// at most.
			if (this.isRangedReady()) {
				this.startRangedAttack();
			}

			if (this.shooting) {
				this.reloadTick = 0;
				if (this.stats[19] == 0) {
					// The secondary weapon fires from an offset keyed to the hull heading
					// attrs[15], not the turret. It aims at the target's current position.
					this.frameRect = getOffsetRect(this.attrs[6], (short) 4, this.attrs[15], this.attrs[8], this.attrs[9]);
				} else if (this.stats[19] == 1) {
					this.frameRect = getOffsetRect(this.attrs[6], (short) 3, this.attrs[15], this.attrs[8], this.attrs[9]);
				}

				Projectile.fire(this.frameRect[0], this.frameRect[1], this.stats[10], Game.sprites[this.rangedTargetId].attrs[8], Game.sprites[this.rangedTargetId].attrs[9], this.isFriendly() ? 25 : 21, this.stats[12]);
			} else if (this.reloadTick < this.stats[11]) {
				++this.reloadTick;
			}
		}

	}

	// rotates the body one step (of 8) toward attrs[16]; true once aligned
	public boolean turnHull() {
		// The hull takes the shorter way round. For example, going from 7 to 1 gives a difference
		// of 6, which is more than 4, so it steps up, wrapping 7 to 0 and then to 1.
		if (this.attrs[15] != this.attrs[16]) {
			if (this.attrs[16] > this.attrs[15] && this.attrs[16] - this.attrs[15] <= 4 || this.attrs[16] < this.attrs[15] && this.attrs[15] - this.attrs[16] > 4) {
				// A step happens only once headingTick reaches stats[18], so a value of 0 turns
				// every tick. The tick that lands on the target still returns false, and true
				// comes on the next call.
				if (this.headingTick >= this.stats[18]) {
					++this.attrs[15];
					this.headingTick = 0;
				}

				if (this.attrs[15] > 7) {
					this.attrs[15] = 0;
				}
			} else {
				if (this.headingTick >= this.stats[18]) {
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

	// rotates the turret one step (of 16) toward its target; true once aligned
	public boolean turnTurret() {
		if (this.stats[19] == 0) {
			if (this.attackTargetId == -1) {
				// With no attack target, the turret follows the hull's wanted heading, doubled to
				// map 8 directions onto 16.
				this.turret[16] = (short) (2 * this.attrs[16]);
			} else {
				this.turret[16] = this.directionTo(this.aimX, this.aimY, 16);
			}

			if (this.turret[15] != this.turret[16]) {
				// This works like turnHull over 16 directions, with 8 as the half turn, paced by
				// stats[17].
				if (this.turret[16] > this.turret[15] && this.turret[16] - this.turret[15] <= 8 || this.turret[16] < this.turret[15] && this.turret[15] - this.turret[16] > 8) {
					if (this.turretTick >= this.stats[17]) {
						++this.turret[15];
						this.turretTick = 0;
					}

					if (this.turret[15] > 15) {
						this.turret[15] = 0;
					}
				} else {
					if (this.turretTick >= this.stats[17]) {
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
			// Fixed turrets copy the hull heading at once and always report aligned.
			this.turret[16] = this.attrs[15];
			this.turret[15] = this.turret[16];
			return true;
		}
	}

	public void updateAim() {
		// The aim point is the player, or a point stats[14] ahead along the turret when there is
		// no target, or the target sprite's position.
		if (this.attackTargetId == -2) {
			this.aimX = Game.player.attrs[8];
			this.aimY = Game.player.attrs[9];
		} else if (this.attackTargetId == -1) {
			short angle = this.getAimAngle();
			this.aimX = this.attrs[8] + MathUtil.projectX(this.stats[14], angle);
			this.aimY = this.attrs[9] + MathUtil.projectY(this.stats[14], angle);
		} else {
			this.aimX = Game.sprites[this.attackTargetId].attrs[8];
			this.aimY = Game.sprites[this.attackTargetId].attrs[9];
		}

	}

	public void updateChasePosition() {
		// -1000 marks no chase target for chooseAction. Other values read live sprite positions
		// through the slot in nearbyTargets.
		if (this.nearestEnemySlot == -1) {
			this.chaseX = -1000;
			this.chaseY = -1000;
		} else if (this.nearestEnemySlot == -2) {
			this.chaseX = Game.player.attrs[8];
			this.chaseY = Game.player.attrs[9];
		} else {
			this.chaseX = Game.sprites[this.nearbyTargets[this.nearestEnemySlot]].attrs[8];
			this.chaseY = Game.sprites[this.nearbyTargets[this.nearestEnemySlot]].attrs[9];
		}
	}

	public void scanNearbyTargets() {
		for (int i = 0; i < this.nearbyTargets.length; ++i) {
			this.nearbyTargets[i] = -1;
		}

		this.nearestEnemySlot = -1;
		// The sector test always uses angle 0 with stats[22] and stats[23], whatever way the unit
		// faces.
		int angle = 0;
		int i;
		if (this.isEnemy()) {
			for (i = 0; i < Game.friendlyCount; ++i) {
				if (Game.sprites[Game.friendlyIds[i]] != null && Game.sprites[Game.friendlyIds[i]].isFriendly() && Game.sprites[Game.friendlyIds[i]].isSelectable() && MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[22], this.stats[23], Game.sprites[Game.friendlyIds[i]].attrs[8], Game.sprites[Game.friendlyIds[i]].attrs[9])) {
					this.addNearbyTarget(Game.friendlyIds[i]);
				}
			}
		} else if (this.isFriendly()) {
			for (i = 0; i < Game.enemyCount; ++i) {
				if (Game.sprites[Game.enemyIds[i]] != null && Game.sprites[Game.enemyIds[i]].isEnemy() && Game.sprites[Game.enemyIds[i]].isSelectable() && MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[22], this.stats[23], Game.sprites[Game.enemyIds[i]].attrs[8], Game.sprites[Game.enemyIds[i]].attrs[9])) {
					this.addNearbyTarget(Game.enemyIds[i]);
				}
			}
		}

		// The player is tested separately for every unit. Enemies use the result as a target, and
		// friendlies use it to follow.
		this.playerInRange = MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[22], this.stats[23], Game.player.attrs[8], Game.player.attrs[9]);
		this.selectTarget(false);
	}

	public void addNearbyTarget(int id) {
		// The first free slot wins, so ids keep scan order. A full list silently drops further
		// ids.
		for (int i = 0; i < this.nearbyTargets.length; ++i) {
			if (this.nearbyTargets[i] == -1) {
				this.nearbyTargets[i] = id;
				break;
			}
		}

	}

	public void selectTarget(boolean skip) {
		if (!skip) {
			// With no sprite candidates, the player is the target if in range, else there is none.
			if (this.nearbyTargets[0] == -1) {
				this.targetId = -1;
				this.nearestEnemySlot = -1;
				if (this.playerInRange) {
					this.targetId = -2;
					this.nearestEnemySlot = -2;
				}
			} else {
				int nearestDistance = 100000;
				int distance = 0;
				this.nearestEnemySlot = -1;

				// Distances are whole-number Euclidean distances. A strict less-than means the
				// earliest slot wins ties. Candidates 100000 or more away are never picked.
				for (int i = 0; i < this.nearbyTargets.length && this.nearbyTargets[i] != -1; ++i) {
					distance = MathUtil.sqrt(Math.abs((this.attrs[8] - Game.sprites[this.nearbyTargets[i]].attrs[8]) * (this.attrs[8] - Game.sprites[this.nearbyTargets[i]].attrs[8]) + (this.attrs[9] - Game.sprites[this.nearbyTargets[i]].attrs[9]) * (this.attrs[9] - Game.sprites[this.nearbyTargets[i]].attrs[9])));
					if (distance < nearestDistance) {
						nearestDistance = distance;
						this.nearestEnemySlot = i;
						this.targetId = this.nearbyTargets[i];
					}
				}

				if (this.playerInRange) {
					distance = MathUtil.sqrt(Math.abs((this.attrs[8] - Game.player.attrs[8]) * (this.attrs[8] - Game.player.attrs[8]) + (this.attrs[9] - Game.player.attrs[9]) * (this.attrs[9] - Game.player.attrs[9])));
					// Enemies switch to the player only if the player is strictly nearer. For
					// example, sprites at 40 and 25 and the player at 30 leave slot 1 chosen.
					// Unarmed friendlies always switch to the player when in range.
					if (this.isEnemy()) {
						if (distance < nearestDistance) {
							this.nearestEnemySlot = -2;
							this.targetId = -2;
						}
					} else if (this.isFriendly() && this.stats[7] == -1 && this.stats[10] == -1) {
						this.nearestEnemySlot = -2;
						this.targetId = -2;
					}
				}
			}

		}
	}

	public void scanAttackTargets() {
		// Skipped for units without a main weapon, so their attack target fields keep their old
		// values.
		if (this.stats[7] != -1) {
			for (int i = 0; i < this.attackTargetIds.length; ++i) {
				this.attackTargetIds[i] = -1;
			}

			this.attackTargetIndex = -1;
			// Candidates must lie in the sector of stats[13] and stats[14] along the current
			// turret direction, so turning the turret changes what can be targeted.
			short angle = this.getAimAngle();
			int i;
			if (this.isFriendly()) {
				for (i = 0; i < Game.enemyCount; ++i) {
					if (Game.sprites[Game.enemyIds[i]] != null && Game.sprites[Game.enemyIds[i]].isEnemy() && Game.sprites[Game.enemyIds[i]].isSelectable() && MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[13], this.stats[14], Game.sprites[Game.enemyIds[i]].attrs[8], Game.sprites[Game.enemyIds[i]].attrs[9])) {
						this.addAttackTarget(Game.enemyIds[i]);
					}
				}
			} else if (this.isEnemy()) {
				for (i = 0; i < Game.friendlyCount; ++i) {
					if (Game.sprites[Game.friendlyIds[i]] != null && Game.sprites[Game.friendlyIds[i]].isFriendly() && Game.sprites[Game.friendlyIds[i]].isSelectable() && MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[13], this.stats[14], Game.sprites[Game.friendlyIds[i]].attrs[8], Game.sprites[Game.friendlyIds[i]].attrs[9])) {
						this.addAttackTarget(Game.friendlyIds[i]);
					}
				}
			}

			// Only enemies test the player here. For friendlies the flag is always false.
			if (this.isEnemy()) {
				this.enemyInRange = MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[13], this.stats[14], Game.player.attrs[8], Game.player.attrs[9]);
			} else {
				this.enemyInRange = false;
			}

			this.selectAttackTarget(false);
		}
	}

	public void addAttackTarget(int id) {
		for (int i = 0; i < this.attackTargetIds.length; ++i) {
			if (this.attackTargetIds[i] == -1) {
				this.attackTargetIds[i] = id;
				break;
			}
		}

	}

	public void selectAttackTarget(boolean skip) {
		if (!skip) {
			int found;
			if (this.attackTargetIds[0] != -1) {
				found = 0;

				// keep the current target while it is still in range
				for (int i = 0; i < this.attackTargetIds.length && this.attackTargetIds[i] != -1; ++i) {
					if (this.attackTargetIds[i] == this.attackTargetId) {
						found = found == 0 ? 1 : 0;
						this.attackTargetIndex = i;
						break;
					}
				}

				// When the old target is gone, the first candidate takes over.
				if (found == 0) {
					this.attackTargetId = this.attackTargetIds[0];
					this.attackTargetIndex = 0;
				}

				// The player in range beats any sprite, with index -2 as well.
				if (this.enemyInRange) {
					this.attackTargetId = -2;
					this.attackTargetIndex = -2;
				}
			} else {
				this.attackTargetId = -1;
				this.attackTargetIndex = -1;
				if (this.enemyInRange) {
					this.attackTargetId = -2;
					this.attackTargetIndex = -2;
				}
			}

		}
	}

	public short getAimAngle() {
		short angle;
		if (this.stats[19] == 0) {
			// The turret direction is turned into an angle over 16 sectors for variant 0 and over
			// 8 for variant 1, matching how turnTurret counts.
			angle = angleOfDirection(this.turret[15], 16);
		} else {
			angle = angleOfDirection(this.turret[15], 8);
		}

		return angle;
	}

	public void scanRangedTargets() {
		if (this.stats[10] != -1) {
			for (int i = 0; i < this.rangedTargetIds.length; ++i) {
				this.rangedTargetIds[i] = -1;
			}

			// Secondary targets are searched along the hull heading with stats[15] and stats[16],
			// and only among sprites whose class has flag 8. The player is not considered.
			short angle = this.getHeadingAngle();
			if (this.isFriendly()) {
				for (int i = 0; i < Game.enemyCount; ++i) {
					if (Game.sprites[Game.enemyIds[i]] != null && Game.sprites[Game.enemyIds[i]].isEnemy() && Game.sprites[Game.enemyIds[i]].isSelectable() && classHasFlag(Game.sprites[Game.enemyIds[i]], 8) && MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[15], this.stats[16], Game.sprites[Game.enemyIds[i]].attrs[8], Game.sprites[Game.enemyIds[i]].attrs[9])) {
						this.addRangedTarget(Game.enemyIds[i]);
					}
				}
			} else if (this.isEnemy()) {
				for (int i = 0; i < Game.friendlyCount; ++i) {
					if (Game.sprites[Game.friendlyIds[i]] != null && Game.sprites[Game.friendlyIds[i]].isFriendly() && Game.sprites[Game.friendlyIds[i]].isSelectable() && classHasFlag(Game.sprites[Game.friendlyIds[i]], 8) && MathUtil.inSector(angle, this.attrs[8], this.attrs[9], this.stats[15], this.stats[16], Game.sprites[Game.friendlyIds[i]].attrs[8], Game.sprites[Game.friendlyIds[i]].attrs[9])) {
						this.addRangedTarget(Game.friendlyIds[i]);
					}
				}
			}

			this.selectRangedTarget();
		}
	}

	public void addRangedTarget(int id) {
		for (int i = 0; i < this.rangedTargetIds.length; ++i) {
			if (this.rangedTargetIds[i] == -1) {
				this.rangedTargetIds[i] = id;
				break;
			}
		}

	}

	public void selectRangedTarget() {
		// Unlike the main weapon, there is no preference for the previous target. The first
		// candidate is taken each tick.
		if (this.rangedTargetIds[0] == -1) {
			this.rangedTargetId = -1;
		} else {
			this.rangedTargetId = this.rangedTargetIds[0];
		}

	}

	public short getHeadingAngle() {
		return angleOfDirection(this.attrs[15], 8);
	}

	// rams units that overlap this one
	public void attackNearby() {
		// Hits use hitType 2, so takeHit applies the 1000 damage with no knockback or hurt state.
		// Targets must be on the other side, selectable, and have class flag 2. The unit itself
		// and null entries are skipped.
		short[] ids = Level.getSpritesAt(this.attrs[8], this.attrs[9]);
		if (ids != null) {
			for (int i = 0; i < ids.length; ++i) {
				Sprite other = Game.getSprite(ids[i]);
				if (other != this && other != null) {
					if (this.isFriendly()) {
						if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[0], this.attrs[9] + this.bounds[1], 2, 1000);
						} else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[2], this.attrs[9] + this.bounds[3], 2, 1000);
						} else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[0], this.attrs[9] + this.bounds[3], 2, 1000);
						} else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[2], this.attrs[9] + this.bounds[1], 2, 1000);
						} else if (!other.isFriendly() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8], this.attrs[9], 2, 1000);
						}
					} else if (this.isEnemy()) {
						if (!other.isEnemy() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[0], this.attrs[9] + this.bounds[1], 2, 1000);
						} else if (!other.isEnemy() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[2], this.attrs[9] + this.bounds[3], 2, 1000);
						} else if (!other.isEnemy() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[0], this.attrs[9] + this.bounds[3], 2, 1000);
						} else if (!other.isEnemy() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8] + this.bounds[2], this.attrs[9] + this.bounds[1], 2, 1000);
						} else if (!other.isEnemy() && other.isSelectable() && classHasFlag(other, 2)) {
							other.takeHit(this.attrs[8], this.attrs[9], 2, 1000);
						}
					}
				}
			}
		}

	}

	public final short directionTo(int x, int y, int divisions) {
		// The vector from this unit to the point is quantized into the given number of sectors, 8
		// for the hull or 16 for the turret.
		return quantizeAngle(x - this.attrs[8], y - this.attrs[9], divisions);
	}

	public void clearFlags() {
		// Runs at the start of each update's state handling, so the draw flags never carry over to
		// a second tick.
		this.shooting = false;
		this.charging = false;
	}

	public final boolean overlapsBody() {
		Sprite player = Game.player;
		// A body blocks only if it is placed (flag 16), its class has flag 32, and its bounds
		// intersect this unit's. The player is checked first.
		if (player != null && player != this && player.hasFlag(16) && classHasFlag(player, 32) && MathUtil.intersects(this.bounds, player.bounds)) {
			return true;
		} else {
			// The loop counts down and stops before index 0, so Game.sprites[0] is never checked.
			for (int i = Game.sprites.length; --i > 0;) {
				Sprite other = Game.sprites[i];
				if (other != null && other != this && other.hasFlag(16) && classHasFlag(other, 32) && MathUtil.intersects(this.bounds, other.bounds)) {
					return true;
				}
			}

			return false;
		}
	}
}
