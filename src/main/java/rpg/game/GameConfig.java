/*
 * Shared constants and a few mutable statics for the game: grid and tile sizes, state codes,
 * colour palettes, per-type tables, a small system font with its height, direction step vectors
 * and the screen size. Everything is static, so other classes read the values directly without an
 * instance. screenWidth and screenHeight stay 0 until something assigns them.
 */
package rpg.game;

import javax.microedition.lcdui.Font;

public class GameConfig {
    public static final int CELL_COUNT = 7;
    public static final int GRID_W = 12;
    public static final int BOARD_SIZE = 80;
    public static final int BASE_Y = 3;
    public static final int HUD_Y = 26;
    public static final char SEPARATOR = '\r'; // carriage return
    public static final int PAD = 8;
    public static final int PAD_Y = 8;
    public static final byte CHAR_Y = 30;

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;

    public static final byte MAX_LEVEL = 10;
    public static final byte MIN_LEVEL = 9;
    /**
     * Unit uses this as the hold for each animation frame. frameTimer counts 3, 2, 1, and at 0 the
     * next frame is selected, so one frame lasts four update calls.
     */
    public static final byte DELAY_TICKS = 3;
    public static final byte MASK_BITS = 0x3F;
    public static final byte DIR_COUNT = 3;

    public static final int ROWS = 11;
    public static final int COLS = 47;

    // === Colors ===
    public static final int COLOR_WHITE = 0xFFFFFF;
    public static final int COLOR_GOLD = 0xEC6D10;
    public static final int COLOR_DARK = 0x111111;

    public static final byte[] moveSpeeds = {6, 6, 9, 9};
    public static final byte[] frameSpeeds = {6, 6, 9, 9};

    /**
     * Unit converts grid to pixels with these, so gridX 3 gives pixelX 96. A move is one tile, or
     * 32 px.
     */
    public static final int TILE_WIDTH = 32;
    public static final int TILE_HEIGHT = 32;
    static final short SPRITE_SIZE = 50;

    public static final byte HP_MAX = 50;
    public static final byte MP_MAX = 50;

    public static final String[] nameTable = {"", "\u62c9\u5361", "\u9732\u897f", "\u591a\u7f57\u592b", "\u89c1\u4e60\u5973\u795e"};

    // === Color palettes ===
    public static final int[][] colorPairs = {
        {0xE8ECF8, 0xC0C9E8, 0xD8DEF0},
        {0xF0E7F9, 0xD5BDEA, 0xE3D6F1}
    };

    public static final int[][] damageColors = {
        {0, 0xFFFFFF},
        {0xF6320C, 0xF6900C},
        {0x4CBB79, 0x32EA32}
    };

    public static final int[] tintColors = {0xFFFEFB, 0xFFB503};

    public static final int[][] levelTable = {
        {32, 12, 6, 3},
        {30, 11, 4, 4},
        {28, 5, 2, 4}
    };

    // === Fonts ===
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Read once when the class loads, so it follows the font chosen here.
     */
    static int fontHeight = font.getHeight();

    // === Direction lookup ===
    static final int[] dirDx = {-1, 1, 0, 0};
    /**
     * Read together with dirDx by index: 0 steps x by -1, 1 steps x by +1, 2 steps y by -1, 3
     * steps y by +1. Unit.computeTarget uses them to pick the neighbouring tile.
     */
    static final int[] dirDy = {0, 0, -1, 1};

    static final byte MODE_COUNT = 3;
    static final byte MODE_LOW = 0;
    static final byte MODE_MEDIUM = 1;
    static final byte MODE_HIGH = 2;

    /**
     * Screen size, set by the BattleCanvas constructor. Unit.drawLabel uses screenHeight as its
     * vertical base.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
}
