/*
 * Holds static data only: four int tables, a byte stride of 5, an alternating step sequence and
 * tile ids, many of which share a value. Nothing here has behaviour.
 */
package rpg.game;

public class BattleConstants {
  /**
   * scriptRows and optionSets stay null until assigned.
   */
  static int[][] scriptRows;
  static int[][] optionSets;
  /**
   * noOptions holds one empty row and emptyRow one row of five zeros, so row 0 exists in both.
   */
  static int[][] noOptions = { {} };
  static int[][] emptyRow = { { 0, 0, 0, 0, 0 } };
  public static final int MAP_WIDTH_TILES = 6;
  static byte optionStride = 5;
  /**
   * Tile ids are plain ints with repeats: GRASS, HILL, MEADOW, FLOOR and SPIKES are all 1, and
   * MOUNTAIN, MINE, HUT and TEMPLE are all 7, so a value alone does not tell which name it came
   * from.
   */
  public static final int TILE_EMPTY = 0;
  public static final int TILE_GRASS = 1;
  public static final int TILE_ROAD = 2;
  public static final int TILE_ROCK = 3;
  public static final int TILE_WALL = 4;
  /**
   * Five entries alternating -1 and 1, starting and ending with -1.
   */
  public static final byte[] STEP_OFFSETS = { -1, 1, -1, 1, -1 };
  public static final int TILE_HILL = 1;
  public static final int TILE_FIELD = 3;
  public static final int TILE_PLAIN = 2;
  public static final int TILE_MOUNTAIN = 7;
  public static final int TILE_SHALLOW = 5;
  public static final int TILE_BRIDGE = 3;
  public static final int TILE_CAVE = 2;
  public static final int TILE_TOWN = 4;
  public static final int TILE_MARSH = 6;
  public static final int TILE_MINE = 7;
  public static final int TILE_BEACH = 8;
  public static final int TILE_ICE = 8;
  public static final int TILE_CLIFF = 9;
  public static final int TILE_DUNES = 5;
  public static final int TILE_HEDGE = 6;
  public static final int TILE_MEADOW = 1;
  public static final int TILE_PIER = 4;
  public static final int TILE_BLANK = 0;
  public static final int TILE_WATER = 5;
  public static final int TILE_DIRT = 2;
  public static final int TILE_FLOOR = 1;
  public static final int TILE_SNOW = 9;
  /**
   * Values from 10 up to 21 at TILE_SHRINE each appear under one name only.
   */
  public static final int TILE_FOREST = 10;
  public static final int TILE_CASTLE = 11;
  public static final int TILE_HUT = 7;
  public static final int TILE_TEMPLE = 7;
  public static final int TILE_LAVA = 12;
  public static final int TILE_PAVED = 2;
  public static final int TILE_BOG = 6;
  public static final int TILE_CRATER = 3;
  public static final int TILE_LAKE = 4;
  public static final int TILE_SWAMP = 13;
  public static final int TILE_PORT = 14;
  public static final int TILE_RUINS = 15;
  public static final int TILE_SPIKES = 1;
  public static final int TILE_VILLAGE = 16;
  public static final int TILE_VOID = 0;
  public static final int TILE_GATE = 17;
  public static final int TILE_REEF = 5;
  public static final int TILE_STAIRS = 18;
  public static final int TILE_ISLAND = 19;
  public static final int TILE_TOWER = 20;
  public static final int TILE_SHRINE = 21;
}
