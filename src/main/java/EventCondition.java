/**
 * Decides a level's outcome by comparing play time and the counts of friendly, NPC and enemy
 * sprites without flag 1024 against thresholds through Game.checkCondition. initType copies the
 * thresholds from attrs into stats, where -1 disables a condition; update then tests the win set,
 * in which every enabled condition must hold, before the lose set, in which any one suffices. The
 * result goes to the static lastResult, shared by all instances, and a decision stops further
 * checks on this instance.
 */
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
        // Time thresholds are scaled as attrs * 60000 / Game.tickScale: 2 with tickScale 100 gives
        // 1200. The int result is cast to short, so values above 32767 wrap; 60 gives 36000 and
        // stores -29536.
        this.stats[14] = (short) (this.attrs[20] * 60000 / Game.tickScale);
        this.stats[15] = this.attrs[21];
        this.stats[16] = this.attrs[22];
        this.stats[17] = this.attrs[23];
        this.stats[18] = this.attrs[24];
        this.stats[19] = this.attrs[25];
        this.stats[20] = this.attrs[26];
        this.stats[21] = 0;
        this.stats[22] = this.attrs[27];
        this.stats[23] = (short) (this.attrs[28] * 60000 / Game.tickScale);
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
        // Once decided, update returns false without touching lastResult, so the result stays
        // readable.
        if (!this.checking) {
            return false;
        }
        lastResult = 0;
        if (EventCondition.lastResult != -1) {
            boolean won = true;
            // A player flagged 1024 can never win; with no win condition enabled the win check
            // also fails, leaving only the lose checks.
            won &= !Game.player.hasFlag(1024);
            if (this.stats[13] == -1 && this.stats[15] == -1 && this.stats[17] == -1 && this.stats[19] == -1) {
                won = false;
            }
            // Each enabled condition passes its value and the threshold pair stats[n], stats[n+1]
            // to Game.checkCondition; the won guard skips the rest after a failure.
            if (won && this.stats[13] != -1) {
                won &= Game.checkCondition(Game.playTime, this.stats[13], this.stats[14]);
            }
            if (won && this.stats[15] != -1) {
                int count = 0;
                for (int i = 0; i < Game.friendlyCount; ++i) {
                    final Sprite sprite = Game.sprites[Game.friendlyIds[i]];
                    if (sprite != null && !sprite.hasFlag(1024)) {
                        ++count;
                    }
                }
                won &= Game.checkCondition(count, this.stats[15], this.stats[16]);
            }
            if (won && this.stats[17] != -1) {
                int count = 0;
                for (int i = 0; i < Game.npcCount; ++i) {
                    final Sprite sprite = Game.sprites[Game.npcIndices[i]];
                    if (sprite != null && !sprite.hasFlag(1024)) {
                        ++count;
                    }
                }
                won &= Game.checkCondition(count, this.stats[17], this.stats[18]);
            }
            if (won && this.stats[19] != -1) {
                int count = 0;
                for (int i = 0; i < Game.enemyCount; ++i) {
                    // An exception while reading an enemy slot skips that slot uncounted rather
                    // than ending the check.
                    try {
                        final Sprite sprite = Game.sprites[Game.enemyIds[i]];
                        if (sprite != null && !sprite.hasFlag(1024)) {
                            ++count;
                        }
                    } catch (Exception ex) {
                    }
                }
                won &= Game.checkCondition(count, this.stats[19], this.stats[20]);
            }
            if (won) {
                EventCondition.lastResult = 1;
                this.checking = false;
            }
        }
        // The lose checks are skipped on the frame a win is found, so a win takes priority.
        if (EventCondition.lastResult != 1) {
            boolean lost = false;
            // A player flagged 1024 loses even with every lose threshold at -1.
            lost |= Game.player.hasFlag(1024);
            if (!lost && this.stats[22] != -1) {
                lost |= Game.checkCondition(Game.playTime, this.stats[22], this.stats[23]);
            }
            if (!lost && this.stats[24] != -1) {
                int count = 0;
                for (int i = 0; i < Game.friendlyCount; ++i) {
                    final Sprite sprite = Game.sprites[Game.friendlyIds[i]];
                    if (sprite != null && !sprite.hasFlag(1024)) {
                        ++count;
                    }
                }
                lost |= Game.checkCondition(count, this.stats[24], this.stats[25]);
            }
            if (!lost && this.stats[26] != -1) {
                int count = 0;
                for (int i = 0; i < Game.npcCount; ++i) {
                    final Sprite sprite = Game.sprites[Game.npcIndices[i]];
                    if (sprite != null && !sprite.hasFlag(1024)) {
                        ++count;
                    }
                }
                lost |= Game.checkCondition(count, this.stats[26], this.stats[27]);
            }
            if (!lost && this.stats[28] != -1) {
                int count = 0;
                for (int i = 0; i < Game.enemyCount; ++i) {
                    final Sprite sprite = Game.sprites[Game.enemyIds[i]];
                    if (sprite != null && !sprite.hasFlag(1024)) {
                        ++count;
                    }
                }
                lost |= Game.checkCondition(count, this.stats[28], this.stats[29]);
            }
            if (lost) {
                EventCondition.lastResult = -1;
                this.checking = false;
            }
        }
        return true;
    }
}
