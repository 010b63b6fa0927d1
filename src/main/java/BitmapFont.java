import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing moves cursorX and cursorY, and callers read them to place the next item, as
 * drawNumber does after drawLine. Fonts built from the same name share every metric; the variant
 * only picks the sheet images.
 */
public final class BitmapFont {

    private Image glyphSheet;              // image strip holding all glyph bitmaps
    private Image digitSheet = null;       // numeral image (from "n%s.png")
    /**
     * Fourteen offsets give thirteen widths, each entry i+1 minus entry i. Index 0 is 4 px wide,
     * index 1 is 2 px, and index 12, used by drawNumber as the minus sign, is 3 px. Index 12 is
     * the highest that can be drawn.
     */
    private int[] digitOffsets = {0, 4, 6, 10, 14, 18, 22, 26, 30, 34, 38, 39,
        40, 43};       // x-offsets of each digit inside digitSheet
    /**
     * Ten slots hold every digit of a non-negative int, since 2147483647 has 10 digits.
     */
    private int[] digitBuffer = new int[10];                    // scratch buffer for int-to-digit conversion
    private int digitCount = 0;                             // number of valid digits in digitBuffer
    public int glyphCount = 0;                             // total glyphs in this font
    private byte[] glyphLeft = null;                       // left x position of each glyph in the sheet
    private byte[] glyphTop = null;                       // top  y position of each glyph in the sheet
    private byte[] glyphWidth = null;                       // pixel width  of each glyph
    private byte[] glyphHeight = null;                       // pixel height of each glyph
    private byte[] glyphYOffset = null;                       // vertical offset (descent) of each glyph
    private int glyphGap = 0;                             // horizontal gap inserted between glyphs
    private short[] lineStart = null;                       // start offsets in lineData for each line
    public int lineCount = 0;                             // number of lines stored in this font
    private byte[] lineData = null;                       // pre-encoded glyph codes for every line
    public short[] lineWidth = null;                       // pixel width of each line
    private int dataLength = 0;                             // total byte length of lineData
    public int blockHeight = 0;                             // height of a text line
    private Image[] lineImages = null;                       // optional cached Image per line (not used here)
    public int cursorX = 0;                             // current cursor X position while drawing
    public int cursorY = 0;                             // current cursor Y position while drawing
    public int maxLineWidth = 0;                             // widest line in this font

    /**
     * The .dat layout is: glyph count and block height (one byte each), then 5 bytes per glyph,
     * then the gap (one byte). Then comes the line count (two bytes, low first), then lineCount+1
     * two-byte start offsets, then two bytes per line width, then the glyph codes. On IOException
     * the remaining fields keep their defaults.
     */
    public BitmapFont(String fontName, int variant) {
        try {
            // load the glyph sheet — variant selects the white ("w") or black ("b") palette
            glyphSheet = Image.createImage("/" + fontName + (variant == 1 ? "w" : "b") + ".png");

            // load the digit sheet used when drawing numbers
            digitSheet = Image.createImage("/n" + (variant == 1 ? "w" : "b") + ".png");

            // binary data file that describes the glyph metrics and line layout
            InputStream dataStream = getClass().getResourceAsStream("/" + fontName + ".dat");

            // FIRST 2 BYTES: character count and block height
            glyphCount = dataStream.read();
            blockHeight = dataStream.read();

            // allocate metric arrays — one entry per glyph
            glyphLeft = new byte[glyphCount];
            glyphTop = new byte[glyphCount];
            glyphWidth = new byte[glyphCount];
            glyphHeight = new byte[glyphCount];
            glyphYOffset = new byte[glyphCount];

            // 5 BYTES PER CHARACTER: left, top, width, height, yOffset
            for (int i = 0; i < glyphCount; i++) {
                // The metrics are kept as signed bytes, so sheet coordinates and sizes must stay
                // within 0–127 to be used as read.
                glyphLeft[i] = (byte) dataStream.read();
                glyphTop[i] = (byte) dataStream.read();
                glyphWidth[i] = (byte) dataStream.read();
                glyphHeight[i] = (byte) dataStream.read();
                glyphYOffset[i] = (byte) dataStream.read();
            }

            // read horizontal gap between characters
            glyphGap = dataStream.read();

            // read number of lines — stored as two bytes (low byte then high byte)
            lineCount = dataStream.read();
            // For example, bytes 0x2C and 0x01 give 44 + 256 = 300 lines.
            lineCount += dataStream.read() << 8;

            // allocate line metadata arrays
            lineStart = new short[lineCount + 1];
            lineWidth = new short[lineCount];
            lineImages = new Image[lineCount];

            // read the start offsets for every line (the first one is stored too, and is always 0)
            lineStart[0] = 0;
            dataStream.read();
            dataStream.read();

            // lineStart holds one more entry than there are lines. Line i spans lineStart[i] up to
            // lineStart[i+1], and the final entry is the total data length.
            for (int i = 1; i <= lineCount; i++) {
                lineStart[i] = (short) dataStream.read();
                // Offsets are kept as short, so they must stay below 32768.
                lineStart[i] = (short) (lineStart[i] + ((short) dataStream.read() << 8));
            }

            // read the pixel width for each line and track the widest one
            for (int i = 0; i < lineCount; i++) {
                lineWidth[i] = (short) dataStream.read();

                if (maxLineWidth < lineWidth[i]) {
                    maxLineWidth = lineWidth[i];
                }

                // Only the low width byte is kept and the high byte is skipped, so widths are
                // limited to 0–255.
                dataStream.read();
            }

            // total number of bytes stored in lineData is the last entry in lineStart
            dataLength = lineStart[lineCount];

            // allocate and fill the raw glyph-code byte array
            lineData = new byte[dataLength];

            for (int i = 0; i < dataLength; i++) {
                lineData[i] = (byte) dataStream.read();
            }

            // This must follow the lineImages allocation, because it walks lineCount entries.
            clearCache();
            dataStream.close();

        } catch (IOException e) {
            // resources missing or unreadable — font will be empty
        }
    }

    // draws one character by clipping to its bounding rect on the sheet and blitting with drawImage
    private void drawGlyph(Graphics g, int x, int y, int charIndex) {
        // reset the clip to the full screen, then narrow to exactly this glyph's bounding box
        g.setClip(0, 0, 176, 220);

        // The sheet is offset so the glyph's (left, top) corner lands at (x, y + yOffset), exactly
        // the clipped box, and the rest of the sheet falls outside the clip. The full-screen reset
        // first drops any clip left by an earlier draw.
        g.clipRect(x, y + glyphYOffset[charIndex],
                glyphWidth[charIndex], glyphHeight[charIndex]);

        // draw the full sheet so it is clipped to just this glyph region
        g.drawImage(glyphSheet,
                x - glyphLeft[charIndex],
                y - glyphTop[charIndex] + glyphYOffset[charIndex], 0);
    }

    // ── Draw a pre-encoded line with optional alignment flags ───────────────
    public final void drawLine(int lineIndex, Graphics g, int startX, int startY, int flags) {
        // The cursor is set before the guards. So an out-of-range index such as -1, or a blank
        // line, moves the cursor without drawing anything; paintSummary relies on this to place
        // numbers.
        cursorX = startX;
        cursorY = startY;

        // guard against out-of-range line index
        if (lineIndex >= lineCount || lineIndex < 0) {
            return;
        }

        // skip blank lines
        if (lineWidth[lineIndex] == 0) {
            return;
        }

        // get the byte-offset of this line inside lineData
        int i = lineStart[lineIndex];

        // apply horizontal / vertical alignment offsets when flags is non-zero
        if (flags != 0) {
            // The flags are the Graphics anchor bits. With HCENTER, a 60 px line at x 88 starts
            // drawing at 58.
            cursorX += flagOffsetX(lineWidth[lineIndex], flags);
            cursorY += flagOffsetY(blockHeight, flags);

            // 0xFF as the first byte signals an inline pixel-advance command
            if (lineData[i] == -1) {
                // When alignment is applied, a leading advance command is skipped, so it only
                // shifts unaligned lines.
                i += 2;
            }
        }

        // walk through the pre-encoded byte array until the next line's start
        for (; i < lineStart[lineIndex + 1]; i++) {
            int ch;

            // convert sign-extended byte to 0-255 range
            if ((ch = lineData[i]) < -1) {
                // Bytes 0x80–0xFE become glyph indices 128–254, while 0xFF stays -1 and marks a
                // command.
                ch += 256;
            }

            // 0xFF followed by a value is an inline command: advance X by (value - 16)
            if (ch == -1) {
                // The operand byte is signed: a stored 20 advances 4 px, and a stored 10 moves
                // back 6 px.
                cursorX += lineData[++i] - 16;
            } else // normal character: draw it then advance cursorX by width + gap
            {
                drawGlyph(g, cursorX, cursorY, ch);
                cursorX += glyphWidth[ch] + glyphGap;
            }
        }
    }

    // advance cursorX by 5 pixels
    public final void advanceStep() {
        advanceBy(1);
    }

    // advance cursorX by (steps * 5) pixels
    public final void advanceBy(int totalSteps) {
        cursorX += 5 * totalSteps;
    }

    // invalidates the image cache for every line
    public final void clearCache() {
        for (int i = 0; i < lineCount; i++) {
            lineImages[i] = null;
        }
    }

    // return X offset based on horizontal alignment flags (1=HCENTER, 8=RIGHT)
    private final int flagOffsetX(int width, int flags) {
        // HCENTER wins over RIGHT if both bits are set; LEFT or no bit gives 0. With an odd width
        // the start is rounded: a width of 61 shifts by 30.
        if ((flags & 1) == 1) {
            return -(width >> 1);
        }

        if ((flags & 8) == 8) {
            return -width;
        }

        return 0;
    }

    // return Y offset based on vertical alignment flags
    private final int flagOffsetY(int height, int flags) {
        // alignment flag 2 = VCENTER
        if ((flags & 2) == 2) {
            // VCENTER wins over BOTTOM; TOP gives 0.
            return -(height >> 1);
        }

        // alignment flag 32 = BOTTOM
        if ((flags & 32) == 32) {
            return -height;
        }

        // top-aligned by default
        return 0;
    }

    // draws a single digit from digitSheet at the current cursorX/cursorY then advances cursorX
    private void drawDigit(Graphics g, int digit) {
        // A negative index draws nothing and leaves the cursor where it is.
        if (digit < 0) {
            return;
        }

        // width of this digit is the gap between its left offset and the next digit's left offset
        int digitWidth = digitOffsets[digit + 1] - digitOffsets[digit];

        g.setClip(cursorX, cursorY + 1, digitWidth, 10);

        // 0x14 is TOP|LEFT.
        g.drawImage(digitSheet, cursorX - digitOffsets[digit], cursorY + 2, 0x14);

        // advance one pixel past the digit width so consecutive digits have 1px spacing
        cursorX += digitWidth + 1;
    }

    // converts an integer to its decimal digits and draws each one via drawDigit
    public final void drawNumber(Graphics g, int value) {
        int n = value;

        // negative numbers get a leading minus sign drawn as digit index 12
        if (value < 0) {
            drawDigit(g, 12);
            n = -n;
        }

        // convert to digits, least-significant first, using integer division
        digitCount = digitBuffer[0] = 0;

        int remainder;

        do {
            // For 305, pass 1 stores 5, pass 2 stores 0, and pass 3 stores 3, stopping on a zero
            // quotient; the digits are then drawn as 3, 0, 5. Zero still yields one digit, because
            // the loop runs at least once.
            remainder = n / 10;
            n -= (remainder * 10);
            digitBuffer[digitCount++] = n;
            n = remainder;
        } while (remainder > 0);

        for (int i = 0; i < digitCount; i++) {
            drawDigit(g, digitBuffer[digitCount - i - 1]);
        }
    }
}
