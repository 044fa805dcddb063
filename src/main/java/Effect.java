/*
 * Plays an animation overlay on one draw layer, either at a world position shifted by the camera
 * or at an offset from a point the caller passes in. Each draw on the matching layer advances
 * frameInfo through the shared animation table and then paints. When frameInfo is back at zero, a
 * cycle has ended, so remaining is counted down. draw returns true once remaining reaches zero,
 * and the caller can then drop the effect or reuse it through reinit.
 */
import javax.microedition.lcdui.Graphics;

public class Effect {
  /**
   * Written by Animation.nextFrame: index 0 is the frame passed to draw, and index 1 is also
   * updated there. Both at zero marks the start of a cycle, which isIdle tests.
   */
  public short[] frameInfo = new short[2];
  public short imageId = 0;
  public short frameIndex = 0;
  public int posX = -100;
  public int posY = -100;
  public boolean worldSpace;
  public int layer = 0;
  public int offsetX = 0;
  public int offsetY = 0;
  /**
   * Cycles left to play. With 1 the effect finishes after one full cycle. A negative start such as
   * -1 only moves further from zero, so draw keeps returning false.
   */
  public int remaining;

  public Effect(short imageId, short frameIndex, int posX, int posY, int offsetX, int offsetY,
      boolean worldSpace, int remaining, int layer) {
    this.imageId = imageId;
    this.frameIndex = frameIndex;
    this.refresh();
    this.posX = posX;
    this.posY = posY;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.worldSpace = worldSpace;
    this.remaining = remaining;
    this.layer = layer;
  }

  public boolean draw(Graphics graphics, int x, int y, int layer) {
    boolean finished = false;
    if (this.layer == layer) {
      // The frame is advanced before painting, so the isIdle check below sees the state that this
      // draw produced.
      this.nextFrame();

      try {
        Animation anim = Game.animations[this.imageId];
        if (this.worldSpace) {
          anim.draw(graphics, this.frameIndex, this.frameInfo[0],
              this.posX - Game.cameraX, this.posY - Game.cameraY, false);
        } else {
          anim.draw(graphics, this.frameIndex, this.frameInfo[0],
              x + this.offsetX, y + this.offsetY, false);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (this.isIdle()) {

        --this.remaining;
        if (this.remaining == 0) {
          finished = true;
        }
      }
    }

    return finished;
  }

  public void refresh() {
    this.resetFrame();
  }

  public final void resetFrame() {
    this.frameInfo[1] = 0;
    this.frameInfo[0] = 0;
  }

  public final boolean isIdle() {
    return this.frameInfo[0] == 0 && this.frameInfo[1] == 0;
  }

  public final void nextFrame() {
    Game.animations[this.imageId].nextFrame(this.frameIndex, this.frameInfo);
  }

  public final void reinit(short imageId, short frameIndex, int posX, int posY,
      boolean worldSpace, int remaining) {
    this.imageId = imageId;
    this.frameIndex = frameIndex;
    this.refresh();
    this.posX = posX;
    this.posY = posY;
    this.worldSpace = worldSpace;
    this.remaining = remaining;
  }
}
