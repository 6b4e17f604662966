/**
 * Holds static lookup tables and the three shared occupancy grids, and maps sprites onto those
 * grids. Piece, PathMover and Marker call placeSprite with a cell list from groupsF, groupsE or
 * groupsD (or the single cell 0) plus a footprint size, then later call removeSprite with the same
 * arguments to clear those cells. Both methods derive cell size from the grid's row count and
 * center the footprint on the sprite's column and row, shifted 32 units up. The grids are declared
 * here but not created, so they must be assigned before any sprite occupies a cell.
 */
public class GameData {
	/**
	 * Three identical rows of 32 ascending values.
	 */
	public static int[][] spacingsA = {
		{2, 6, 12, 16, 22, 28, 32, 34, 40, 45, 50, 55,
		 60, 65, 70, 75, 85, 88, 92, 95, 105, 110, 120,
		 125, 130, 135, 140, 145, 148, 155, 160, 165},

		{2, 6, 12, 16, 22, 28, 32, 34, 40, 45, 50, 55,
		 60, 65, 70, 75, 85, 88, 92, 95, 105, 110, 120,
		 125, 130, 135, 140, 145, 148, 155, 160, 165},

		{2, 6, 12, 16, 22, 28, 32, 34, 40, 45, 50, 55,
		 60, 65, 70, 75, 85, 88, 92, 95, 105, 110, 120,
		 125, 130, 135, 140, 145, 148, 155, 160, 165}
	};

	/**
	 * Rows hold 33 values, one more than the 32-entry rows of the neighbouring tables.
	 */
	public static int[][] durationsTable = {
		{8, 8, 4, 2, 8, 6, 2, 6, 8, 4, 8, 2,
		 4, 8, 12, 2, 8, 8, 4, 2, 8, 6, 2,
		 6, 8, 4, 8, 2, 4, 8, 12, 2, 1},

		{8, 8, 4, 2, 8, 6, 2, 6, 8, 4, 8, 2,
		 4, 8, 12, 2, 8, 8, 4, 2, 8, 6, 2,
		 6, 8, 4, 8, 2, 4, 8, 12, 2, 1},

		{8, 8, 4, 2, 8, 6, 2, 6, 8, 4, 8, 2,
		 4, 8, 12, 2, 8, 8, 4, 2, 8, 6, 2,
		 6, 8, 4, 8, 2, 4, 8, 12, 2, 1}
	};

	public static int[][] trackTable = {
		{1, 2, 4, 16, 1, 4,16, 2, 1, 8,
		 1, 8, 32, 6, 1, 48, 1, 2, 4, 16,
		 1, 4,16, 2, 1, 8, 1, 8, 32, 6,
		 1, 48},
		{2, 4, 2, 16, 1, 4, 8, 4, 1, 16,
		 2, 8, 32, 6, 1, 48, 2, 1, 4, 16,
		 1, 4, 16, 1, 2, 8, 1, 1, 32, 6,
		 1, 48},
		{2, 4, 2, 2, 4, 4, 4, 2, 8, 32,
		 4, 32, 32, 10, 1, 48, 1, 2, 4, 16,
		 1, 4, 32, 1, 2, 8, 1, 8, 32, 6,
		 1, 34}
	};

	/**
	 * Rows of 32 entries, each between 1 and 8.
	 */
	public static int[][] sequenceTable = {
		{2, 2, 3, 6, 5, 7, 8, 1, 5, 3,
		 6, 7, 6, 3, 2, 7, 2, 2, 3, 6,
		 5, 7, 8, 1, 5, 3, 6, 7, 6, 3,
		 2, 7},
		{1, 3, 2, 6, 5, 4, 4, 3, 5, 2,
		 8, 7, 6, 3, 4, 7, 1, 2, 3, 6,
		 5, 7, 8, 1, 5, 3, 6, 6, 6, 3,
		 2, 7},
		{2, 4, 3, 4, 4, 5, 4, 1, 5, 1,
		 7, 8, 6, 2, 4, 7, 2, 3, 3, 6,
		 5, 7, 6, 1, 5, 5, 4, 7, 6, 3,
		 2, 7}
	};


	/**
	 * Powers of two, so they can be combined as separate bits.
	 */
	public static int FLAG_1 = 1;
	public static int FLAG_2 = 2;
	public static int FLAG_4 = 4;
	public static int FLAG_8 = 8;
	public static int FLAG_16 = 16;
	public static int FLAG_32 = 32;


	/**
	 * These equal the 101 to 103 type cases in PathMover.configure and occupyGrid, which select
	 * the groupsD rows.
	 */
	public static int KIND_D1 = 101;
	public static int KIND_D2 = 102;
	public static int KIND_D3 = 103;

	public static int KIND_ZERO = 0;
	public static int KIND_ONE = 1;

	public static int unusedType;

	public static int SLOT_0 = 0;
	public static int SLOT_1 = 1;
	public static int SLOT_2 = 2;
	public static int SLOT_3 = 3;

	public static int SLOT_4 = 4;

	public static long[] BITMASKS = {
		16911433728L, 0L, 0L, 274877906688L,
		275148440576L, 1048576L, 1073876992L, 17734058512L
	};

	/**
	 * Each row is a list of {x, y} pairs, the form PathMover.setPath and advance read as per-step
	 * speedX and speedY.
	 */
	public static int[][][] OFFSETS_A = {
		{
			{0,50}, {-35,50},
			{-40,40}, {-45,30}, {-50,25}, {-55,15}, {-55,5}
		}, {
			{60, 25}
		}, {
			{0,50}
		}, {
			{0,50}, {5,50}, {8,50}, {10,50}, {13,50},  {15,50}, {18,50}, {20,50}, {23,50}, {25,50}, {28,50}, {30,50},
			{33,48}, {35,45}, {38,43}, {40,40}, {40,40}, {43,38}, {45,35}, {48,33}, {50,30}, {50,28}, {50,25}, {50,23},
			{50,20}, {50,18}, {50,15}, {50,13}, {50,10}, {50,8}, {50,5}
		}, {
			{50,25}, {35,35}, {0, 40}, {-35, 35}, {-40,25}
		}, {
			{0,50}, {35,35}
		}, {
			{-30,38}, {0,25}, {45,15}, {-35, 35}
		}, {
			{35,-5}, {33,-10}, {30,-15}, {28,-20}, {25,-25}, {23,-30}, {15,-35}, {13,-40}
		}
	};


	/**
	 * Three lists of twelve {x, y} pairs; the second and third rows are identical and negate the
	 * first row's x values.
	 */
	public static int[][][] OFFSETS_B = {
		{
			{60,0}, {-30,0}, {0,80}, {-30,-80}, {60,20}, {-60,20}, {60,20}, {0,-60}, {-60,20}, {60,20}, {-60,20}, {0,-60}
		}, {
			{-60,0}, {30,0}, {0,80}, {30,-80}, {-60,20}, {60,20}, {-60,20}, {0,-60}, {60,20}, {-60,20}, {60,20}, {0,-60}
		}, {
			{-60,0}, {30,0}, {0,80}, {30,-80}, {-60,20}, {60,20}, {-60,20}, {0,-60}, {60,20}, {-60,20}, {60,20}, {0,-60}
		}
	};

	public static int ROLE_NONE = 0;
	public static int ROLE_A = 1;
	public static int ROLE_B = 2;


	public static int[] frameSizes = { 3,3,4, 3,3,4 };

	public static int[][] linkTable = { {1}, {0} };

	public static int TYPE_100 = 100;
	public static int TYPE_101 = 101;
	public static int TYPE_102 = 102;

	public static int VARIANT_0 = 0;
	public static int VARIANT_1 = 1;
	public static int VARIANT_2 = 2;

	public static int LAYER_COUNT = 4;

	/**
	 * Filled by Piece, PathMover and Marker respectively; placeSprite uses the row count for both
	 * bounds, so each grid is treated as square.
	 */
	public static Sprite[][] gridSprites;
	public static Sprite[][] gridBullets;
	public static Sprite[][] gridMarkers;


	/**
	 * Cell lists for Piece kinds 0, 1, 2 and 100 in that order; indices count row by row across
	 * the footprint's width in cells.
	 */
	public static int[][] groupsF = {
		{2, 3, 4, 5, 6, 7, 8, 9, 14, 21, 26, 33, 38, 45, 50, 57, 62, 69, 74, 81, 86, 89, 90, 91, 92, 93, 98, 101,
		 110, 113, 122, 125, 134, 137, 146, 147, 148, 149},
		{3, 4, 11, 12, 17, 18, 19, 20, 21, 22, 24, 25, 30, 31, 32, 39, 40, 47, 48, 49, 54, 55, 57, 58, 59, 60, 61, 62},
		{2, 3, 4, 5, 6, 7, 8, 9, 14, 21, 26, 33, 38, 45, 50, 57, 62, 69, 74, 81, 86, 87, 88, 89, 90, 93, 102, 105,
		 114, 117, 126, 129, 138, 141, 150, 151, 152, 153},
		{5, 14, 15, 16, 17, 24, 27, 32, 33, 34, 37, 42, 47, 52, 57, 58, 61, 62, 68, 71, 78, 81, 88, 91, 98, 101,
		 108, 111, 112, 113, 114, 115, 116, 117, 118}
	};


	/**
	 * Cell lists for PathMover types 1 to 6, chosen by absolute type.
	 */
	public static int[][] groupsE = {
		{1, 2, 3, 6, 8, 10, 11, 13, 14, 15, 19, 20, 21, 22, 23, 24},
		{1, 2, 4, 7, 8, 11, 12, 15, 16, 17, 18, 19},
		{1, 2, 3, 4, 7, 10, 13, 16, 18, 19, 22, 23, 24, 29, 30, 35, 36, 37, 38, 39, 40, 41},
		{21, 22, 23, 24, 25, 26, 27, 28, 31, 38, 41, 48, 51, 58, 61, 68, 71, 78, 81, 88, 91, 98, 101,
		 108, 111, 112, 113, 114, 115, 116, 117, 118},
		{1, 2, 3, 4, 5, 6, 9, 14, 17, 22, 25, 30, 33, 38, 41, 46, 49, 54, 57, 62, 65, 70, 73, 78, 81, 82, 83, 84, 85, 86},
		{28, 29, 30, 31, 32, 33, 41, 46, 54, 59, 67, 72, 80, 85, 93, 98, 106, 111, 119, 124, 132, 137, 145, 150,
		 158, 163, 171, 176, 184, 189, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207}
	};

	/**
	 * Cell lists for PathMover types 101 to 103.
	 */
	public static int[][] groupsD = {
		{25, 26, 27, 28, 29, 30, 44, 49, 63, 68,
		 80, 81, 82, 87, 88, 89, 99, 108, 118, 127,
		 137, 146, 156, 165, 175, 184, 194, 203, 213, 222,
		 232, 241, 251, 260, 270, 279, 289, 298, 308, 317,
		 327, 336, 346, 355, 365, 374, 384,
		 385, 386, 367, 348, 329, 330, 331, 332, 333, 334, 353, 372,
		 391, 392, 393},
		{72, 73, 74, 75, 76, 77, 78, 79,
		 80, 81, 82, 83, 84, 85, 86, 87,
		 88, 95, 111, 118, 134, 141, 157,
		 164, 180, 187, 203, 210, 226, 233,
		 249, 234, 235, 236,
		 246, 247, 248, 259, 269,
		 282, 292, 305, 315, 328,
		 338, 351, 361, 374,
		 384, 397, 407, 420,
		 430, 443, 453, 466,
		 476, 489, 499, 512,
		 522, 535,
		 536, 537, 538, 539,
		 540, 541, 542, 543,
		 544, 545},
		{7, 8, 9, 10, 11, 26, 30, 45, 49, 62,
		 63, 64, 68, 69, 70, 81, 89, 100, 108, 119,
		 127, 138, 146, 157, 165, 176, 184, 195, 203, 214,
		 222, 233, 241, 252, 260, 271, 279, 290, 298, 309,
		 317, 328, 336, 347, 348, 349, 350, 351, 352, 353, 354, 355}
	};

	public static int[][] offsets = {
		{0,100}, {70,70}, {-70,70}
	};

	/**
	 * Values come in groups of three whose last value is a VARIANT constant; hillSpawnsTwo holds
	 * two such groups.
	 */
	public static int[] hillSpawnsOne = {
		4, 10, VARIANT_0
	};

	public static int[] hillSpawnsTwo = {
		43, 80, VARIANT_1, 143, 150, VARIANT_1
	};

	public static int[] hillSpawnsThree = {
		170, 200, VARIANT_2
	};

	/**
	 * 32 values read as eight groups of four.
	 */
	public static int[] treeFrames = {
		0, 0, 48, 64,
		48, 0, 32, 48,
		48, 64, 32, 48,
		0, 80, 32, 32,
		48, 48, 16, 16,
		0, 64, 32, 16,
		32, 64, 16, 16,
		32, 80, 16, 32
	};

	public static int[] treeTimes = {
		0, 0, 0, 1, 10, 20, 80, 81, 82, 150, 151, 153
	};


	/**
	 * Three rows of 27 values each.
	 */
	public static int[][] treeData = {
		{
			80, 50, 4, 170, 150, 1, 16, 140, 2,
			20, 5, 150, 2, 40, 5, 170, 2, 20,
			1, 30, 4, 150, 5, 130, 5, 25, 2
		}, {
			33, 50, 3, 24, 120, 3, 10, 100, 3,
			80, 0, 170, 0, 30, 6, 150, 6, 130,
			6, 138, 6, 130, 0, 70, 7, 60, 0
		}, {
			24, 132, 0, 150, 180, 0, 16, 50, 3,
			80, 7, 170, 0, 30, 6, 150, 3, 130,
			7, 138, 6, 120, 3, 100, 7, 48, 6
		}
	};


	// place sprite in grid based on a cell index array
	// cells identify their position in the grid by offsetting from the sprite's upper left corner,
	// numbered row by row, e.g. for a width of 4 cells:
	// 0 1 2 3
	// 4 5 6 7
	// 8 9 10 11
	public static void placeSprite(int[] cells, Sprite[][] grid, Sprite sprite, int width, int height) {
		// offsetY is subtracted from the row before centering, moving every footprint 32 units up
		// the grid.
		int offsetX = 0;
		int offsetY = -32;
		// 176 split by the row count gives the cell size: a 22-row grid gives 8, an 11-row grid
		// 16, and any remainder is dropped.
		int cellSize = ( 176/grid.length );

		// Cell indices wrap every widthCells columns, so width must match the width the cell list
		// was numbered for.
		int widthCells = width/cellSize;
		int heightCells = height/cellSize;

		// At column 88, row 120 with a 96x112 footprint on an 8-unit grid, baseCol is (88-48)/8 =
		// 5 and baseRow is (120-32-56)/8 = 4. Division truncates toward zero, so a base of -5/8
		// gives 0, not -1.
		int baseCol = ( sprite.getCol() + offsetX - width/2 )/cellSize;
		int baseRow = ( sprite.getRow() + offsetY - height/2 )/cellSize;

		// In that example cell 14 with widthCells 12 lands at column 5+2 = 7, row 4+1 = 5.
		for (int index=0; index<cells.length; index++) {
			int col = baseCol + cells[index]%widthCells;
			int row = baseRow + cells[index]/widthCells;

			// Cells outside the grid are skipped, so a sprite near an edge is recorded only where
			// it overlaps.
			if(col>=0 && col<=grid.length-1 && row>=0 && row<=grid.length-1) {
				// A later sprite overwrites an earlier one in a shared cell.
				grid[row][col] = sprite;
			}
		}
	}


	// reverse procedure of placeSprite: clears the cells covered by the sprite
	public static void removeSprite(int[] cells, Sprite[][] grid, Sprite sprite, int width, int height) {
		// Must run with the same position, footprint and cell list as the matching placeSprite, or
		// it clears other cells and leaves the old ones pointing at the sprite.
		int offsetX = 0;
		int offsetY = -32;
		int size = ( 176/grid.length );

		int widthCells = width/size;
		int heightCells = height/size;

		int baseCol = ( sprite.getCol() + offsetX - width/2 )/size;
		int baseRow = ( sprite.getRow() + offsetY - height/2 )/size;


		for (int index=0; index<cells.length; index++) {
			int col = baseCol + cells[index]%widthCells;
			int row = baseRow + cells[index]/widthCells;

			if(col>=0 && col<=grid.length-1 && row>=0 && row<=grid.length-1) {
				// Nulls the cell whichever sprite is stored there, so an overlapping sprite's
				// entry is lost too.
				grid[row][col] = null;
			}
		}
	}
}
