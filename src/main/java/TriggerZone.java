/**
 * Switches the level when the player stands in this zone's frame rectangle or forceActivate is
 * set: it loads layout attrs[1] into Game.camera, becomes Game.activeZone, clears the selection,
 * returns the first ally to state 0 if it has flag 8, and resets key input. With attrs[7] 1 it
 * only calls tryLoad.
 */
public class TriggerZone extends Sprite {
    public boolean forceActivate = false;

    public void initType() {
    }

    public void onStateChanged() {
    }

    public boolean update() {
        if (this.attrs[7] == 1 && this.tryLoad()) {
            return false;
        }
        if (this.attrs[7] == 0 && Game.activeZone != this) {
            final Sprite player = Game.player;
            final short[] frameRect = this.getFrameRect();
            if (this.forceActivate || MathUtil.contains(player.attrs[8], player.attrs[9], frameRect[0], frameRect[1], frameRect[2], frameRect[3])) {
                if (Game.activeZone != null && Game.activeZone != this) {
                    Game.activeZone.pathIndex = -1;
                    this.addFlag(1024);
                }
                Game.camera = Game.loadLayout(this.attrs[1]);
                Game.currentLevel = this.attrs[1];
                Game.activeZone = this;
                Game.selectedIndex = -1;
                for (int i = 0; i < 1; ++i) {
                    if (Game.allies[i].hasFlag(8)) {
                        Game.allies[i].setState((short) 0);
                    }
                }
                KeyInput.reset();
            }
        }
        return true;
    }
}
