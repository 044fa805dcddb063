public class EventCondition extends Sprite {
    private boolean checking = true;
    public static byte lastResult;

    public void initType() {
        this.stats = new short[30];
        this.stats[7] = this.attrs[15];
        this.stats[8] = this.attrs[35];
        this.stats[9] = this.attrs[16];
        this.stats[10] = this.attrs[17];
        this.stats[11] = this.attrs[18];
        this.stats[12] = 0;
        this.stats[13] = this.attrs[19];
        this.stats[14] = (short) ((int) (this.attrs[20] * 60000 / Game.tickScale));
        this.stats[15] = this.attrs[21];
        this.stats[16] = this.attrs[22];
        this.stats[17] = this.attrs[23];
        this.stats[18] = this.attrs[24];
        this.stats[19] = this.attrs[25];
        this.stats[20] = this.attrs[26];
        this.stats[21] = 0;
        this.stats[22] = this.attrs[27];
        this.stats[23] = (short) ((int) (this.attrs[28] * 60000 / Game.tickScale));
        this.stats[24] = this.attrs[29];
        this.stats[25] = this.attrs[30];
        this.stats[26] = this.attrs[31];
        this.stats[27] = this.attrs[32];
        this.stats[28] = this.attrs[33];
        this.stats[29] = this.attrs[34];
        this.clearFlag(16);
    }

    public void onStateChanged() {
    }

    // Sets lastResult to 1 when all win conditions hold, or to -1 when any lose condition holds.
    public boolean update() {
        if (!this.checking) {
            return false;
        }
        lastResult = 0;
        if (EventCondition.lastResult != -1) {
            boolean b = true;
            b &= !Game.player.hasFlag(1024);
            if (this.stats[13] == -1 && this.stats[15] == -1 && this.stats[17] == -1 && this.stats[19] == -1) {
                b = false;
            }
            if (b && this.stats[13] != -1) {
                b &= Game.checkCondition(Game.playTime, this.stats[13], this.stats[14]);
            }
            if (b && this.stats[15] != -1) {
                int n = 0;
                for (int i = 0; i < Game.movingCount; ++i) {
                    final Sprite sprite = Game.sprites[Game.movingIds[i]];
                    if (sprite != null && !sprite.hasFlag(1024)) {
                        ++n;
                    }
                }
                b &= Game.checkCondition(n, this.stats[15], this.stats[16]);
            }
            if (b && this.stats[17] != -1) {
                int n2 = 0;
                for (int j = 0; j < Game.npcCount; ++j) {
                    final Sprite sprite2 = Game.sprites[Game.npcIndices[j]];
                    if (sprite2 != null && !sprite2.hasFlag(1024)) {
                        ++n2;
                    }
                }
                b &= Game.checkCondition(n2, this.stats[17], this.stats[18]);
            }
            if (b && this.stats[19] != -1) {
                int n3 = 0;
                for (int k = 0; k < Game.solidCount; ++k) {
                    try {
                        final Sprite sprite3 = Game.sprites[Game.solidIds[k]];
                        if (sprite3 != null && !sprite3.hasFlag(1024)) {
                            ++n3;
                        }
                    } catch (Exception ex) {
                    }
                }
                b &= Game.checkCondition(n3, this.stats[19], this.stats[20]);
            }
            if (b) {
                EventCondition.lastResult = 1;
                this.checking = false;
            }
        }
        if (EventCondition.lastResult != 1) {
            boolean b2 = false;
            b2 |= Game.player.hasFlag(1024);
            if (!b2 && this.stats[22] != -1) {
                b2 |= Game.checkCondition(Game.playTime, this.stats[22], this.stats[23]);
            }
            if (!b2 && this.stats[24] != -1) {
                int n4 = 0;
                for (int l = 0; l < Game.movingCount; ++l) {
                    final Sprite sprite4 = Game.sprites[Game.movingIds[l]];
                    if (sprite4 != null && !sprite4.hasFlag(1024)) {
                        ++n4;
                    }
                }
                b2 |= Game.checkCondition(n4, this.stats[24], this.stats[25]);
            }
            if (!b2 && this.stats[26] != -1) {
                int n5 = 0;
                for (int n6 = 0; n6 < Game.npcCount; ++n6) {
                    final Sprite sprite5 = Game.sprites[Game.npcIndices[n6]];
                    if (sprite5 != null && !sprite5.hasFlag(1024)) {
                        ++n5;
                    }
                }
                b2 |= Game.checkCondition(n5, this.stats[26], this.stats[27]);
            }
            if (!b2 && this.stats[28] != -1) {
                int n7 = 0;
                for (int n8 = 0; n8 < Game.solidCount; ++n8) {
                    final Sprite sprite6 = Game.sprites[Game.solidIds[n8]];
                    if (sprite6 != null && !sprite6.hasFlag(1024)) {
                        ++n7;
                    }
                }
                b2 |= Game.checkCondition(n7, this.stats[28], this.stats[29]);
            }
            if (b2) {
                EventCondition.lastResult = -1;
                this.checking = false;
            }
        }
        return true;
    }
}
