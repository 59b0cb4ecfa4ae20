/*
 * Stores a growable array of int or long entries in a temporary file, with appends buffered
 * through a DataOutputStream and random reads and writes done directly on the RandomAccessFile.
 * All positioning goes through seekTo, which opens the file on demand, tracks whether the pointer
 * sits at the end for appending, and flushes buffered appends before seeking elsewhere so reads
 * see them. The entry count lives only in memory and survives close; the next call after close
 * reopens the file. Iteration reads from the start and lets entries be removed, and the removals
 * are applied by compacting the file once the cursor is exhausted.
 */
package com.zendeno.core.storage;

import com.zendeno.core.data.EntryStore;
import com.zendeno.core.data.util.EntryCursor;
import com.zendeno.core.data.util.longs.AbstractLongArray;
import com.zendeno.core.data.util.longs.LongStorage;
import com.zendeno.core.data.util.longs.MemoryLongStorage;
import com.zendeno.core.io.RandomAccessInputStream;
import com.zendeno.core.io.RandomAccessOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiskLongArray extends AbstractLongArray implements EntryStore, Closeable
{
	private static File tempDir;
	private static int fileCounter;
	
	static
	{
		try
		{
			// A temporary file is created only to obtain a unique name, then deleted and recreated
			// as a directory.
			tempDir = File.createTempFile("jpfll", ".dir");
			tempDir.delete();
			tempDir.mkdirs();
			tempDir.deleteOnExit();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static synchronized File nextFile()
	{
		return new File(tempDir, "dat" + fileCounter++);
	}
	
	
	private DataOutputStream writer;
	private RandomAccessFile raf;
	/**
	 * Bytes per entry: 4 selects int reads and writes, any other value selects longs, so offsets
	 * match the data only for 4 or 8.
	 */
	private int entrySize;
	private File file;
	private int bufferEntries;
	private int count;
	/**
	 * True while raf's pointer is at the end of the file and writer may hold unflushed appended
	 * bytes.
	 */
	private boolean appending;
	
	public DiskLongArray(int entrySize, int bufferEntries) throws IOException
	{
		this.entrySize = entrySize;
		this.bufferEntries = bufferEntries;
		file = nextFile();
		
		seekTo(-1);
	}
	
	@Override
	public EntryCursor iterator()
	{
		try
		{
			// Seeking to entry 0 first flushes any buffered appends, so the cursor sees every
			// appended entry.
			seekTo(0);
			
			// The cursor reads from raf's shared pointer, so readEntry, writeEntry or append
			// during iteration change what it reads next.
			final DataInputStream input = new DataInputStream(new BufferedInputStream(new RandomAccessInputStream(raf)));
			
			return new EntryCursor() {

				int position;

				public boolean hasNext()
				{
					if (position < count)
					{
						return true;
					}
					
					try
					{
						// compact the file by moving the kept runs over the removed entries
						for (int i = 0; i < sorter.size(); i++)
						{
							// Each removed index opens a run of kept entries up to the next
							// removed index, and the run moves back by i + 1 slots. Example: count
							// 5 with 1 and 3 removed moves entry 2 to slot 1 and entry 4 to slot
							// 2, leaving 3 entries.
							int start = sorter.get(i);
							int end = i < sorter.size() - 1 ? sorter.get(i + 1) : count;
							
							if (end - start > 1)
							{
								seekTo(start + 1);
								
								byte[] bytes = new byte[entrySize * (end - start - 1)];
								raf.readFully(bytes);
								
								seekTo(start - i);
								raf.write(bytes);
							}
						}
						
						count -= sorter.size();
						raf.setLength(entrySize * count);
					}
					catch (IOException e)
					{
						throw new RuntimeException(e);
					}
					
					return false;
				}

				public long next()
				{
					try
					{
						position++;
						return entrySize == 4 ? input.readInt() : input.readLong();
					}
					catch (IOException e)
					{
						System.err.println("file size " + file.length() + ", expected: " + (count * entrySize) + ", entry: " + (position * entrySize));
						
						throw new RuntimeException(e);
					}
				}

				
				// Indices of removed entries, in the ascending order the cursor passed them, which
				// the compaction relies on.
				LongStorage sorter = new MemoryLongStorage();

				public void remove()
				{
					// position - 1 is the index of the entry last returned by next.
					sorter.put(sorter.size(), position - 1);
				}
			};
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean append(long value)
	{
		count++;
		
		try
		{
			seekTo(-1);
			
			if (entrySize == 4)
			{
				writer.writeInt((int) value);
			}
			else
			{
				writer.writeLong(value);
			}
			
			return true;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public long readEntry(int index)
	{
		try
		{
			seekTo(index);
			return entrySize == 4 ? raf.readInt() : raf.readLong();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			throw new RuntimeException(e);
		}
	}

	public long writeEntry(int index, long item)
	{
		try
		{
			seekTo(index);
			
			if (entrySize == 4)
			{
				raf.writeInt((int) item);
			}
			else
			{
				raf.writeLong(item);
			}
			
			return -1;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			throw new RuntimeException(e);
		}
	}

	/**
	 * Index -1 means the end of the file for appending; any other value is an entry index, so with
	 * entrySize 8, index 3 seeks to byte 24.
	 */
	private void seekTo(final int index) throws IOException
	{
		if (raf == null)
		{
			raf = new RandomAccessFile(file, "rw");
			appending = false;
			writer = null;
		}
		
		if (writer == null)
		{
			writer = new DataOutputStream(new BufferedOutputStream(new RandomAccessOutputStream(raf), bufferEntries * entrySize));
		}
		
		if (index == -1)
		{
			if (!appending)
			{
				try
				{
					raf.seek(raf.length());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				appending = true;
			}
		}
		else
		{
			// Buffered appends must reach the file before the pointer moves, or they would later
			// be written at the new position.
			if (appending)
			{
				writer.flush();
			}
			
			raf.seek((long) index * entrySize);
			appending = false;
		}
	}

	@Override
	public int size()
	{
		return count;
	}

	@Override
	public long lookup(int key)
	{
		throw new UnsupportedOperationException();
	}
	
	public void deleteFile()
	{
		close();
		
		if (file != null)
		{
			if (!file.delete())
			{
				try
				{
					file.deleteOnExit();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	public void close()
	{
		if (raf != null)
		{
			try
			{
				seekTo(-1);
				writer.flush();
				raf.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Clearing raf and writer lets a later call reopen the file, as main does after each
			// close.
			raf = null;
			writer = null;
		}
	}
	
	/**
	 * For testing only.
	 */
	public static void main(String[] args) throws IOException
	{
		DiskLongArray array = new DiskLongArray(4, 10);
		
		array.append(1);
		array.append(2);
		array.append(3);
		array.append(4);
		array.append(5);
		
		array.close();
		
		array.append(1);
		array.append(2);
		array.append(3);
		array.append(4);
		array.append(5);
		
		array.append(6);
		array.append(7);
		array.append(8);
		array.append(9);
		array.append(10);
		array.append(11);
		array.append(12);
		array.append(13);
		
		array.close();
		
		array.append(14);
		
		EntryCursor cursor = array.iterator();
		
		while (cursor.hasNext())
		{
			long item = cursor.next();
			
			if (item == 7 || item == 8 || item == 12 || item == 14 || item == 1)
			{
				cursor.remove();
			}
		}
		
		EntryCursor cursor2 = array.iterator();
		while (cursor2.hasNext())
		{
			System.out.println(cursor2.next());
		}
	}
}
