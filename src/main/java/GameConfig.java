import javax.microedition.lcdui.Font;

// Measures of the font the screens draw with.
public class GameConfig {
    private static final Font font = Font.getDefaultFont();
    public static final int fontWidth = font.charWidth('\u4e2d');
    public static final int fontHeight = font.getHeight();
    // from the vertical centre of a line to its baseline
    public static final int baselineOffset = font.getBaselinePosition() - fontHeight / 2;
}
