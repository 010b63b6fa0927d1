/*
 * Loads frame tables and images from bundled resources, draws multi-part frames clipped to a
 * caller's rectangle, recolors PNG resources by overwriting one chunk's data and its CRC, and
 * keeps a sound on/off flag in a record store. loadGirlTable must run before drawFrame, because
 * drawFrame reads only the three static arrays it fills. loadPaletteImage reads both files with
 * readResourceBytes, and applyPalettePatch finds the chunk through measureStreamOffset and
 * recomputes its CRC with computeCrc before the bytes become an Image. The sound helpers use
 * recordStoreExists so that loading never creates the store and saving replaces it with one fresh
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ImageUtil 
{
	/**
	 * Index of the last frame in each group; group g spans frames frameGroupEnds[g-1]+1 through
	 * frameGroupEnds[g], and group 0 starts at frame 0.
	 */
	public static int[] frameGroupEnds;
	/**
	 * Two ints per frame: the x and y amounts subtracted from the draw position of the frame's
	 * image.
	 */
	public static int[] frameOffsets;
	/**
	 * Five bytes per frame: image index, then the x, y, width and height of the clip window
	 * relative to the draw point.
	 */
	public static byte[] frameData;
	
		
	/**
	 * Seeded from the clock, so each run gives a different sequence.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	// CRC-32 lookup table (polynomial 0xEDB88320)
	private static final int[] crcTable = new int[256];
	static 
	{
		// Each entry is the CRC of one byte value after eight shift-and-conditional-xor steps, so
		// crcUpdate can process a whole byte with one lookup.
		for (int index = 0; index < 256; index++) 
		{
			int value = index;
			for (int bit = 0; bit < 8; bit++)
			{
				if ((value & 1) != 0)
				{
		            value = 0xedb88320 ^ value >>> 1;
				}
				else
				{
		            value >>>= 1;
				}
			}
			crcTable[index] = value;
		}
	}
	
	public static final void loadGirlTable()
	{
		System.out.println("R_Init Started!");
		try
		{
			// The stream holds a frame count, then per frame a group number, an image byte, two
			// offset shorts and four clip bytes.
			DataInputStream rtbStream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/girl.rtb"));
			short totalFrames = rtbStream.readShort();
			System.out.println(totalFrames);
			frameGroupEnds = new int[totalFrames];
			frameOffsets = new int[(totalFrames * 2)];
			frameData = new byte[(totalFrames * 5)];
			frameGroupEnds[0] = 0;
			int counter_a = 0;
			for (int counter_b = 0; counter_b < totalFrames; counter_b++)
			{
				// Group numbers must rise by at most one from frame to frame: the same number
				// extends the current group and any other value starts the next one; e.g. groups
				// 0,0,1 give frameGroupEnds[0]=1 and frameGroupEnds[1]=2.
				if (counter_a == rtbStream.readShort())
				{
					frameGroupEnds[counter_a] = counter_b;
				}
				else
				{
					frameGroupEnds[(++counter_a)] = counter_b;
				}
				// Stream order differs from storage order: the image byte comes first, then both
				// offsets, then the four clip bytes.
				frameData[(counter_b * 5)] = rtbStream.readByte();
				frameOffsets[(counter_b * 2)] = rtbStream.readShort();
				frameOffsets[(counter_b * 2 + 1)] = rtbStream.readShort();
				frameData[(counter_b * 5 + 1)] = rtbStream.readByte();
				frameData[(counter_b * 5 + 2)] = rtbStream.readByte();
				frameData[(counter_b * 5 + 3)] = rtbStream.readByte();
				frameData[(counter_b * 5 + 4)] = rtbStream.readByte();
			}
			rtbStream.close();
		}
		catch (Exception exception)
		{
			// On failure the arrays stay partly filled.
			exception.printStackTrace();
			System.out.println(exception);
		}
	}
	
	public static final Image getImage(int index)
	{
		return GameCanvas.loadedImages[index];
	}
	
	public static final void drawFrame(Graphics graphics, int index, int x, int y, int flags, int[] clipOrig)
	{
	    int[] clip = new int[4];
	    try
		{
			// -1 means no frame, so nothing is drawn.
			if (index == -1)
			{
				return;
			}
			int firstFrame;
			if (index == 0)
			{
				firstFrame = 0;
			}
			else
			{
				// A group begins right after the previous group's last frame.
				firstFrame = frameGroupEnds[(index - 1)] + 1;
			}
			for (int counter = firstFrame; counter <= frameGroupEnds[index]; counter++)
			{
				Image image = getImage(frameData[(counter * 5)]);
				clip[0] = (x + frameData[(counter * 5 + 1)]);
				clip[1] = (y + frameData[(counter * 5 + 2)]);
				clip[2] = frameData[(counter * 5 + 3)];
				clip[3] = frameData[(counter * 5 + 4)];
				// Each part's window is intersected with clipOrig (x, y, width, height), so no
				// part draws outside the caller's rectangle.
				graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
				graphics.clipRect(clipOrig[0], clipOrig[1], clipOrig[2], clipOrig[3]);
				if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0)
				{
					// Shifting the image left and up by the frame offsets exposes only a
					// sub-region through the window; e.g. clip x of 4 and offset 20 draw the image
					// at x-16, so image columns from 20 onward show at x+4.
					graphics.drawImage(image, x + frameData[(counter * 5 + 1)] - frameOffsets[(counter * 2)], y + frameData[(counter * 5 + 2)] - frameOffsets[(counter * 2 + 1)], 0);
				}
			}
			return;
		}
		catch (Exception exception) {System.out.println(exception);
		}
	}
	
	/**
	 * Bit 1 gives minus half the value and bit 8 minus the whole value; bit 1 wins when both are
	 * set, and no bit gives 0. E.g. value 16 with flags 1 gives -8.
	 */
	public static final int mirrorOffsetX(int value, int flags)
	{
		if ((flags & 1) == 1)
		{
			return -(value >>> 1);
		}
		if ((flags & 8) == 8)
		{
			return -value;
		}
		return 0;
	}
	
	/**
	 * The vertical counterpart uses bits 2 and 32, with the same precedence.
	 */
	public static final int mirrorOffsetY(int value, int flags)
	{
		if ((flags & 2) == 2)
		{
			return -(value >>> 1);
		}
		if ((flags & 32) == 32)
		{
			return -value;
		}
		return 0;
	}
	
	public static final int randomInt(int min, int max)
    {
        // Masking the sign bit keeps the remainder non-negative, so the result lies in min..max
        // inclusive; e.g. min 3 and max 5 give 3 plus a value mod 3.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }
	
	/**
	 * The size arguments must be the exact file lengths, because readResourceBytes allocates
	 * exactly that many bytes; the palette file is named by the number argument.
	 */
	public static final Image loadPaletteImage(String fileName, int imageFileSize, int imageFileSizeOfPalette, int paletteFileSize)
	{
		byte[] imageFile = readResourceBytes("/" + fileName + ".png", imageFileSize);
		byte[] paletteFile = readResourceBytes("/" + imageFileSizeOfPalette + ".act", paletteFileSize);
		applyPalettePatch(imageFile, paletteFile);
		return Image.createImage(imageFile, 0, imageFile.length);
	}
	
	public static final int crcUpdate(int crc, int new_data)
    {
        // The low byte of crc xor the data picks a table entry, which is xored with crc shifted
        // right eight bits.
        return crcTable[(crc ^ new_data) & 255] ^ crc >>> 8;
    }

    public static final int computeCrc(byte[] buffer, int offset, int length)
    {
        // The CRC starts at all ones, and -crc-1 is the bitwise complement, which completes the
        // CRC-32.
        int crc = -1;
        try
        {
            for(int index = offset; index < offset + length; index++)
                crc = crcUpdate(crc, buffer[index]);
            crc = -crc - 1;
        }
        catch(Exception exception)
        {
        	exception.printStackTrace();        	
        }
        return crc;
    }
    
    public static final byte[] readResourceBytes(String fileName, int fileSize)
    {
    	InputStream inputStream = Midlet.instance.getClass().getResourceAsStream(fileName);
    	byte[] bytes = new byte[fileSize];
    	try
		{
			// readFully must fill the whole array; if the resource is shorter, the exception is
			// printed and the array is returned with zeros at its end.
			new DataInputStream(inputStream).readFully(bytes);
			inputStream.close();
		} catch (IOException exception)
		{
			exception.printStackTrace();
		}
    	return bytes;
	}
    
    // Walks the PNG chunks, copies the palette data over the found chunk's data and rewrites that chunk's CRC.
    public static final void applyPalettePatch(byte[] imagePNG, byte[] paletteAct)
	{
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imagePNG);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		int i;
		int m;
		try
		{
			// The 8-byte signature is skipped, then the first chunk's length is read and its type
			// skipped; each pass then skips the previous chunk's data plus its 4-byte CRC.
			dataInputStream.skip(8L);
			i = dataInputStream.readInt();
			dataInputStream.skip(4L);
			while(true)
			{
				dataInputStream.skip(i + 4);
				i = dataInputStream.readInt();
				m = dataInputStream.readInt();
				// The loop stops at the chunk whose type field equals this constant; without such
				// a chunk, reading runs past the end and the IOException leaves the bytes
				// unchanged.
				if (m == 1347179589)
				{
					break;
				}
			}
			// Only whole three-byte entries that fit both the chunk and the palette are copied;
			// e.g. a 48-byte chunk and a 768-byte palette copy 16 entries, which is 48 bytes.
			int paletteEntries = Math.min(i / 3, paletteAct.length / 3);
			System.arraycopy(paletteAct, 0, imagePNG, measureStreamOffset(byteArrayInputStream), paletteEntries * 3);
			m = measureStreamOffset(byteArrayInputStream);
			// The CRC covers the 4-byte type plus the data, hence start m-4 and length i+4; it is
			// written big-endian right after the data at m+i.
			int crc = computeCrc(imagePNG, m - 4, i + 4);
			int offset = m + i;
			imagePNG[(offset++)] = (byte)(crc >>> 24 & 255);
			imagePNG[(offset++)] = (byte)(crc >>> 16 & 255);
			imagePNG[(offset++)] = (byte)(crc >>> 8 & 255);
			imagePNG[(offset)] = (byte)(crc >>> 0 & 255);
		} catch (IOException exception) 
		{
			
		}
	}
    
    // Returns the current read position of a stream that resets to its start.
    public static final int measureStreamOffset(InputStream inputStream)
    {
        try
        {
            // The stream's mark is taken to be at position 0, so the drop in available() after
            // reset equals the read position; e.g. a 100-byte buffer with 67 bytes left gives 33,
            // and skip restores that position. Returns -1 on IOException.
            int initialAvailable = inputStream.available();
            inputStream.reset();
            int resetAvailable = inputStream.available();
            int offset =  resetAvailable - initialAvailable;
            inputStream.skip(offset);
            return offset;
        }
        catch(IOException e)
        {
        	return -1;
        }
        
    }
    
	public static final Image loadImage(String path)
	{
		Image imageInstance = null;
		try
		{
			// On IOException null is returned.
			imageInstance = Image.createImage(path);
			System.gc();
			System.out.println("loaded>"+path+" < > "+Runtime.getRuntime().freeMemory());
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		return imageInstance;
	}
	
	public static final void loadSoundSetting()
	{
		RecordStore recordStore = null;
		try
		{
			// With no store the current sound setting is kept; otherwise record 1 holds a single
			// boolean.
			if (recordStoreExists("Sound"))
			{
				recordStore = RecordStore.openRecordStore("Sound", false);
				byte[] soundSettings = recordStore.getRecord(1);
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(soundSettings));
	            SoundPlayer.setSoundOn(dataInputStream.readBoolean());
	            recordStore.closeRecordStore();
			}
		} catch (Exception exception)
		{
			// The store is closed on failure so that it is not left open.
			try
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException recordStoreException) 
			{
			}
			exception.printStackTrace();
		}
	}
	
	public static final void saveSoundSetting()
	{
		try
		{
			RecordStore recordStore;
			try
			{
				// Deleting and recreating the store makes the single added record id 1 again,
				// which loadSoundSetting reads.
				if (recordStoreExists("Sound"))
				{
					RecordStore.deleteRecordStore("Sound");
				}
			} catch (RecordStoreException deleteException)
			{
				deleteException.printStackTrace();
			}
			recordStore = RecordStore.openRecordStore("Sound", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(20);
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeBoolean(SoundPlayer.isSoundOn());
			recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
			recordStore.closeRecordStore();
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public static final boolean recordStoreExists(String name)
	{
		RecordStore recordStore;
		try 
		{
			// Opening without create throws when the store is absent, and any exception counts as
			// absent.
			recordStore = RecordStore.openRecordStore(name, false);
			recordStore.closeRecordStore();
			return true;
		} catch (Exception exception)
		{
			return false;
		}
	}
	
	public static final boolean containsByte(byte search, byte[] array)
	{
		boolean found = false;
		// Scans the whole array without stopping early; an empty array gives false.
		for(int i = 0; i < array.length; i++)
		{
			if(search == array[i])
				found = true;
		}
		return found;
	}
}
