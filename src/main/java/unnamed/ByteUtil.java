package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared format/IO helpers for the unnamed package.
 */
public final class ByteUtil {
    /**
     * Scratch buffer returned by toDecimalBytes.
     */
    private static byte[] intBuffer = new byte[11];

    /**
     * Formats an int as decimal digits.
     *
     * @return 11-byte buffer: sign in [0] (0 or '-'), digits right-aligned in [1..10], unused leading slots 0
     */
    public static final byte[] toDecimalBytes(int value) {
        // Reused static buffer: each call overwrites the previous result and the method is not
        // thread-safe.
        boolean isZero = false;
        intBuffer[0] = 0;
        if (value == 0) {
            isZero = true;
        }

        if (value < 0) {
            intBuffer[0] = '-';
            // Integer.MIN_VALUE stays negative here, so no digits are written for it.
            value = -value;
        }

        for (int i = 10; i > 0; --i) {
            int quotient = value / 10;
            byte[] buf = intBuffer;
            int slot = i;
            byte number = 0;
            // Once value hits 0 the remaining leading slots get 0, not '0'; 42 gives eight zero
            // bytes then '4','2'.
            if (value > 0) {
                number = (byte) ('0' + (value - quotient * 10));
            }
            buf[slot] = number;
            value = quotient;
        }
        if (isZero) {
            // The digit loop writes nothing for 0, so the single '0' is placed by hand.
            intBuffer[10] = (byte) '0';
        }
        return intBuffer;
    }

    /**
     * random number generator.
     */
    public static Random random = new Random();

    /**
     * Thread.sleep wrapper that ignores interruption.
     */
    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Loads an image resource, overwriting the bytes right after its {@code "PLTE"}
     * chunk tag with the given data before decoding. Falls back to the plain
     * resource loader if decoding the patched bytes fails; returns null on any
     * other error.
     */
    public static final Image loadPatchedImage(MIDlet midlet, String resource, byte[] palette) {
        try {
            InputStream input = midlet.getClass().getResourceAsStream(resource);
            int length = input.available();
            if (length == 0) {
                // available() may report 0 for resource streams; 5000 bytes is then assumed as the
                // size.
                length = 5000;
            }
            byte[] bytes = new byte[length];
            int total = 0;
            int read;

            // Stops at end of stream or when the buffer is full; a longer resource is truncated.
            while ((read = input.read(bytes, total, length - total)) != -1 && (total += read) < length)
                ;
            input.close();
            int i;
            // Reads i+1..i+3 without bounds checks; a missing tag near the end throws, and the
            // outer catch returns null.
            for (i = 0; i < length && (bytes[i] != 'P' || bytes[i + 1] != 'L' || bytes[i + 2] != 'T' || bytes[i + 3] != 'E'); ++i)
                ;
            // Overwrites in place without fixing the chunk CRC, so some decoders reject it and the
            // fallback loads the unpatched resource.
            System.arraycopy(palette, 0, bytes, i + 4, palette.length);
            Image loadedImage = null;
            try {
                loadedImage = Image.createImage(bytes, 0, total);
            } catch (Exception e) {
                loadedImage = Image.createImage(resource);
            }
            return loadedImage;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps {@code text} into lines no wider than maxLineLength (summed glyph widths),
     * breaking at the last space when possible. A backslash followed by 'n' or 'c'
     * forces a break; a 0 byte ends the text.
     *
     * @return interleaved [start,end,start,end,...] pairs, one pair per line
     */
    public static final short[] wrapLines(int maxLineLength, byte[] text) {
        if (text == null) {
            return null;
        }
        int beganAt = 0;
        int lastSpace = 0;
        int cursor = 0;
        int hardBreak = 1;
        int charWidth = 0;
        int lineEnd = 0;
        int partVal = 0;
        // Every line takes at least one byte, so one pair per byte plus one spare pair is enough.
        short[] wrappedText = new short[text.length * 2 + 2];
        while (cursor < text.length) {
            while (cursor < text.length && text[cursor] != 0) {
                partVal = BitmapFont.measureChar(text[cursor]);
                if (text[cursor] == ' ') {
                    lastSpace = cursor;
                } else if (text[cursor] == '\\') {
                    // A trailing backslash reads past the end and throws
                    // ArrayIndexOutOfBoundsException.
                    if (text[++cursor] == 'n' || text[cursor] == 'c') {
                        hardBreak = 2;
                        // Steps back so the line ends before the backslash and hardBreak 2 skips
                        // both escape bytes.
                        --cursor;
                        break;
                    }
                }
                if (charWidth + partVal <= maxLineLength) {
                    charWidth += partVal;
                    ++cursor;
                } else {
                    // too long - break at the last space if there was one
                    if (lastSpace > beganAt) {
                        cursor = lastSpace;
                    } else {
                        // no better spot: cut here
                        hardBreak = 0;
                    }
                    break;
                }
            }
            // record this line's [beganAt,cursor]
            wrappedText[lineEnd * 2] = (short) beganAt;
            wrappedText[lineEnd * 2 + 1] = (short) cursor;
            ++lineEnd;

            // resume past the break, unless a 0 byte ended the text
            if (cursor >= text.length || text[cursor] != 0) {
            	// 1 skips the space broken at; 2 skips a backslash escape.
            	cursor += hardBreak;
                beganAt = cursor;
                lastSpace = cursor;
                hardBreak = 1;
                charWidth = 0;
            } else {
                break;
            }
        }
        // shrink to the recorded line count
        short[] lines = new short[lineEnd * 2];
        System.arraycopy(wrappedText, 0, lines, 0, lineEnd * 2);
        return lines;
    }

    /**
     * Length of {@code bytes}' NUL-terminated prefix (whole array if no NUL).
     */
    public static int zeroTerminatedLength(byte[] bytes) {
        int len = bytes.length;
        int i;
        for (i = 0; i < len; i++) {
            if (bytes[i] == 0) {
            	return i;
            }
        }
        return i;
    }
    
    /**
     * Phone keypad tables: index is the key digit, entries are the characters it cycles through;
     * negative values are bytes above 127.
     */
    private static final byte[][] alphaTableA = { { '0' }, { '1' }, { 'a', 'b', 'c', '2', -27, -28 }, { 'd', 'e', 'f', '3' },
            { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6', -10 },
            { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } },

            alphaTableB = { { '0' }, { '1' }, { 'A', 'B', 'C', '2', -59, -60 }, { 'D', 'E', 'F', '3' },
                    { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6', -42 },
                    { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } },

            symbolTableA = { { '+', '0' }, { ' ', '.', ',', '?', '!', '1', '/', '-', '_', '\'', '@', ':', ';', '(', ')' },
                    { 'a', 'b', 'c', '2', -27, -28 }, { 'd', 'e', 'f', '3', -23 }, { 'g', 'h', 'i', '4' },
                    { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6', -10 }, { 'p', 'q', 'r', 's', '7' },
                    { 't', 'u', 'v', '8', -4 }, { 'w', 'x', 'y', 'z', '9' } },

            symbolTableB = { { '+', '0' }, { ' ', '.', ',', '?', '!', '1', '/', '-', '_', '\'', '@', ':', ';', '(', ')' },
                    { 'A', 'B', 'C', '2', -59, -60 }, { 'D', 'E', 'F', '3', -55 }, { 'G', 'H', 'I', '4' },
                    { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6', -42 }, { 'P', 'Q', 'R', 'S', '7' },
                    { 'T', 'U', 'V', '8', -36 }, { 'W', 'X', 'Y', 'Z', '9' } };

    private static final byte[][] digitChars = { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' },
            { '9' } };

    static {
        // key tables grouped by case; not used further
        byte[][][] digitSets = { digitChars, digitChars };
        byte[][][] letterSets = { alphaTableA, alphaTableB };
        byte[][][] symbolSets = { symbolTableA, symbolTableB };
    }
}
