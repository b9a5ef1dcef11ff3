/*
 * Loads bundled binary resources and localized strings. init reads a 157-entry offset table from
 * "r0", preloads five images and 151 byte chunks, then loads the locale stored in save slot 2.
 * Every index packs an entry number in its low 15 bits, a packed-file number in bits 16-30 and a
 * sign bit for a stand-alone resource. dataStream with indexEnd, and stringStream with
 * stringCursor, each keep one file open, so later reads can skip forward instead of reopening.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
 {
	private static ResourceLoader instance = null;
	/**
	 * Entries 0-4 locate images and entries 5-155 locate chunks. A non-negative entry is an offset
	 * in its packed file, and a zero marks the start of the next file. A negative entry is the
	 * negated size of a stand-alone resource.
	 */
	private static int[] indexTable = null;
	private static int[] stringOffsets = null;
	/**
	 * Position of dataStream within resourceName, or -2 to force a reopen.
	 */
	private static int indexEnd = -2;
	private static DataInputStream dataStream = null;
	private static String resourceName = null;
	/**
	 * Id whose offset stringStream is positioned at, or -2 to force a reopen.
	 */
	private static int stringCursor = -2;
	private static DataInputStream stringStream = null;
	private static Image[] images = null;
	private static String[] strings = null;
	private static byte[][] chunks = null;
	private static String[] localeNames = null;
	private static String[] localeCodes = null;
	private static int currentLocale = 0;

	private ResourceLoader()
	{
	}

	public static final void init()
	{
		if (instance == null)
		{
			instance = new ResourceLoader();
		}
		try
		{
			loadConfig();
			resourceName = "r0";
			InputStream obj = instance.getClass().getResourceAsStream(resourceName);
			dataStream = new DataInputStream(obj);
			// The table fills the first 628 bytes of "r0", which is where indexEnd starts.
			indexTable = new int[157];
			int internalOffset = 0;
			int internalIndex = 0;
			for (internalIndex = 0; internalIndex < indexTable.length; )
			{
				indexTable[internalIndex] = dataStream.readInt();
				internalIndex++;
			}
			indexEnd = indexTable.length * 4;
			images = new Image[5];
			for (int i = 0; i < 5; i++)
			{
				if (indexTable[i] >= 0)
				{
					// A zero offset advances the file number. With entries 120, 0, 300, entry 0 is
					// read from r0, and entries 1 and 2 from r1 at offsets 0 and 300.
					if (indexTable[i] == 0)
					{
						internalOffset++;
					}
					int index = (internalOffset << 16) | i;
					images[i] = loadImage(index);
				}
			}
			chunks = new byte[151][];
			for (int i = 5; i < 156; i++)
			{
				if (indexTable[i] >= 0)
				{
					if (indexTable[i] == 0)
					{
						internalOffset++;
					}
					int index = (internalOffset << 16) | i;
					chunks[i - 5] = loadBytes(index);
				}
			}
			// Stand-alone resources come last because loading one closes dataStream, which would
			// force the packed files to be reopened.
			for (int i = 0; i < 5; i++)
			{
				if (indexTable[i] < 0)
				{
					int index = 0x80000000 | i;
					images[i] = loadImage(index);
				}
			}
			for (int i = 5; i < 156; i++)
			{
				if (indexTable[i] < 0)
				{
					int index = 0x80000000 | i;
					chunks[i - 5] = loadBytes(index);
				}
			}
			stringCursor = -2;
			strings = new String[196];
			stringOffsets = new int[196];
			loadLocale(SaveManager.getSlotValue(2));
		}
		catch (Exception e)
		{
		}
	}

	public static final byte[] loadBytes(int idx)
	{
		byte bytes[] = null;
		if (idx != -1)
		{
			if ((idx & 0x7fff) >= 5)
			{
				bytes = chunks[(idx & 0x7fff) - 5];
			}
			if (bytes == null)
				try
				{
					int internalOffset = (idx & 0x7fffffff) >> 16;
					DataInputStream i_s = null;
					// The open stream is reused only on the same packed file and at or past
					// indexEnd. For example, indexEnd 628 and offset 900 skips 272 bytes. A
					// backward jump, a file change or a stand-alone resource reopens the file.
					if (indexEnd == -2 || indexTable[idx & 0x7fff] < indexEnd || !resourceName.equals(new StringBuffer().append("r").append(internalOffset).toString()) || (idx & 0x80000000) != 0)
					{
						if (dataStream != null)
						{
							dataStream.close();
							dataStream = null;
						}
						resourceName = new StringBuffer().append("r").append(internalOffset).toString();
						i_s = openStream(idx);
					}
					else
					{
						dataStream.skipBytes(indexTable[idx & 0x7fff] - indexEnd);
						i_s = dataStream;
					}
					bytes = new byte[getChunkSize(idx)];
					i_s.readFully(bytes);
					// indexEnd now marks the end of this entry for the next forward skip;
					// stand-alone streams are closed instead.
					if ((idx & 0x80000000) == 0)
					{
						indexEnd = indexTable[idx & 0x7fff] + bytes.length;
						dataStream = i_s;
					}
					else
					{
						indexEnd = -2;
						i_s.close();
					}
				}
				catch (Exception e)
				{
				}
		}
		return bytes;
	}

	/**
	 * Serves a cached chunk from memory. Otherwise it opens the stand-alone resource named by the
	 * decimal entry number, or the packed file skipped to the entry's offset. indexEnd is cleared
	 * because the caller owns the returned stream.
	 */
	public static final DataInputStream openStream(int idx)
	{
		DataInputStream i_s = null;
		if (idx != -1)
		{
			try
			{
				if ((idx & 0x7fff) >= 5)
				{
					int chunkIndex = (idx & 0x7fff) - 5;
					if (chunks[chunkIndex] != null)
					{
						i_s = new DataInputStream(new ByteArrayInputStream(chunks[chunkIndex]));
					}
				}
				if (i_s == null)
				{
					String s = null;
					if ((idx & 0x80000000) != 0)
					{
						s = new StringBuffer().append("").append(idx & 0x7fff).toString();
					}
					else
					{
						s = new StringBuffer().append("r").append((idx & 0x7fffffff) >> 16).toString();
					}
					InputStream obj = instance.getClass().getResourceAsStream(s);
					i_s = new DataInputStream(obj);
					if ((idx & 0x80000000) == 0)
					{
						i_s.skipBytes(indexTable[idx & 0x7fff]);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		indexEnd = -2;
		return i_s;
	}

	public static final Image loadImage(int idx)
	{
		Image image = null;
		if (idx != -1)
		{
			if ((image = images[idx & 0x7fff]) == null)
			{
				byte bytes[] = loadBytes(idx);
				try
				{
					image = Image.createImage(bytes, 0, bytes.length);
				}
				catch (Exception e)
				{
				}
			}
		}
		return image;
	}

	/**
	 * A packed entry's size runs to the next non-negative entry if that offset is larger.
	 * Otherwise it runs to the file's end offset at entry 156 plus the file number. For example,
	 * offsets 100, -50, 340 at entries 7-9 give entry 7 a size of 240. A stand-alone size is the
	 * negated entry.
	 */
	public static final int getChunkSize(int code)
	{
		int size = 0;
		if (code != -1)
		{
			int internalOffset = code & 0x7fff;
			if ((code & 0x80000000) == 0)
			{
				int next;
				for (next = internalOffset + 1; indexTable[next] < 0; ++next)
				{
					;
				}
				return next < 156 && indexTable[next] > indexTable[internalOffset] ?
						indexTable[next] - indexTable[internalOffset] :
						indexTable[156 + ((code & 0x7fffffff) >> 16)] - indexTable[internalOffset];
			}
			size = -indexTable[internalOffset];
		}
		return size;
	}

	/**
	 * Cursors are reset so the next read reopens its file.
	 */
	public static final void close()
	{
		try
		{
			if (dataStream != null)
			{
				indexEnd = -2;
				dataStream.close();
				dataStream = null;
			}
			if (stringStream != null)
			{
				stringCursor = -2;
				stringStream.close();
				stringStream = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Scans "l0", "l1" and onward until one is missing, reading a code and a display name from
	 * each. Codes are cut to two letters, and both arrays are cached.
	 */
	public static final String[] getLocaleNames()
	{
		if (localeNames == null)
		{
			Vector names = new Vector();
			InputStream obj = null;
			Vector codes = new Vector();
			try
			{
				if (stringStream != null)
				{
					stringStream.close();
				}
				for (int i = 0; (obj = instance.getClass().getResourceAsStream(new StringBuffer().append("l").append(i).toString())) != null; i++)
				{
					stringStream = new DataInputStream(obj);
					codes.addElement(stringStream.readUTF());
					names.addElement(stringStream.readUTF());
					stringStream.close();
					stringStream = null;
				}
			}
			catch (IOException e)
			{
			}
			localeNames = new String[names.size()];
			for (int i = 0; i < localeNames.length; i++)
			{
				localeNames[i] = (String) names.elementAt(i);
			}
			localeCodes = new String[codes.size()];
			for (int i = 0; i < localeCodes.length; i++)
				localeCodes[i] = ((String) codes.elementAt(i)).substring(0, 2);
			stringCursor = -2;
		}
		return localeNames;
	}

	/**
	 * Returns the first locale whose code shares its two leading letters with microedition.locale.
	 * Returns -1 when the property is absent or nothing matches.
	 */
	public static final int findLocale()
	{
		int i = 0;
		int matchIndex = -1;
		try
		{
			InputStream obj = null;
			String prop = System.getProperty("microedition.locale");
			if (prop != null)
			{
				if (stringStream != null)
				{
					stringStream.close();
				}
				while ((obj = instance.getClass().getResourceAsStream(new StringBuffer().append("l").append(i).toString())) != null)
				{
					stringStream = new DataInputStream(obj);
					String tmp = stringStream.readUTF();
					stringStream.close();
					stringStream = null;
					if (tmp.substring(0, 2).equals(prop.substring(0, 2)))
					{
						matchIndex = i;
						break;
					}
					i++;
				}
			}
			stringCursor = -2;
		}
		catch (Exception e)
		{
		}
		return matchIndex;
	}

	public static final void loadLocale(int index)
	{
		try
		{
			InputStream obj = instance.getClass().getResourceAsStream(new StringBuffer().append("l").append(index).toString());
			if (obj == null)
			{
				return;
			}
			if (stringStream != null)
			{
				stringStream.close();
			}
			stringStream = new DataInputStream(obj);
			// Skips 7 bytes and the name, then reads 196 offsets and all 196 strings. The stream
			// then sits past them, so the cursor is reset.
			stringStream.skipBytes(7);
			stringStream.readUTF();
			for (int i = 0; i < stringOffsets.length; i++)
			{
				stringOffsets[i] = stringStream.readInt();
			}
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = stringStream.readUTF();
			}
			stringCursor = -2;
			currentLocale = index;
		}
		catch (Exception e)
		{
		}
	}

	private static String replace(String str, String search, String replacement)
	{
		int i;
		if ((i = str.indexOf(search)) >= 0)
		{
			return new StringBuffer().append(str.substring(0, i)).append(replacement).append(str.substring(i + search.length())).toString();
		}
		return str;
	}

	public static final synchronized String getString(int id)
	{
		return getFormattedString(id, null);
	}

	public static final synchronized String getFormattedString(int id, String[] args)
	{
		String str = null;
		if (id != -1)
		{
			try
			{
				// A string missing from the cache is read from the file start when there is no
				// cursor or the id lies behind it. Otherwise the stream skips from the cursor's
				// offset: cursor 10 and id 12 skip offsets[12] - offsets[10] bytes. The cursor
				// then moves to id+1, or to -2 after the last id.
				if ((str = strings[id]) == null)
				{
					if (stringCursor == -2 || id < stringCursor)
					{
						if (stringStream != null)
						{
							stringStream.close();
							stringStream = null;
						}
						String s = new StringBuffer().append("l").append(currentLocale).toString();
						InputStream obj = instance.getClass().getResourceAsStream(s);
						stringStream = new DataInputStream(obj);
						stringStream.skipBytes(stringOffsets[id]);
					}
					else
					{
						stringStream.skipBytes(stringOffsets[id] - stringOffsets[stringCursor]);
					}
					str = stringStream.readUTF();
					if (id < 195)
					{
						stringCursor = id + 1;
					}
					else
					{
						stringCursor = -2;
					}
					strings[id] = str;
				}
				// One argument fills "%U"; several fill "%0U", "%1U" and so on, e.g. {"3","Ann"},
				// each only at its first occurrence. The cache keeps the unformatted text.
				if (args != null)
				{
					if (args.length != 1)
					{
						for (int i = 0; i < args.length; i++)
						{
							str = replace(str, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
						}
					}
					else
					{
						str = replace(str, "%U", args[0]);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return str;
	}

	public static final String[] getLocaleCodes()
	{
		if (localeCodes == null)
		{
			getLocaleNames();
		}
		return localeCodes;
	}

	/**
	 * Reads tagged records until end of stream. Tags 1-8 are each followed by one value stored in
	 * SaveManager, and any other tag reads nothing further.
	 */
	private static void loadConfig()
	{
		InputStream obj = instance.getClass().getResourceAsStream("p");
		if (obj != null)
		{
			DataInputStream i_s = new DataInputStream(obj);
			try
			{
				while (true)
				{
					switch (i_s.readByte())
					{
						case 1:
							SaveManager.title = i_s.readUTF();
							continue;
						case 2:
							SaveManager.tagline = i_s.readUTF();
							continue;
						case 3:
							SaveManager.onlineEnabled = i_s.readBoolean();
							continue;
						case 4:
							SaveManager.serverUrl = i_s.readUTF();
							continue;
						case 5:
							SaveManager.caption = i_s.readUTF();
							continue;
						case 6:
							SaveManager.smsEnabled = i_s.readBoolean();
							continue;
						case 7:
							SaveManager.footer = i_s.readUTF();
							continue;
						case 8:
							SaveManager.banner = i_s.readUTF();
							continue;
						default:
							continue;
					}
				}
			}
			catch (EOFException e)
			{
			}
			catch (IOException e)
			{
			}
			try
			{
				i_s.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
