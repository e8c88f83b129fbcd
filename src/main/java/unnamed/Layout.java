package unnamed;

/**
 * Static data tables: resource paths and sprite-sheet frame geometry.
 */
public final class Layout {
	/**
	 * Resource paths are shared with BitmapFont rather than copied.
	 */
	public static final byte[] frameSourceA = BitmapFont.datPath;
    public static final byte[] frameSourceB = BitmapFont.fontPathA;

    // "/owdata"
    public static final byte[] pathBytes = { 47, 111, 119, 100, 97, 116, 97 };

    public static final byte[] emptySource = null;
    public static final byte[] frameSourceC = BitmapFont.datPath;
    public static final byte[] frameSourceD = BitmapFont.fontPathB;

    public static final byte[] frameSourceE = BitmapFont.datPath;
    public static final byte[] frameSourceF = BitmapFont.fontPathA;

    public static final int[] xPosA = { 149, 168, 186, 205 };
    public static final int[] yPosA = { 28, 48, 187, 207 };

    // blast animation frames: width, height, sheet offset x/y
    public static final int[] blastWidths = { 9, 20, 23, 29, 33 };
    public static final int[] blastHeights = { 8, 17, 21, 22, 30 };
    public static final int[] blastOffsetX = { 55, 79, 73, 67, 63 };
    public static final int[] blastOffsetY = { 21, 77, 54, 30, 0 };

    // fire animation frames: width, height, sheet offset x/y
    public static final int[] fireWidths = { 15, 21, 25, 40, 37, 27, 23 };
    public static final int[] fireHeights = { 15, 20, 25, 36, 29, 27, 21 };
    public static final int[] fireOffsetX = { 40, 37, 27, 0, 0, 0, 40 };
    public static final int[] fireOffsetY = { 21, 72, 38, 0, 64, 36, 0 };

    // spark frames for revealed units: width, height, sheet offset x/y
    public static final int[] sparkWidths = { 8, 9, 12, 12 };
    public static final int[] sparkHeights = { 5, 12, 11, 10 };
    public static final int[] sparkOffsetX = { 55, 52, 53, 51 };
    public static final int[] sparkOffsetY = { 32, 37, 49, 61 };
	
    public static final int[] frameIndexA = { 0, 4, 6, 13, 0, 2 };
    public static final int[] frameIndexB = { 0, 3, 4, 2, 0, 4 };
    public static final int[] frameIndexC = { 0, 11, 4, 27, 0, 18 };
    public static final int[] frameIndexD = { 0, 7, 5, 9, 0, 17 };

    public static final int[] cornerX =   { 0, 27, 33, 11 };
    public static final int[] cornerY =   { 11, 6, 5, 16 };
    public static final int[] pointX =   { 23, 16, 15, 6 };
    public static final int[] pointY =   { 4, 29, 24, 13 };
}
