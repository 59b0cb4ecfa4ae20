/*
 * Keeps a sequence of numbers in a file at a fixed entrySize bytes each: an entrySize of 4 stores
 * ints and any other value stores longs. Appends go through a buffered DataOutputStream over the
 * RandomAccessFile, while positioned reads and writes use the file directly. seekTo is where the
 * file is opened, the pointer moved and pending appends flushed before positioned access. count
 * includes appends still held in the buffer. close flushes and drops both handles, and the next
 * access reopens the file.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.FileBackedList;
import com.zendeno.core.util.LongStore;
import com.zendeno.core.util.io.RafInputStream;
import com.zendeno.core.util.io.RafOutputStream;
import com.zendeno.core.util.primitive.IntIterator;
import com.zendeno.core.util.primitive.longs.AbstractLongStore;
import com.zendeno.core.util.primitive.longs.AllocTree;
import com.zendeno.core.util.primitive.longs.IdSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.retrotranslator.runtime.java.io.Closeable_;

public class FileLongStore extends AbstractLongStore implements LongStore, Closeable_, FileBackedList
{
	/**
	 * Shared by all instances and advanced only under the class lock in nextFileName, giving names
	 * dat0, dat1 and so on.
	 */
	private static int fileCounter;
	protected File file;
	private DataOutputStream writer;
	private RandomAccessFile raf;
	private int count;
	private int entrySize;
	private int bufferEntries;
	/**
	 * True while the pointer sits at the end for buffered appends; a positioned seek must flush
	 * first and then clear it.
	 */
	private boolean seekedToEnd;
	
	public static final String FILE_PREFIX = "dat";

	public static synchronized String nextFileName()
	{
		return FILE_PREFIX + fileCounter ++;
	}
	
	public FileLongStore(int entrySize, int bufferEntries, File dir, String fileName) throws IOException
    {
		this.entrySize = entrySize;
		this.bufferEntries = bufferEntries;
		this.file = new File(dir, fileName == null ? nextFileName() : fileName);
		// An existing file is reused, so a 40-byte file with entrySize 8 starts with count 5.
		if (file.exists())
			this.count = (int) (file.length() / entrySize);
		// Opens the file at once in read-write mode, creating it if absent, with the pointer at
		// the end.
		seekTo(-1);
    }

	public IntIterator cursor()
    {
		try {
	    	seekTo(0);
	    	final DataInputStream in = new DataInputStream(new BufferedInputStream(new RafInputStream(raf)));
	    	return new IntIterator() {
	    		// read counts the entries returned so far, so remove records read - 1 as the index
	    		// of the last one.
	    		int read;
	    		AllocTree deletedEntries = new IdSet();
	    		
	    		public boolean hasNext()
	            {
	                // The file is compacted only when hasNext runs after the last entry has been
	                // read; stopping early leaves deleted entries in the file.
	                if (read < count)
	    				return true;
	                try {
		                // rewrite file to remove the entries that were deleted by the iterator
		                for (int i = 0; i < deletedEntries.size(); i ++) {
		                	// Each pass moves the run between one deleted index and the next left
		                	// by i + 1 slots. With count 10 and deletions at 2 and 5, entries 3
		                	// and 4 move to 2 and 3, entries 6 to 9 move to 4 to 7, and the file
		                	// is cut to 8 entries.
		                	int wstart = deletedEntries.get(i) + 1;
		                	int wend = i < deletedEntries.size() - 1 ? deletedEntries.get(i + 1): count;
		                	if (wend - wstart > 0) {
		                		seekTo(wstart);
		                		byte[] buf = new byte[(wend - wstart) * entrySize];
		                		raf.readFully(buf);
		                		seekTo(wstart - i - 1);
		                		raf.write(buf);
		                	}
		                }
		                count -= deletedEntries.size();
		                raf.setLength(entrySize * count);
		                return false;
	                } catch (IOException e) {
	                	throw new RuntimeException(e);
	                }
	            }
	            public long next() {
	            	try {
						read ++;
		            	if (entrySize == 4)
		            		return in.readInt();
		            	else
		            		return in.readLong();
					} catch (IOException e) {
						System.err.println("file size " + file.length() + ", expected: " + count * entrySize + ", entry: " + read * entrySize);
						throw new RuntimeException(e);
					}
	            }
	            public void remove()
	            {
	    			deletedEntries.add(read - 1);
	            }
	    	};
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

	public boolean add(long i)
    {
		// count rises before the write, and the entry can stay in the writer's buffer until a
		// positioned seek or close flushes it.
		count ++;
		try {
			seekTo(-1);
			if (entrySize == 4)
				writer.writeInt((int) i);
			else
				writer.writeLong(i);
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

	public long readAt(int offset)
    {
		try {
			seekTo(offset);
			if (entrySize == 4)
				return raf.readInt();
			else
				return raf.readLong();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }

	public long writeAt(int offset, long value)
    {
		try {
			seekTo(offset);
			if (entrySize == 4)
				raf.writeInt((int) value);
			else
				raf.writeLong(value);
			// The previous value is not read back; -1 is returned instead.
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }

	/**
	 * An entryNo of -1 means the end of the file for appends; any other value is an entry index
	 * multiplied by entrySize into a byte offset.
	 */
	private void seekTo(int entryNo) throws IOException
    {
		if (raf == null) {
			raf = new RandomAccessFile(file, "rw");
			seekedToEnd = false;
			// A reopened file needs a new writer, since the old one wrapped the closed file.
			writer = null;
		}
		if (writer == null)
			writer = new DataOutputStream(new BufferedOutputStream(new RafOutputStream(raf), bufferEntries * entrySize));
		
		if (entryNo == -1) {
			// Skipped while already at the end, so a run of appends seeks only once.
			if (!seekedToEnd) {
				try {
					raf.seek(raf.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				seekedToEnd = true;
			}
		} else {
			// Buffered appends must reach the file before the pointer moves, or a later flush
			// would write them at the new position.
			if (seekedToEnd)
				writer.flush();
			raf.seek(entryNo * entrySize);
			seekedToEnd = false;
		}
    }

	public int size()
    {
	    return count;
    }

	public long readSlot(int offset)
    {
		throw new UnsupportedOperationException();
    }

	public void release()
    {
		try {
	        if (writer != null)
	        	writer.close();
	        if (raf != null)
	        	raf.close();
        } catch (IOException e) {
	        e.printStackTrace();
        }
    }
	
	public File getFile()
    {
		// Closing first flushes buffered appends, so the file holds every entry when it is
		// returned.
		close();
	    return file;
    }

	public void close()
    {
		if (raf != null) {
			try {
				seekTo(-1);
				if (writer != null)
					writer.close();
	            raf.close();
            } catch (IOException e) {
	            e.printStackTrace();
            }
            // Cleared so that the next seekTo reopens the file and builds a new writer.
            raf = null;
            writer = null;
        }
    }
}
