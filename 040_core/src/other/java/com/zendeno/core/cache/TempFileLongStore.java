/*
 * A FileLongStore whose files all sit in one temporary directory made when the class loads. Files
 * are named from a counter separate from FileLongStore's own, and release also deletes the file.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collections2.IntIterator;

import java.io.File;
import java.io.IOException;

public class TempFileLongStore extends FileLongStore
{
	private static File tempDir;
	private static int fileCounter2;
	
	static {
		try {
			// A temporary file is created and deleted only to get a unique path, which then
			// becomes a directory.
			tempDir = File.createTempFile("jpfll", ".dir");
			tempDir.delete();
			tempDir.mkdirs();
			tempDir.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static synchronized String nextTempFileName()
	{
		return FileLongStore.FILE_PREFIX + fileCounter2 ++;
	}

	public TempFileLongStore(int entrySize, int bufferEntries) throws IOException
	{
		super(entrySize, bufferEntries, tempDir, nextTempFileName());
	}

	@Override
	public void release()
	{
		super.release();
		if (file != null) {
			// If the file cannot be deleted now, deletion is left for JVM exit.
			if (!file.delete()) {
				try {
					file.deleteOnExit();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Appends across two closes to show that the store reopens the file and continues at its end,
	 * then removes some values while iterating and prints what is left.
	 */
	public static void runDemo (String[] args) throws IOException
	{
		FileLongStore fs = new TempFileLongStore(4, 10);
		fs.add(1);
		fs.add(2);
		fs.add(3);
		fs.add(4);
		fs.add(5);
		fs.close();
		fs.add(1);
		fs.add(2);
		fs.add(3);
		fs.add(4);
		fs.add(5);
		fs.add(6);
		fs.add(7);
		fs.add(8);
		fs.add(9);
		fs.add(10);
		fs.add(11);
		fs.add(12);
		fs.add(13);
		fs.close();
		fs.add(14);
		IntIterator c = fs.cursor();
		while (c.hasNext()) {
			long x = c.next();
			// The value 1 was added twice, so both copies are removed.
			if (x == 7 || x == 8 || x == 12 || x == 14 || x == 1)
				c.remove();
		}
		c = fs.cursor();
		while (c.hasNext())
			System.out.println(c.next());
	}
}
