public class Level {
    // ids of the actors standing in the map cell of (x, y), or null
    public static short[] getSpritesAt(int x, int y) {
        short[] found = new short[Game.activeCount];
        int count = 0;
        for (int i = 0; i < Game.activeCount; ++i) {
            Sprite sprite = Game.sprites[Game.activeIds[i]];
            if (sprite != null && sprite.attrs[8] / TileMap.tileSize == x / TileMap.tileSize
                    && sprite.attrs[9] / TileMap.tileSize == y / TileMap.tileSize) {
                found[count++] = (short) Game.activeIds[i];
            }
        }
        if (count == 0) {
            return null;
        }
        short[] ids = new short[count];
        System.arraycopy(found, 0, ids, 0, count);
        return ids;
    }
}
