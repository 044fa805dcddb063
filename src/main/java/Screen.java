// The special attack and whether it can be charged.
public class Screen {
    public static final int DAMAGE = 100;

    // 0 outside a level: the gauge stays empty
    public static int mode() {
        return Game.gameState == 4 ? 1 : 0;
    }

    // every enemy in view is hit
    public static void enter() {
        // The count is taken once, so enemies added during the hits are not struck this time.
        int count = Game.enemyCount;
        for (int i = 0; i < count; ++i) {
            Sprite sprite = Game.sprites[Game.enemyIds[i]];
            if (sprite != null && sprite.isSelectable() && MathUtil.contains(sprite.attrs[8], sprite.attrs[9],
                    Game.viewRect[0], Game.viewRect[1], Game.viewRect[2], Game.viewRect[3])) {
                sprite.takeHit(Game.player.attrs[8], Game.player.attrs[9], 1, DAMAGE);
            }
        }
        // 1000 ms is 14 ticks of shake.
        Game.shakeScreen(6, 1000);
    }
}
