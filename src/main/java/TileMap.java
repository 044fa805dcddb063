/*
 * Keeps the current level's grid of 16-pixel tiles. load reads it and marks every nonzero tile as
 * blocking in layer 2. isBlocked answers collision queries for shots, and paint draws only the
 * tiles inside the 320 by 240 view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The current level's map: layer 0 holds the tiles drawn, layer 2 the blocking cells.
public class TileMap {
    public static final int tileSize = 16;
    public static int columns;
    public static int rows;
    public static int width;
    public static int height;
    private static byte[][] layers = new byte[3][];
    private static Image tiles;

    // data from pos: columns, rows, then one tile id a cell (0 open ground, 1 wall); returns the position after it
    public static int load(short[] data, int pos) {
        columns = data[pos++];
        rows = data[pos++];
        // For example, 30 columns by 20 rows give a 480 by 320 map.
        width = columns * tileSize;
        height = rows * tileSize;
        layers[0] = new byte[columns * rows];
        layers[2] = new byte[columns * rows];
        for (int i = 0; i < columns * rows; ++i) {
            layers[0][i] = (byte) data[pos++];
            // Blocking is derived from the tile id, so any nonzero tile blocks.
            layers[2][i] = (byte) (layers[0][i] != 0 ? 1 : 0);
        }
        // The tile image is loaded only once and reused by later levels.
        if (tiles == null) {
            tiles = MathUtil.loadImage("tiles", false);
        }
        return pos;
    }

    public static byte getCell(int layer, int x, int y) {
        // Reads outside the map return 0.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        // Cells are stored row by row. For example, x 40 and y 20 fall in column 2 of row 1, which
        // is index columns plus 2.
        return layers[layer][y / tileSize * columns + x / tileSize];
    }

    public static void setCell(int layer, int x, int y, byte value) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            layers[layer][y / tileSize * columns + x / tileSize] = value;
        }
    }

    // outside the map or a blocking cell
    public static boolean isBlocked(int x, int y) {
        return x < 0 || y < 0 || x >= width || y >= height || getCell(2, x, y) != 0;
    }

    public static void paint(Graphics g, int cameraX, int cameraY) {
        // Only the rows and columns in the view are drawn. For example, cameraY 10 covers rows 0
        // through 15, because 249 / 16 is 15.
        for (int row = cameraY / tileSize; row <= (cameraY + 239) / tileSize && row < rows; ++row) {
            for (int column = cameraX / tileSize; column <= (cameraX + 319) / tileSize && column < columns; ++column) {
                // Each tile id selects a 16-pixel column of the single-row tiles image. For
                // example, id 3 starts at x 48.
                Game.drawRegion(g, tiles, layers[0][row * columns + column] * tileSize, 0, tileSize, tileSize,
                        column * tileSize - cameraX, row * tileSize - cameraY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }
}
