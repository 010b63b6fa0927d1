/*
 * Starts the emulator once for the class and tests three parts on their own. The first is
 * QuestHud's paired item arrays. The second is the font drawing a number into an image made off
 * screen. The third is the palette patch, which rewrites a PNG's colours in the byte array before
 * it is decoded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartsTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @Test
    public void addingAndRemovingItemsKeepsIdsAndTextsPaired() {
        // itemIds and itemTextIds are parallel. addItem appends to both, and removeItem deletes
        // the matching id along with the text at the same position. Removing also resets
        // selectedIndex to 0, so selectedItem becomes the first id left, 14. An id not held
        // changes nothing. Removing the only item leaves empty arrays and selectedItem -1.
        QuestHud.itemIds = new byte[] {14};
        QuestHud.itemTextIds = new byte[] {26};
        QuestHud.addItem((byte) 3, (byte) 4);
        QuestHud.addItem((byte) 9, (byte) 10);
        QuestHud.addItem((byte) 5, (byte) 6);
        QuestHud.selectedIndex = 2;
        QuestHud.removeItem((byte) 9);
        assertArrayEquals(new byte[] {14, 3, 5}, QuestHud.itemIds);
        assertArrayEquals(new byte[] {26, 4, 6}, QuestHud.itemTextIds);
        assertEquals(0, QuestHud.selectedIndex);
        assertEquals(14, GameCanvas.selectedItem);
        QuestHud.removeItem((byte) 7);
        assertEquals(3, QuestHud.itemIds.length);

        QuestHud.itemIds = new byte[] {9};
        QuestHud.itemTextIds = new byte[] {10};
        QuestHud.removeItem((byte) 9);
        assertEquals(0, QuestHud.itemIds.length);
        assertEquals(-1, GameCanvas.selectedItem);
    }

    /**
     * Takes 24 pixels from x 8 on row y, as 1 for black and 0 for anything else, so drawn glyphs
     * compare as a bit row.
     */
    private static int[] row(Image image, int y) {
        int[] row = new int[24];
        image.getRGB(row, 0, 24, 8, y, 24, 1);
        for (int i = 0; i < row.length; i++) {
            row[i] = (row[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        return row;
    }

    @Test
    public void drawNumberDrawsTheSignAndDigitsOfTheirWidths() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        GameCanvas.font.drawLine(-1, g, 10, 10, 20);
        GameCanvas.font.drawNumber(g, -105);
        // Each glyph is followed by a one-pixel gap, starting at x 10: 10 + (3+1) + (2+1) + (4+1)
        // + (4+1) = 27.
        assertEquals(27, GameCanvas.font.cursorX);
        // from x 8: a gap, minus (3), gap, 1 (2), gap, 0 (4), gap, 5 (4), gap
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0}, row(image, 15));
        // Row 10 has no black pixel at these x, so the glyphs are drawn below the y given to
        // drawLine.
        assertArrayEquals(new int[24], row(image, 10));
    }

    @Test
    public void thePalettePatchGivesAPngThatDecodesWithTheNewColours() throws IOException {
        int[] colours = {0xB48C64, 0x78A0C8, 0xC8788C, 0x8CBE78};
        for (int palette = 0; palette < 4; palette++) {
            // The same image loaded with palettes 0 to 3 shows that palette's colour at (40,40),
            // while its width of 72 stays the same.
            Image image = ImageUtil.loadPaletteImage("ObjectsP", 550, palette, 772);
            assertEquals(72, image.getWidth());
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 40, 40, 1, 1);
            assertEquals(colours[palette], pixel[0] & 0xFFFFFF);
        }

        // a text chunk between the header and the palette
        byte[] png = ImageUtil.readResourceBytes("/ObjectsP.png", 550);
        // The chunk's length field counts only its data, so text.length - 4 leaves out the
        // four-byte type. The CRC covers type and data, as PNG requires. It goes in after byte 33,
        // which is the 8-byte signature plus the 25-byte IHDR chunk.
        byte[] text = "tEXtTitle\0Objects".getBytes();
        CRC32 crc = new CRC32();
        crc.update(text);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(png, 0, 33);
        out.writeInt(text.length - 4);
        out.write(text);
        out.writeInt((int) crc.getValue());
        out.write(png, 33, png.length - 33);
        png = bytes.toByteArray();
        // The patch must find the palette past the extra chunk. It works in place, since the same
        // array then decodes with palette 1's colour.
        ImageUtil.applyPalettePatch(png, ImageUtil.readResourceBytes("/1.act", 772));
        int[] pixel = new int[1];
        Image.createImage(png, 0, png.length).getRGB(pixel, 0, 1, 40, 40, 1, 1);
        assertEquals(colours[1], pixel[0] & 0xFFFFFF);
    }
}
