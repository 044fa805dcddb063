/*
 * Base type for game units whose state lives mostly in the short array attrs (class, flags, state,
 * animation, position, facing) and in a stats array (health, step length, speed mode). attach
 * keeps the array, registers the unit with Game, builds its bounds and then calls the subclass
 * hook initType. update then runs each tick and dispatches on the state stored by setState to
 * overridable hooks; state 6 drives the walk set up by moveTo. Movement proposes nextX/nextY
 * through stepInDirection, then checks tiles and, for some classes, overlaps with other sprites'
 * bounds before committing. Recorded paths, animation boxes, markers, health bars, effects and
 * floaters are replayed or drawn from the Game tables.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
  /**
   * Called last in attach, after the position, home point and bounds are set, so an implementation
   * may read attrs and bounds.
   */
  public abstract void initType();
  
  /**
   * Index 0 selects the Game class tables, 2 holds the flag bits, 3 the state, 4 the speed, 6 the
   * animation slot, 7 the action, 8 and 9 the x and y position, 10 to 13 the frame rectangle and
   * 15 the facing.
   */
  public short[] attrs; 
  /**
   * Index 0 is current health, kept in 0..stats[1] by clampHealth, 1 is maximum health, 2 the step
   * length used by stepInDirection and 6 a mode read by setDefaultSpeed and setState. isSelectable
   * and paintHealthBar accept null here; addHealth, stepInDirection and the speed code require it
   * to be set.
   */
  public short[] stats; 
  
  /**
   * Copied from the position in attach; nothing in this class writes it afterwards.
   */
  public short homeX;
  public short homeY;
  
  /**
   * Offsets from the position in the order left, top, right, bottom; at position (100, 50) it
   * gives bounds (90, 40, 104, 54).
   */
  public static final short[] DEFAULT_BOX = {
    -10, -10, 4, 4
   };
  
  /**
   * World-space box in the same order, rewritten by toWorldBox and shifted by moveBox; slideAlong
   * tests it against other sprites' bounds, so movement code must keep it in step with attrs[8]
   * and attrs[9].
   */
  public short[] bounds = new short[4]; 
  public int hitTimer; 
  /**
   * Candidate position written by stepInDirection, then checked by tryMove or stepToward before
   * setPosition commits it.
   */
  public short nextX; 
  public short nextY;
  /**
   * State held before the latest setState call.
   */
  public short prevState; 
  /**
   * Reset to 0 by every setState call, including one that re-enters the same state.
   */
  public short stateTime; 
  /**
   * Index 0 is the frame passed to getRect, draw and getFrameDuration; both entries are handed to
   * Animation.nextFrame in playAnimation. setFrame zeroes both and isIdle reports when both are
   * zero.
   */
  public short[] frameInfo = new short[2]; 
  
  /**
   * Walk destination, the facing taken on arrival and the count of tile-blocked steps, all set by
   * moveTo and read by updateMove and stepToward.
   */
  public short targetX; 
  public short targetY; 
  public short arrivalFacing; 
  public int blockedCount; 
  /**
   * Number of sprites walking with a boost (flag 2048): moveTo adds one and updateMove subtracts
   * one when that walk ends. As a byte it wraps after 127.
   */
  public static byte boostedCount;
  
  /**
   * Reused on every getFrameRect call, so a caller holding the returned array sees it overwritten
   * by the next call.
   */
  public short[] frameRect = new short[4]; 
  
  public byte[][] animData;
  public byte[][] levelData;
  public short count;
  public short timer = 0;
  public byte[] buffer;
  public boolean ready;
  public boolean active;
  
  public Vector pending = new Vector();
  
  /**
   * Ten slots; addEffect fills the lowest free one and paintEffects frees a slot once its effect's
   * draw reports it finished.
   */
  public Effect[] effects = new Effect[10]; 
  
  /**
   * Selects the path in Game.paths for the current level; followPath sets it to -1 on a record
   * with the end bit 8.
   */
  public int pathIndex;
  /**
   * Record index kept between followPath calls, so each search starts where the last one stopped
   * and walks forward or back from there.
   */
  public int pathStep = 0; 
  
  /**
   * Slots parallel to floaterData; updateFloaters sets the array to null once every slot is empty.
   */
  public Effect[] floaters;
  
  /**
   * Per slot: [0] a countdown that picks the floater's action, [1] speed, [2] speed change per
   * update, [3] and [4] world x and y, [5] the angle passed to MathUtil.projectX and projectY.
   */
  public int[][] floaterData;
  
  public int layer = -1;
  
  public Sprite() {}
  
  public void attach(short[] data)
  {
    // The given array is kept, not copied, so later writes to attrs land in the caller's array;
    // bounds start from DEFAULT_BOX and initType runs last.
    attrs = data;
    
    Game.registerUnit(this);
    homeX = attrs[8];
    homeY = attrs[9];
    toWorldBox(DEFAULT_BOX);
    
    initType();
  }
  
  /**
   * Clears only the active flag and the pending queue; position, state and flags in attrs stay as
   * they are.
   */
  public void reset() {
    active = false;
    pending.removeAllElements();
  }
  
  /**
   * Flag bits live in attrs[2]: 8 and 16 are both needed by isSelectable and 16 also lets a unit
   * block others, 32 and 64 mean friendly, 128 and 256 enemy, 512 walking to a target, 1024 done
   * and 2048 a boosted walk.
   */
  public final void addFlag(int flag)
  {
    attrs[2] |= flag;
  }
  
  public final void clearFlag(int flag)
  {
    attrs[2] &= ~flag;
  }
  
  public final boolean hasFlag(int flag)
  {
    return (attrs[2] & flag) != 0;
  }
  
  /**
   * Reads the class-wide flag table indexed by attrs[0], not the per-unit bits in attrs[2].
   */
  public static final boolean classHasFlag(Sprite sprite, int flag)
  {
    return (Game.classFlags[sprite.attrs[0]] & flag) != 0;
  }
  
  public final short[] getFrameRect()
  {
    frameRect[0] = attrs[10];
    frameRect[1] = attrs[11];
    frameRect[2] = attrs[12];
    frameRect[3] = attrs[13];
    return frameRect;
  }
  
  /**
   * Rectangle kind 2 of the given animation, action and frame, moved by (x, y) through
   * MathUtil.translate.
   */
  public static final short[] getOffsetRect(short animId, short action, short frame, int x, int y)
  {
    short[] box = Game.animations[animId].getRect((byte)2, 
      action, frame);
    MathUtil.translate(box, x, y);
    return box;
  }
  
  /**
   * Same steps as getBox but reading rectangle kind 2 instead of kind 1.
   */
  public final short[] getBodyBox()
  {
    Animation anim = Game.animations[attrs[6]];
    short[] box = anim.getRect((byte)2, 
      attrs[7], frameInfo[0]);
    
    // facing 2 shifts the box by the absolute sum of its horizontal edges
    if (((box[0] != 0) || (box[0] != box[2])) && 
      (attrs[15] == 2))
    {
      // Example: left -10 and right 4 sum to -6, so both edges move by 6 to -4 and 10, the same
      // span reflected about the position. The test above skips the shift only for a box whose
      // left and right are both 0.
      short shift = (short)(box[0] + box[2]);
      if (shift < 0) {
        shift = (short)-shift;
      }
      box[0] += shift;
      box[2] += shift;
    }
    
    // Turns the offsets into world coordinates using the current position.
    MathUtil.translate(box, attrs[8], attrs[9]);
    
    return box;
  }
  
  /**
   * Rectangle kind 1 of the current action and frame, adjusted for facing 2 and placed at the
   * current position; paintMarker places its icon from it.
   */
  public final short[] getBox()
  {
    Animation anim = Game.animations[attrs[6]];
    short[] box = anim.getRect((byte)1, 
      attrs[7], frameInfo[0]);
    
    // facing 2 shifts the box by the absolute sum of its horizontal edges
    if (((box[0] != 0) || (box[0] != box[2])) && 
      (attrs[15] == 2))
    {
      short shift = (short)(box[0] + box[2]);
      if (shift < 0) {
        shift = (short)-shift;
      }
      box[0] += shift;
      box[2] += shift;
    }
    
    MathUtil.translate(box, attrs[8], attrs[9]);
    
    return box;
  }
  
  /**
   * Rebuilds bounds from frame 0 of the given action without changing attrs[7].
   */
  public void applyAnim(int action)
  {
    short[] box = getAnimation().getRect((byte)1, action, 0);
    
    toWorldBox(box);
  }
  
  /**
   * Rebuilds bounds from the current action and frame; unlike getBox it does not apply the facing
   * 2 shift.
   */
  public void offsetBounds()
  {
    toWorldBox(getAnimation().getRect((byte)1, attrs[7], frameInfo[0]));
  }
  
  /**
   * Writes into and returns the bounds field itself, so the result changes with the next call or
   * move.
   */
  public short[] toWorldBox(short[] box)
  {
    bounds[0] = (short)(attrs[8] + box[0]);
    bounds[1] = (short)(attrs[9] + box[1]);
    bounds[2] = (short)(attrs[8] + box[2]);
    bounds[3] = (short)(attrs[9] + box[3]);
    return bounds;
  }
  
  /**
   * Shifts bounds without touching attrs; slideAlong and stepToward call it so the box follows
   * position changes.
   */
  public final void moveBox(int dx, int dy)
  {
    bounds[0] += dx;
    bounds[1] += dy;
    bounds[2] += dx;
    bounds[3] += dy;
  }
  
  /**
   * Asks Game.loadActor to load the unit when attrs[5] is not negative and it is not ready yet.
   * True only when this call made it ready; a unit already ready gives false.
   */
  public final boolean tryLoad()
  {
    if ((attrs[5] > -1) && (!ready)) {
      Game.loadActor(this);
      if (ready) {
        return true;
      }
    }
    return false;
  }
  
  public void setSpeed(short speed)
  {
    attrs[4] = speed;
  }
  
  /**
   * Speed 50 for stats[6] equal to 1 or 2, otherwise 0. Speed 100 is the value that makes tryMove
   * skip its collision checks.
   */
  public void setDefaultSpeed()
  {
    if ((stats[6] == 1) || (stats[6] == 2)) {
      attrs[4] = 50;
    } else {
      attrs[4] = 0;
    }
  }
  
  /**
   * States 0 to 6 map to the hooks below and any other value does nothing. Exceptions from a hook
   * are printed and swallowed, and the result is true in every case.
   */
  public boolean update()
  {
    try
    {
      switch (attrs[3]) {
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
      case 4: 
        deadState();
        break;
      case 5: 
        resetStatus();
        break;
      case 6: 
        returnState();
      }
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return true;
  }
  
  public void idleState() {}
  
  public void walkState() {}
  
  /**
   * State 6 is the walk started by moveTo; each update moves one step toward the target.
   */
  public void returnState()
  {
    updateMove();
  }
  
  public void attackState() {}
  
  public void hurtState() {}
  
  /**
   * Clears flags 8 and 16 on every update in state 5, which makes isSelectable false and stops
   * this unit blocking others in slideAlong.
   */
  public void resetStatus()
  {
    clearFlag(8);
    clearFlag(16);
  }
  
  public void deadState() {}
  
  /**
   * Flag 1024 is set by setState(4); it hides the health bar and blocks selection.
   */
  public void markDone()
  {
    addFlag(1024);
  }
  
  public boolean isDone()
  {
    return hasFlag(1024);
  }
  
  // Path records are 9 bytes: time (2), frame (1), marker (1), x (2), y (2), flags (1).
  public void followPath()
  {
    // The search below steps one record at a time, so it assumes record times increase along the
    // path.
    byte[] path = Game.paths[Game.currentLevel][pathIndex];
    int records = path.length / 9;
    int j;
    
    while (true) {
      j = pathStep * 9;
      // Flag byte: bit 1 gives facing 2 (else 0), bits 2 and 4 both clear make the unit solid with
      // flag 16, either one set clears flags 16 and 8, and bit 8 ends the path.
      byte b = path[(j + 8)];
      
      // An exact time match applies the record only when Game.pathTick is a multiple of 3, then
      // leaves the loop for interpolation.
      if (Game.pathFrame == Game.readShort(path[j], 
        path[(j + 1)])) {
        if (Game.pathTick % 3 == 0) {
          if (((b & 0x2) != 2) && ((b & 0x4) != 4)) {
            addFlag(16);
          }
          else {
            clearFlag(16);
            clearFlag(8);
          }
          if ((b & 0x1) == 1) {
            setFacing(2);
          }
          else {
            setFacing(0);
          }
          if ((b & 0x8) == 8) {
            pathIndex = -1;
            return;
          }
          int m = path[(j + 2)] & 0xFF;
          
          attrs[8] = 
            Game.readShort(path[(j + 4)], 
            path[(j + 4 + 1)]);
          
          attrs[9] = 
            Game.readShort(path[(j + 6)], 
            path[(j + 6 + 1)]);
          
          byte marker = path[(j + 3)];
          
          int hasMarker = marker >= 0 ? 1 : 0;
          
          // Only units whose class type is 72 publish the record's marker to Game.pathMarker; a
          // negative marker byte is stored as -1.
          if (Game.classTypes[attrs[0]] == 72) {
            if (hasMarker != 0) {
              Game.pathMarker = marker;
            } else {
              Game.pathMarker = -1;
            }
          }
          
          // The record's frame byte becomes the action in attrs[7], restarting it at frame 0.
          setFrame((short)m);
        }
        break;
      }
      
      // Stop searching when the frame is past the last record, or strictly between this record and
      // the next; the first test short-circuits, so the next record is not read past the end.
      if ((Game.pathFrame > 
        Game.readShort(path[(path.length - 9)], 
        path[(path.length - 9 + 1)])) || 
        ((Game.pathFrame > 
        Game.readShort(path[j], 
        path[(j + 1)])) && 
        (Game.pathFrame < 
        Game.readShort(path[(j + 9)], 
        path[(j + 9 + 1)])))) {
        break;
      }
      
      // Before this record: step back. Falling before the first record hides the unit by clearing
      // flag 16 and restarts at record 0.
      if (Game.pathFrame < 
        Game.readShort(path[j], 
        path[(j + 1)])) {
        pathStep -= 1;
        if (pathStep < 0) {
          clearFlag(16);
          pathStep = 0;
          return;
        }
        continue;
      }
      
      // At or past the next record's time: step forward and test again.
      if (Game.pathFrame >= 
        Game.readShort(path[(j + 9)], 
        path[(j + 9 + 1)])) {
        pathStep += 1;
      }
    }
    
    // interpolate between the current record and the next one
    if (pathStep < records - 1) {
      short s1 = Game.readShort(path[(j + 4)], 
        path[(j + 4 + 1)]);
      
      short s3 = Game.readShort(path[(j + 6)], 
        path[(j + 6 + 1)]);
      
      short s5 = Game.readShort(path[(j + 4 + 9)], 
        path[(j + 4 + 9 + 1)]);
      
      short s7 = Game.readShort(path[(j + 6 + 9)], 
        path[(j + 6 + 9 + 1)]);
      
      // Time is counted in path ticks at three per path frame. Example: records at frames 10 and
      // 12 with x 100 and 160 give n = 6; at pathTick 33, k = 3 and x = 100 + 60 * 3 / 6 = 130.
      int n = (Game.readShort(path[(j + 9)], 
        path[(j + 9 + 1)]) - 
        Game.readShort(path[j], 
        path[(j + 1)])) * 
        3;
      int k = Game.pathTick - 
        Game.readShort(path[j], 
        path[(j + 1)]) * 
        3;
      
      attrs[8] = ((short)(s1 + (s5 - s1) * k / n));
      attrs[9] = ((short)(s3 + (s7 - s3) * k / n));
    }
  }
  
  /**
   * Draws the current action and frame at the given screen point; a negative animation slot or
   * action draws nothing, and a missing animation is reported on the console instead of thrown.
   */
  public void paint(Graphics g, int x, int y)
  {
    try
    {
      short animID = attrs[6];
      if (animID < 0)
        return;
      Animation anima = Game.animations[animID];
      
      if (anima == null) {
        System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + 
          attrs[1] + 
          "\n\tclassID=" + 
          attrs[0]);
        return;
      }
      
      if (attrs[7] < 0)
        return;
      anima.draw(g, attrs[7], frameInfo[0], x, y, false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void paintMarker(Graphics g, int renderOffsetX, int renderOffsetY)
  {
    // Only units with flag 256 or 64 get a marker; 256 picks icon 78 and takes precedence over 64,
    // which picks icon 76.
    if ((hasFlag(256)) || (hasFlag(64)))
    {
      short[] boxHit = getBox();
      // Removes the position and adds the render offset to get screen coordinates; the bottom edge
      // is not used, so it is left alone.
      boxHit[0] -= attrs[8];
      boxHit[1] -= attrs[9];
      boxHit[2] -= attrs[8];
      boxHit[0] += renderOffsetX;
      boxHit[1] += renderOffsetY;
      boxHit[2] += renderOffsetX;
      // Addition binds tighter than the shift, so this is the midpoint of left and right: 90 and
      // 110 give 100. The icon sits there on the box top.
      int cx = boxHit[0] + boxHit[2] >> 1;
      int y = boxHit[1];
      
      if (hasFlag(256)) {
        Game.drawIcon(g, 78, cx, y);
      }
      else
      {
        Game.drawIcon(g, 76, cx, y);
      }
    }
  }
  
  public final void paintHealthBar(Graphics g, int x, int y)
  {
    if (!GameScreen.showHealthBars) {
      return;
    }
    // Drawn only for units that are not done and carry flag 256 or 64; a zero maximum is rejected
    // below so the scaling never divides by zero.
    if ((hasFlag(1024)) || (
      (!hasFlag(256)) && (!hasFlag(64))))
      return;
    if ((stats == null) || (stats[1] == 0)) {
      return;
    }
    
    // The bar is 10 by 2, centred on x and raised 40 above y by w << 2.
    int w = 10;
    
    int h = 2;
    
    x -= w >> 1;
    y -= w << 2;
    
    // Filled width is health scaled to 10 plus one: 30 of 60 gives 6, full health 11 and zero
    // health 1. The fill is red and the outline black.
    int health = stats[0] * w / stats[1];
    health++;
    g.setColor(16711680);
    g.fillRect(x, y, health, h);
    
    g.setColor(0);
    g.drawRect(x, y, w, h);
  }
  
  /**
   * The base version ignores its arguments and reports true; subclasses override it.
   */
  public boolean takeHit(int fromX, int fromY, int hitType, int damage)

  {
    return true;
  }
  
  public final boolean tryMove(int direction)
  {
    short startX = nextX = attrs[8];
    short startY = nextY = attrs[9];
    // Layer 2's start cell is blanked during the checks and the saved value is written back to
    // that same cell at the end, so the layer holds the same values afterwards.
    byte savedCell = TileMap.getCell(2, startX, startY);
    TileMap.setCell(2, startX, startY, (byte)0);
    stepInDirection(direction);
    boolean blockedX = false;
    boolean blockedY = false;
    
    // Speed 100 skips tile and sprite checks. Otherwise each axis is tested alone, x at the old y
    // and y at the old x, so a diagonal step blocked on one axis still slides along the other.
    if (attrs[4] != 100) {
      if (startX != nextX) {
        if (TileMap.isBlocked(nextX, startY)) {
          blockedX = true;
        }
        else {
          blockedX = slideAlong(true, nextX - startX);
        }
      }
      if (startY != nextY) {
        if (TileMap.isBlocked(startX, nextY)) {
          blockedY = true;
        }
        else {
          blockedY = slideAlong(false, nextY - startY);
        }
      }
    }
    
    if (!blockedX) {
      setPosition(nextX, attrs[9]);
    }
    // The second setPosition reads attrs[8] after the first may have changed it, so an unblocked
    // diagonal ends at (nextX, nextY).
    if (!blockedY) {
      setPosition(attrs[8], nextY);
    }
    
    TileMap.setCell(2, startX, startY, savedCell);
    
    // False only when both axes were blocked, which needs a step that changes both; a blocked
    // straight step returns true with the position unchanged.
    if ((blockedX) && (blockedY)) {
      return false;
    }
    return true;
  }
  
  // Moves the box by the delta and undoes it when it hits another solid sprite.
  private boolean slideAlong(boolean horizontal, int delta)
  {
    // Only classes with class flag 32 take part; for all others this check never blocks.
    if (classHasFlag(this, 32))
    {
      int mode = 0;
      boolean blocked = false;
      
      if (mode == 0) {
        // The box moves first so the overlap test uses the candidate position; it stays moved when
        // nothing is hit, matching the position tryMove then sets.
        moveBox(horizontal ? delta : 0, 
          horizontal ? 0 : delta);
      }
      
      int found = 0;
      // Game.player is tested first, then Game.sprites from the last index down to index 1; only
      // others with flag 16 and class flag 32 can block.
      Sprite other = Game.player;
      
      if ((other != null) && (other != this) && 
        (other.hasFlag(16)) && 
        (classHasFlag(other, 
        32))) {
        switch (mode)
        {
        case 0: 
          if (MathUtil.intersects(bounds, other.bounds))
            found = 1;
          break;
        case 1: 
          if (MathUtil.contains(attrs[8], attrs[9], other.bounds[0], 
            other.bounds[1], other.bounds[2], other.bounds[3]))
            found = 1;
          break;
        }
      }
      
      if (found == 0) {
        for (int j = Game.sprites.length; --j > 0;) {
          other = Game.sprites[j];
          if ((other != null) && 
            (other.hasFlag(16)) && 
            (other != this) && 
            (classHasFlag(other, 
            32)))
          {
            switch (mode)
            {
            case 0: 
              if (MathUtil.intersects(bounds, other.bounds)) {
                found = 1;
              }
              break;
            case 1: 
              if (MathUtil.contains(attrs[8], attrs[9], other.bounds[0], 
                other.bounds[1], other.bounds[2], other.bounds[3])) {
                found = 1;
              }
              break;
            }
            
            if (found != 0) break;
          }
        }
      }
      if (found != 0) {
        blocked = true;
        
        if (mode == 0)
        {
          // Undoes the trial shift so bounds still match the unchanged position.
          moveBox(horizontal ? -delta : 0, 
            horizontal ? 0 : -delta);
        }
      }
      
      return blocked;
    }
    
    return false;
  }
  
  // Directions run 0..7; odd directions are diagonal and step one unit less.
  private final void stepInDirection(int direction)
  {
    // Both axes use the step stats[2]. Direction 0 is +y, 2 is +x, 4 is -y, 6 is -x; 1 is +x+y, 3
    // is +x-y, 5 is -x-y, 7 is -x+y. An axis moves only if the result stays strictly between 0 and
    // the map width or height. Example: step 4 in direction 1 adds 3 to x and y. Other values
    // leave nextX and nextY unchanged.
    short stepX = stats[2];
    short stepY = stats[2];
    
    switch (direction)
    {
    case 0: 
      if (nextY < TileMap.height - stepY) {
        nextY = ((short)(nextY + stepY));
      }
      break;
    case 4: 
      if (nextY > stepY) {
        nextY = ((short)(nextY - stepY));
      }
      break;
    case 6: 
      if (nextX > stepX) {
        nextX = ((short)(nextX - stepX));
      }
      break;
    case 2: 
      if (nextX < TileMap.width - stepX) {
        nextX = ((short)(nextX + stepX));
      }
      break;
    case 1: 
      if (nextX < TileMap.width - (stepX - 1)) {
        nextX = ((short)(nextX + (stepX - 1)));
      }
      if (nextY < TileMap.height - (stepY - 1)) {
        nextY = ((short)(nextY + (stepY - 1)));
      }
      break;
    case 3: 
      if (nextY > stepY - 1) {
        nextY = ((short)(nextY - (stepY - 1)));
      }
      if (nextX < TileMap.width - (stepX - 1)) {
        nextX = ((short)(nextX + (stepX - 1)));
      }
      break;
    case 5: 
      if (nextY > stepY - 1) {
        nextY = ((short)(nextY - (stepY - 1)));
      }
      if (nextX > stepX - 1) {
        nextX = ((short)(nextX - (stepX - 1)));
      }
      break;
    case 7: 
      if (nextX > stepX - 1) {
        nextX = ((short)(nextX - (stepX - 1)));
      }
      if (nextY < TileMap.height - (stepY - 1)) {
        nextY = ((short)(nextY + (stepY - 1)));
      }
      break;
    }
  }
  
  public final void addHealth(int amount)
  {
    // Negative amounts deal damage; clampHealth then keeps the result in 0..stats[1].
    stats[0] += amount;
    clampHealth();
  }
  
  /**
   * Called by setState after the new state is stored and by setFacing after the facing is stored.
   */
  public abstract void onStateChanged();
  
  public boolean isSelectable()
  {
    // Health -1 makes a unit unselectable whatever its flags. Otherwise it needs flags 16 and 8,
    // must not be done and must be in a state other than 4 or 5.
    if ((stats != null) && (stats[0] == -1)) {
      return false;
    }
    if ((hasFlag(16)) && (hasFlag(8)) && 
      (!isDone()) && 
      (attrs[3] != 4) && 
      (attrs[3] != 5)) {
      return true;
    }
    return false;
  }
  
  public final void clampHealth()
  {
    if (stats[0] < 0) {
      stats[0] = 0;
    }
    else if (stats[0] > stats[1]) {
      stats[0] = stats[1];
    }
  }
  
  public void setState(short state)
  {
    // prevState must be read before attrs[3] is overwritten. onStateChanged runs with the new
    // state and stateTime already 0; entering state 4 also sets the done flag and, when stats[6]
    // is 2, zero speed.
    prevState = attrs[3];
    
    attrs[3] = state;
    stateTime = 0;
    onStateChanged();
    
    if (state == 4)
    {
      markDone();
      
      if (stats[6] == 2) {
        setSpeed((short)0);
      }
    }
  }
  
  public final void setFacing(int facing)
  {
    // Facing 2 is the value that shifts the boxes in getBox and getBodyBox; every call notifies
    // onStateChanged, even when the facing is unchanged.
    attrs[15] = ((short)facing);
    onStateChanged();
  }
  
  public final void setFrame(short frame)
  {
    // Restarts the action at frame 0, so isIdle reports true until the animation advances.
    attrs[7] = frame;
    frameInfo[1] = 0;
    frameInfo[0] = 0;
  }
  
  public final boolean isIdle()
  {
    return (frameInfo[0] == 0) && (frameInfo[1] == 0);
  }
  
  public final void setPosition(short x, short y)
  {
    // Changes only attrs; bounds must be moved separately with moveBox or rebuilt with toWorldBox.
    attrs[8] = x;
    attrs[9] = y;
  }
  
  public final boolean matchesClassFlag(int flag)
  {
    // Same test as classHasFlag(this, flag).
    return anyBitSet(Game.classFlags[attrs[0]], flag);
  }
  
  public static final boolean anyBitSet(int value, int mask)
  {
    return (value & mask) != 0;
  }
  
  public final void playAnimation()
  {
    // Units whose class has class flag 1 never advance their frame; otherwise Animation.nextFrame
    // is handed frameInfo to advance.
    if (matchesClassFlag(1))
      return;
    short type = attrs[6];
    short animIndex = attrs[7];
    
    if ((type < 0) || (animIndex < 0))
      return;
    Animation anim = Game.animations[type];
    
    if (anim == null) {
      return;
    }
    anim.nextFrame(animIndex, frameInfo);
  }
  
  public final short directionTo(Sprite other)
  {
    int dx = other.attrs[8] - attrs[8];
    int dy = other.attrs[9] - attrs[9];
    
    // 8-way direction from this unit toward the other, as defined by quantizeAngle.
    return quantizeAngle(dx, dy, 8);
  }
  
  public final short directionTo(int x, int y)
  {
    int dx = x - attrs[8];
    int dy = y - attrs[9];
    
    return quantizeAngle(dx, dy, 8);
  }
  
  // Maps the angle of (dx, dy) on a 256-step circle to one of 8 or 16 directions.
  public static final short quantizeAngle(int dx, int dy, int steps)
  {
    int i = MathUtil.angleOf(dx, dy);
    
    switch (steps)
    {
    
    // 16-way sectors are 16 wide and include their upper edge: (56, 72] gives 0, (40, 56] gives 1,
    // (72, 88] gives 15, and angles up to 8 or above 248 give 4.
    case 16: 
      if ((8 >= i) || (i > 24)) {
        if ((24 >= i) || (i > 40)) {
          if ((40 >= i) || (i > 56)) {
            if ((56 >= i) || (i > 72)) {
              if ((72 >= i) || (i > 88)) {
                if ((88 >= i) || (i > 104)) {
                  if ((104 >= i) || (i > 120)) {
                    if ((120 >= i) || (i > 136)) {
                      if ((136 >= i) || (i > 152)) {
                        if ((152 >= i) || (i > 168)) {
                          if ((168 >= i) || (i > 184)) {
                            if ((184 >= i) || (i > 200)) {
                              if ((200 >= i) || (i > 216)) {
                                if ((216 >= i) || (i > 232)) {
                                  if ((232 >= i) || (i > 248)) {
                                    return 4;
                                  }
                                  return 5;
                                }
                                return 6;
                              }
                              return 7;
                            }
                            return 8;
                          }
                          return 9;
                        }
                        return 10;
                      }
                      return 11;
                    }
                    return 12;
                  }
                  return 13;
                }
                return 14;
              }
              return 15;
            }
            return 0;
          }
          return 1;
        }
        return 2;
      }
      return 3;
    
    // 8-way sectors are 32 wide and include their upper edge: (16, 48] gives 1, (48, 80] gives 0,
    // (208, 240] gives 3, and angles up to 16 or above 240 give 2. Example: 70 lies in (48, 80],
    // so 0; these centres match angleOfDirection, where 0 is 64 and 2 is 0.
    case 8: 
      if ((16 >= i) || (i > 48)) {
        if ((48 >= i) || (i > 80)) {
          if ((80 >= i) || (i > 112)) {
            if ((112 >= i) || (i > 144)) {
              if ((144 >= i) || (i > 176)) {
                if ((176 >= i) || (i > 208)) {
                  if ((208 >= i) || (i > 240)) {
                    return 2;
                  }
                  return 3;
                }
                return 4;
              }
              return 5;
            }
            return 6;
          }
          return 7;
        }
        return 0;
      }
      return 1;
    }
    
    // Any step count other than 8 or 16 gives -1.
    return -1;
  }
  
  /**
   * Inverse of quantizeAngle: the centre angle of each sector on the 256-step circle. An unknown
   * direction or step count gives 0.
   */
  public static final short angleOfDirection(int direction, int steps)
  {
    switch (steps) {
    case 16: 
      switch (direction) {
      case 0: 
        return 64;
      case 1: 
        return 48;
      case 2: 
        return 32;
      case 3: 
        return 16;
      case 4: 
        return 0;
      case 5: 
        return 240;
      case 6: 
        return 224;
      case 7: 
        return 208;
      case 8: 
        return 192;
      case 9: 
        return 176;
      case 10: 
        return 160;
      case 11: 
        return 144;
      case 12: 
        return 128;
      case 13: 
        return 112;
      case 14: 
        return 96;
      case 15: 
        return 80;
      }
      return 0;
    
    case 8: 
      switch (direction) {
      case 0: 
        return 64;
      case 1: 
        return 32;
      case 2: 
        return 0;
      case 3: 
        return 224;
      case 4: 
        return 192;
      case 5: 
        return 160;
      case 6: 
        return 128;
      case 7: 
        return 96;
      }
      return 0;
    }
    
    return 0;
  }
  
  public static final byte oppositeDirection(int direction)
  {
    // Adds 4 modulo 8 to reverse an 8-way direction; anything outside 0..7 gives -1.
    switch (direction) {
    case 0: 
      return 4;
    case 1: 
      return 5;
    case 2: 
      return 6;
    case 3: 
      return 7;
    case 4: 
      return 0;
    case 5: 
      return 1;
    case 6: 
      return 2;
    case 7: 
      return 3;
    }
    return -1;
  }
  
  public final int getFrameDuration()
  {
    // attrs[6] must name a loaded animation, since the slot is used without a null check.
    return Game.animations[attrs[6]].getFrameDuration(attrs[7], frameInfo[0]);
  }
  
  public final void moveTo(int x, int y, int finalFacing, boolean boost)
  {
    // Starts state 6, which update advances one step per tick through updateMove until arrival or
    // four blocked steps; the blocked count restarts for each walk.
    targetX = ((short)x);
    targetY = ((short)y);
    arrivalFacing = ((short)finalFacing);
    blockedCount = 0;
    
    addFlag(512);
    setState((short)6);
    
    // A boosted walk swaps the step length for stats[24] on a Warrior or stats[21] on another
    // CombatUnit and sets flag 2048 so updateMove can undo it.
    if (boost)
    {
      if ((this instanceof Warrior)) {
        stats[2] = stats[24];
      }
      else if ((this instanceof CombatUnit)) {
        stats[2] = stats[21];
      }
      
      addFlag(2048);
      boostedCount = ((byte)(boostedCount + 1));
    }
  }
  
  public final void updateMove()
  {
    // Moves along x until aligned, then along y, so the walk is L-shaped; at the target the
    // default 2 is kept.
    short s = 2;
    
    if (attrs[8] < targetX) {
      s = 2;
    }
    else if (attrs[8] > targetX) {
      s = 6;
    }
    else if (attrs[9] < targetY) {
      s = 0;
    }
    else if (attrs[9] > targetY) {
      s = 4;
    }
    
    // Skips a redundant onStateChanged call when the facing already matches.
    if (s != attrs[15]) {
      setFacing(s);
    }
    // stepToward reads attrs[15], the facing just chosen.
    stepToward(attrs[15]);
    
    // stop after four blocked steps or on arrival
    if ((blockedCount == 4) || (
      (attrs[8] == targetX) && (attrs[9] == targetY)))
    {
      setState((short)0);
      setFacing(arrivalFacing);
      clearFlag(512);
      if (hasFlag(2048)) {
        // Ending a boosted walk sets the step length to 0 and releases this unit's share of
        // boostedCount.
        if ((this instanceof Warrior)) {
          stats[2] = 0;
        }
        else if ((this instanceof CombatUnit)) {
          stats[2] = 0;
        }
        clearFlag(2048);
        boostedCount = ((byte)(boostedCount - 1));
      }
    }
  }
  
  private void stepToward(short direction)
  {
    short startX = nextX = attrs[8];
    short startY = nextY = attrs[9];
    // Same blank-and-restore of layer 2's start cell as tryMove.
    byte savedCell = TileMap.getCell(2, startX, startY);
    TileMap.setCell(2, startX, startY, (byte)0);
    stepInDirection(direction);
    // Straight steps are clamped so they never pass the target: x 98, target 100 and step 4 give
    // 100, not 102.
    switch (direction) {
    case 6: 
      if (nextX < targetX) {
        nextX = targetX;
      }
      break;
    case 0: 
      if (nextY > targetY) {
        nextY = targetY;
      }
      break;
    case 2: 
      if (nextX > targetX) {
        nextX = targetX;
      }
      break;
    case 4: 
      if (nextY < targetY) {
        nextY = targetY;
      }
      break;
    }
    
    // Both coordinates are tested together against tiles only; a blocked step counts toward
    // updateMove's limit and leaves position and bounds unchanged.
    if (TileMap.isBlocked(nextX, nextY)) {
      blockedCount += 1;
    }
    else {
      moveBox(nextX - startX, nextY - startY);
      setPosition(nextX, nextY);
    }
    TileMap.setCell(2, startX, startY, savedCell);
  }
  
  public boolean isFriendly()
  {
    // A unit can pass both isFriendly and isEnemy; findNearestTarget checks isEnemy first.
    if ((hasFlag(32)) || (hasFlag(64)))
      return true;
    return false;
  }
  
  public boolean isEnemy()
  {
    if ((hasFlag(128)) || (hasFlag(256)))
      return true;
    return false;
  }
  
  public int addEffect(short animId, short action, int x, int y, int offsetX, int offsetY, boolean worldSpace, byte remaining, int layer)
  {
    // Returns the slot index, or -1 when all ten are taken.
    for (int i = 0; i < effects.length; i++) {
      if (effects[i] == null) {
        effects[i] = new Effect(animId, 
          action, x, y, offsetX, offsetY, 
          worldSpace, remaining, layer);
        
        return i;
      }
    }
    return -1;
  }
  
  public void removeEffect(int index)
  {
    if (effects[index] != null) {
      effects[index] = null;
    }
  }
  
  public void paintEffects(Graphics g, int x, int y, int percent)
  {
    for (int i = 0; i < effects.length; i++) {
      // A slot is freed when its effect's draw returns true; percent is passed through unchanged.
      if ((effects[i] != null) && 
        (effects[i].draw(g, x, y, percent)))
      {
        removeEffect(i);
      }
    }
  }
  
  // Nearest selectable sprite by Manhattan distance.
  public Sprite findNearestTarget()
  {
    Sprite nearest = null;
    int dx = 0;
    int dy = 0;
    // Only targets closer than 10000 can be picked. The strict comparison keeps the first one
    // found on a tie, and each list is scanned from its last entry down.
    int nearestDistance = 10000;
    
    // Enemies search Game.allies and then the friendly id list; friendly units search the enemy id
    // list; a unit that is neither gets null.
    if (isEnemy()) {
      for (int m = Game.allies.length; --m >= 0;) {
        Sprite other = Game.allies[m];
        if ((other != null) && (other.isSelectable()))
        {
          dx = attrs[8] - 
            other.attrs[8];
          dy = attrs[9] - 
            other.attrs[9];
          if (dx < 0) dx = -dx;
          if (dy < 0) { dy = -dy;
          }
          // Example: dx -30 and dy 20 give 50.
          int distance = 
            dx + dy;
          if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = other;
          }
        }
      }
      for (int m = Game.friendlyCount; --m >= 0;) {
        Sprite other = Game.sprites[Game.friendlyIds[m]];
        if ((other != null) && (other.isSelectable()))
        {
          dx = attrs[8] - 
            other.attrs[8];
          dy = attrs[9] - 
            other.attrs[9];
          if (dx < 0) dx = -dx;
          if (dy < 0) { dy = -dy;
          }
          int distance = 
            dx + dy;
          if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = other;
          }
        }
      }
    }
    else {
      if (!isFriendly()) { return null;
      }
      for (int m = Game.enemyCount; --m >= 0;) {
        Sprite other = Game.sprites[Game.enemyIds[m]];
        if ((other != null) && (other.isSelectable()))
        {
          dx = attrs[8] - 
            other.attrs[8];
          dy = attrs[9] - 
            other.attrs[9];
          if (dx < 0) dx = -dx;
          if (dy < 0) { dy = -dy;
          }
          int distance = 
            dx + dy;
          if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = other;
          }
        }
      }
    }
    
    return nearest;
  }
  
  public void updateFloaters()
  {
    if (floaters != null) { int count = 0;
      
      for (int i = 0; i < floaterData.length; i++)
      {
        if (floaters[i] != null)
        {
          // A negative change applies only while speed is positive and a positive change only
          // while speed is below 20, so 18 plus 5 still reaches 23 once.
          if ((floaterData[i][1] > 0) && (floaterData[i][2] < 0)) {
            floaterData[i][1] += floaterData[i][2];
          }
          if ((floaterData[i][1] < 20) && (floaterData[i][2] > 0)) {
            floaterData[i][1] += floaterData[i][2];
          }
          
          // Position advances by the speed along the angle in [5].
          floaterData[i][3] += 
            MathUtil.projectX(floaterData[i][1], 
            floaterData[i][5]);
          
          floaterData[i][4] += 
            MathUtil.projectY(floaterData[i][1], 
            floaterData[i][5]);
          
          // When the countdown is positive and MathUtil.chance(10, 100) holds, the countdown drops
          // by one and the floater restarts with the action for the new value: 2 gives 91, 1 gives
          // 90, 0 gives 92.
          if ((floaterData[i][0] > 0) && (MathUtil.chance(10, 100)))
          {
            floaterData[i][0] -= 1;
            int action = 0;
            switch (floaterData[i][0]) {
            case 2: 
              action = 91;
              break;
            case 1: 
              action = 90;
              break;
            case 0: 
              action = 92;
            }
            
            floaters[i].reinit(Game.imageIds[71], 
              (short)action, floaterData[i][3], floaterData[i][4], 
              false, floaters[i].remaining);
          }
          
          // A floater ends when its speed is no longer positive.
          if (floaterData[i][1] <= 0) {
            floaters[i] = null;
          }
        }
        else
        {
          // Counts slots already empty at the start of this pass; a slot cleared in this pass is
          // counted on the next one.
          count++;
        }
      }
      
      // Dropping the array once every slot is empty lets this method and paintFloaters skip the
      // work.
      if (count == floaters.length) {
        floaters = null;
      }
    }
  }
  
  public void paintFloaters(Graphics g)
  {
    updateFloaters();
    
    // updateFloaters can null the array, so it is tested after that call.
    if (floaters != null) {
      for (int i = 0; i < floaters.length; i++) {
        // World position minus the camera gives the screen position; draw returning true frees the
        // slot.
        if ((floaters[i] != null) && 
          (floaters[i].draw(g, floaterData[i][3] - 
          Game.cameraX, floaterData[i][4] - 
          Game.cameraY, 100)))
        {
          floaters[i] = null;
        }
      }
    }
  }
  
  public final Animation getAnimation()
  {
    // Returns null for a negative slot or an empty one, which is also logged; an exception such as
    // an index past the table is printed and null returned.
    Animation anim = null;
    
    try
    {
      short animID = attrs[6];
      if (animID < 0)
        return null;
      anim = Game.animations[animID];
      
      if (anim == null) {
        System.out.println(">>Debug: getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + 
          attrs[1] + 
          "\n\tclassID=" + 
          attrs[0]);return null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return anim;
  }
  public final void limitHealth() {
    // Same clamp as clampHealth: stats[0] ends in 0..stats[1].
    if (stats[0] < 0) {
      stats[0] = 0;
    }
    else if (stats[0] > stats[1]) {
      stats[0] = stats[1];
    }
  }
  
  public final void setLayer(int value)
  {
    if (layer != value) {
      layer = value;
    }
  }
}
