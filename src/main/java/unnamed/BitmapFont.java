/*
 * Draws and measures single-byte text, either with bitmap glyph atlases loaded from resources or
 * with the platform's small proportional system font. init sizes the per-slot arrays, addFontEntry
 * must then be called once per slot in order, and selectFont copies one slot's tables into the
 * shared current fields that the measure and draw methods read. All state is static, so the
 * selected font stays in effect for every later call until selectFont changes it. Drawing clips to
 * each glyph's cell and draws the whole atlas shifted under that clip; bytes 192 to 255 also get a
 * second glyph drawn above them through combiningMap.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

	/**
	 * Small plain proportional system font, used for every slot added with a null resource path;
	 * its metrics replace the bitmap ones when such a slot is selected.
	 */
	private static Font systemFont;

	/**
	 * Encoding used to turn byte text into a String on the system font path; a failure there makes
	 * measuring or drawing return 0.
	 */
	public static String charset;

	public static final byte[] datPath;

	public static final byte[] fontPathA;

	public static final byte[] fontPathB;

	private static final byte[] combiningMap;

	/**
	 * Index of the most recently filled slot; init sets it to -1 so that the first addFontEntry
	 * fills slot 0.
	 */
	private static byte loadedCount;

	/**
	 * Resource path bytes per slot; a null entry marks a system-font slot, and addFontEntry shares
	 * loaded data when it sees an identical array reference here.
	 */
	private static byte[][] glyphData;

	/**
	 * Second argument of addFontEntry per slot: for system-font slots its first three bytes are
	 * read as an RGB text colour, otherwise it is handed to ByteUtil.loadPatchedImage.
	 */
	private static byte[][] glyphInfo;

	public static Image[] glyphImages;

	/**
	 * Six tables per slot: [0] maps each of the 256 byte values to a glyph slot, and [1] to [5]
	 * hold atlas X, atlas Y, width, height and vertical offset per glyph slot, as selectFont
	 * assigns them.
	 */
	private static byte[][][] glyphTables;

	private static byte[] heights;

	private static byte[] baselines;

	private static byte[] slants;

	/**
	 * Slot whose data is copied into the current fields below; it is -1 until the first
	 * selectFont, so that call always loads.
	 */
	private static int currentIndex;

	private static byte[] charWidths;

	private static byte[] charHeights;

	private static byte[] charIndex;

	private static byte[] charImageX;

	private static byte[] charImageY;

	private static byte[] charYOffset;

	public static byte fontHeight;

	public static byte fontBaseline;

	/**
	 * Extra pixels added above glyph code 105 only, see drawAligned.
	 */
	private static byte slant;

	private static Image activeImage;

	private static boolean usesSystemFont;

	private static int textColor;

	private static MIDlet midlet;

	/**
	 * One-byte scratch array reused by every drawChar call.
	 */
	private static byte[] charBuffer;

	static {
		byte[] black = {0, 0, 0};
		byte[] white = { -1, -1, -1 };
		byte[] green = {0, -1, 0};
		systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		charset = "ISO8859_1";
		datPath = new byte[] {47, 102, 100, 97, 116, 97};
		byte[] sfdataPath = {47, 115, 102, 100, 97, 116, 97};
		byte[] sftdataPath = {47, 115,
		        102, 116, 100, 97, 116, 97};
		byte[] tableA = {1, 0, 0, 0, 0, 0, 110, 59, 106, 106};
		fontPathA = new byte[] {1, 0, 0, -1, -1, -1, 110,
		        -123, 76, 120};
		fontPathB = new byte[] { 1, -64, 2, 0, -1, 0, -66,
		        3, -73, 72};
		byte[] tableB = { 1, 0, 0, -1, 0, 0, -48, -93, 94,
		        -121};
		byte[] tableC = {1, 0, 0, -1, -64, 0, 27, 89, -119,
		        -55};
		combiningMap = new byte[] {96, -76, 94, 126, -88,
		        -80, 0, 0, 96, -76, 94, -88, 96, -76, 94, -88,
		        0, 126, 96, -76, 94, 126, -88, 0, 0, 96,
		        -76, 94, -88, -76, 0, 0, 96, -76, 94, 126,
		        -88, -80, 0, 0, 96, -76, 94, -88, 96, -76,
		        94, -88, 0, 126, 96, -76, 94, 126, -88, 0,
		        0, 96, -76, 94, -88, -76, 0, -88};
		currentIndex = -1;
		charBuffer = new byte[1];
	}

	/**
	 * Must run before addFontEntry; fontCount fixes how many slots exist, so more addFontEntry
	 * calls than that overflow the arrays.
	 */
	public static final void init(MIDlet midlet, int fontCount) {
		BitmapFont.midlet = midlet;
		glyphImages = new Image[fontCount];
		glyphData = new byte[fontCount][];
		glyphInfo = new byte[fontCount][];
		glyphTables = new byte[6][fontCount][];
		heights = new byte[fontCount];
		baselines = new byte[fontCount];
		slants = new byte[fontCount];
		loadedCount = -1;
	}

	/**
	 * Fills the next slot in call order. A null path makes a system-font slot and stops. If an
	 * earlier slot got the very same path and rect arrays (compared by reference), its tables,
	 * image and metrics are shared. Otherwise the resource is read as an unsigned table size, a
	 * length-prefixed image path, height, baseline, slant, a 256-byte character map, then five
	 * tables of table-size bytes each. A read or image failure is printed and leaves the slot
	 * partly filled.
	 */
	public static final void addFontEntry(byte[] sfPath, byte[] sourceRect) {
		loadedCount++;
		glyphData[loadedCount] = sfPath;
		glyphInfo[loadedCount] = sourceRect;
		if (sfPath == null) {
			return;
		}
		for (int index = 0; index < loadedCount; index++) {
			if (glyphData[index] == sfPath
			        && glyphInfo[index] == sourceRect) {
				for (int part = 0; part < 6; part++) {
					glyphTables[part][loadedCount] = glyphTables[part][index];
				}
				glyphImages[loadedCount] = glyphImages[index];
				heights[loadedCount] = heights[index];
				baselines[loadedCount] = baselines[index];
				slants[loadedCount] = slants[index];
				return;
			}
		}
		try {
			DataInputStream input = new DataInputStream(midlet
			        .getClass().getResourceAsStream(
			                new String(sfPath)));
			int tableSize = input.readUnsignedByte();
			byte[] imagePathBytes = new byte[input.readByte()];
			input.readFully(imagePathBytes);
			String imagePath = new String(imagePathBytes);
			heights[loadedCount] = input.readByte();
			baselines[loadedCount] = input.readByte();
			slants[loadedCount] = input.readByte();
			glyphTables[0][loadedCount] = new byte[256];
			input.readFully(glyphTables[0][loadedCount]);
			for (int table = 1; table < 6; table++) {
				glyphTables[table][loadedCount] = new byte[tableSize];
				input.readFully(glyphTables[table][loadedCount]);
			}
			input.close();
			// A null rect loads the atlas image unchanged; otherwise the path and rect both go to
			// ByteUtil.loadPatchedImage.
			if (sourceRect == null) {
				glyphImages[loadedCount] = Image
				        .createImage(imagePath);
			} else {
				glyphImages[loadedCount] = ByteUtil.loadPatchedImage(midlet,
				        imagePath, sourceRect);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the slot that was current before, so a caller can restore it with a second call;
	 * selecting the current slot returns at once.
	 */
	public static final int selectFont(int fontIndex) {
		if (fontIndex == currentIndex) {
			return fontIndex;
		}
		int previous = currentIndex;
		currentIndex = fontIndex;
		usesSystemFont = glyphData[fontIndex] == null;
		if (usesSystemFont) {
			// Packs the first three bytes as 0xRRGGBB; for example, bytes {0, -1, 0} give
			// 0x00FF00.
			textColor = ((glyphInfo[fontIndex][0] & 255) << 16)
			        + ((glyphInfo[fontIndex][1] & 255) << 8)
			        + (glyphInfo[fontIndex][2] & 255);
			fontHeight = (byte) systemFont.getHeight();
			fontBaseline = (byte) systemFont
			        .getBaselinePosition();
		} else {
			activeImage = glyphImages[fontIndex];
			charWidths = glyphTables[3][fontIndex];
			charHeights = glyphTables[4][fontIndex];
			charIndex = glyphTables[0][fontIndex];
			charImageX = glyphTables[1][fontIndex];
			charImageY = glyphTables[2][fontIndex];
			charYOffset = glyphTables[5][fontIndex];
			fontHeight = heights[fontIndex];
			fontBaseline = baselines[fontIndex];
			slant = slants[fontIndex];
		}
		return previous;
	}

	public static final int measureText(byte[] text) {
		if (text == null) {
			return 0;
		}
		return measureRange(text, 0, text.length);
	}

	/**
	 * Bitmap width is the sum of each non-zero byte's glyph width plus a 1-pixel gap, minus the
	 * final gap; for example, widths 5 and 3 give 6 + 4 - 1 = 9. An empty or all-zero range gives
	 * -1. The system font path trims the string first, so leading and trailing spaces do not
	 * count.
	 */
	public static final int measureRange(byte[] text, int start, int end) {
		if (text == null) {
			return 0;
		}
		if (usesSystemFont) {
			try {
				String s = new String(text, start, end - start,
				        charset).trim();
				return systemFont.stringWidth(s);
			} catch (Exception exception) {
				return 0;
			}
		}
		int width = 0;
		for (int i = start; i < end; i++) {
			int glyph;
			if ((glyph = text[i] & 255) != 0) {
				width += charWidths[charIndex[glyph]] + 1;
			}
		}
		return width - 1;
	}

	/**
	 * Includes the 1-pixel gap for bitmap fonts but not for the system font.
	 */
	public static final int measureChar(byte glyph) {
		if (usesSystemFont) {
			return systemFont.charWidth((char) (glyph & 255));
		}
		return charWidths[charIndex[glyph & 255]] + 1;
	}

	/**
	 * Anchor 0 is replaced by TOP | LEFT (20); the returned width is the system font's width for
	 * the whole string.
	 */
	private static final int drawPlainString(Graphics g, String text, int x, int y,
			int anchor) {
		if (anchor == 0) {
			anchor = 20;
		}
		g.setFont(systemFont);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
		return systemFont.stringWidth(text);
	}

	/**
	 * Draws left, then right one pixel after it, and returns the total width including that gap;
	 * left must not be null.
	 */
	public static final int drawTwoPart(Graphics g, byte[] left, byte[] right, int x, int y) {
		int width = 1 + drawAligned(g, left, 0, left.length, x, y, 0);
		if (right == null) {
			return width;
		}
		return width + drawAligned(g, right, 0, right.length, x
		        + width, y, 0);
	}

	/**
	 * Works like drawTwoPart and appends a third run after another 1-pixel gap.
	 */
	public static final int drawThreePart(Graphics g, byte[] left, byte[] centerOrNull, byte[] right, int x, int y) {
		int width = 1 + drawTwoPart(g, left, centerOrNull, x, y);
		if (right == null) {
			return width;
		}
		return width + drawAligned(g, right, 0, right.length, x
		        + width, y, 0);
	}

	public static final int drawBytes(Graphics g, byte[] text, int x, int y, int flags) {
		if (text == null) {
			return 0;
		}
		return drawAligned(g, text, 0, text.length, x, y, flags);
	}

	/**
	 * Saves the clip's width and height and at the end restores a clip at the origin with those
	 * sizes, because every glyph narrows the clip to its own cell.
	 */
	public static final int drawAligned(Graphics g, byte[] text, int start, int end,
			int x, int y, int flags) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		int clipLeft = g.getClipWidth();
		int clipTop = g.getClipHeight();
		if (usesSystemFont) {
			// The system font path lifts the clip entirely and passes flags straight to Graphics
			// as the anchor.
			g.setClip(0, 0, 10000, 10000);
			try {
				String s = new String(text, start, end - start,
				        charset).trim();
				width = drawPlainString(g, s, x, y, flags);
			} catch (Exception exception) {
				return 0;
			}
		} else {
			// Bitmap glyphs are placed from the top-left, so the Graphics anchor bits are
			// emulated. BOTTOM (32) lifts y by the font height, VCENTER (2) by half of it and
			// BASELINE (64) by the baseline. RIGHT (8) shifts x left by the full width and HCENTER
			// (1) by half; for example, width 40 at x 100 starts at 80.
			if (flags > 0) {
				int totalWidth = measureRange(text, start, end);
				if ((flags & 32) > 0) {
					y -= fontHeight;
				} else if ((flags & 2) > 0) {
					y -= fontHeight >>> 1;
				} else if ((flags & 64) > 0) {
					y -= fontBaseline;
				}
				if ((flags & 8) > 0) {
					x -= totalWidth;
				} else if ((flags & 1) > 0) {
					x -= totalWidth >>> 1;
				}
			}
			int startX = x;
			for (int i = start; i < end; i++) {
				int glyph;
				if ((glyph = text[i] & 255) != 0) {
					int table;
					// A byte mapped to glyph slot 0 is skipped and takes no space.
					if ((table = charIndex[glyph] & 255) != 0) {
						int glyphWidth = charWidths[table];
						int clipH = y
						        + charYOffset[table];
						int dstX = charHeights[table];
						int srcY = charImageY[table];
						// For code 105 only, the cell is extended upward by slant pixels: the clip
						// top and atlas row move up, and the height grows by the same amount.
						if (glyph == 105) {
							clipH -= slant;
							srcY -= slant;
							dstX += slant;
						}
						// Clips to the glyph's cell, then draws the whole atlas shifted so that
						// the cell's atlas position lands at x and the clip top.
						g.setClip(x, clipH, glyphWidth, dstX);
						int srcX = charImageX[table] & 255;
						g.drawImage(activeImage, x - srcX,
						        clipH - srcY, 20);
						// Codes 192 to 255 look up a second glyph in the 64-entry combiningMap and
						// draw it centred one pixel above the cell; for example, base width 7 and
						// accent width 3 put the accent 2 pixels right of x. An entry mapped to
						// slot 0 draws nothing.
						if (glyph >= 192) {
							int accents = combiningMap[glyph - 192] & 255;
							int accentTable;
							if ((accentTable = charIndex[accents] & 255) > 0) {
								int ay = clipH - (1 + charHeights[accentTable]);
								int ax = x
								        + (glyphWidth - charWidths[accentTable])
								        / 2;
								g.setClip(ax, ay,
								        charWidths[accentTable],
								        charHeights[accentTable]);
								g.drawImage(activeImage,
								        ax
								                - (charImageX[accentTable] & 255),
								        ay - charImageY[accentTable],
								        20);
							}
						}
						x += glyphWidth + 1;
					}
				}
			}
			// Drops the trailing 1-pixel gap, matching measureRange.
			width = x - startX - 1;
		}
		g.setClip(0, 0, clipLeft, clipTop);
		return width;
	}

	/**
	 * Puts the byte in the shared buffer so that a single character goes through the same
	 * alignment and accent handling.
	 */
	public static final int drawChar(Graphics g, byte glyph, int x, int y, int flags) {
		charBuffer[0] = glyph;
		return drawAligned(g, charBuffer, 0, 1, x, y, flags);
	}
}
