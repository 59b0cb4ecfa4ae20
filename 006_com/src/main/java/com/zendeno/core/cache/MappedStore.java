/*
 * Keeps slots in memory-mapped blocks of the file, and falls back to a small heap window over the
 * file for blocks that could not be mapped. Each access turns the key pair into a byte address
 * with slotOffset. bufferFor then picks the block or reloads the window and records it in bank,
 * and offsetIn converts the address against that same bank, so the two calls must stay paired for
 * one address. Window writes reach the file only through flushWindow, which window reloads and
 * getFile call.
 */
package com.zendeno.core.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class MappedStore extends FileBackedMap {

	/**
	 * The blocks that are currently mapped.
	 */
	private ByteBuffer[] blocks;

	/**
	 * The window onto the file, used for blocks that could not be mapped.
	 */
	private ByteBuffer window;

	/**
	 * The offset in the file that starts window.
	 */
	private long windowStart = -1;

	/**
	 * Set when a write goes through the window; flushWindow writes the window back and clears it.
	 */
	private boolean dirty;

	/**
	 * The current bank that holds the last accessed data.
	 */
	private ByteBuffer bank;

	/**
	 * Non-null only when mapping failed. It then stays open for window loads, and isInMemory
	 * reports false.
	 */
	private RandomAccessFile file3;

	private long blockSize;

	public MappedStore(int dataSize, int keySize0, int keySize1,
			int blockSize, int relFactor, File file) throws IOException {
		super(dataSize, keySize0, keySize1, blockSize, relFactor, file);		
	}

	@Override
	protected void initMapping(RandomAccessFile raf) throws IOException {
		FileChannel fileChannel = raf.getChannel();

		// Each block holds whole rows: entrySize*1000*32000 bytes on a 64-bit VM, entrySize*1000*500
		// otherwise. Example: 16-byte rows on 64 bit give 512,000,000 bytes.
		blockSize = entrySize * 1000L * ("64".equals(System.getProperty("sun.arch.data.model")) ? 32000 : 500);

		// Rounds up so a partial last block is mapped too. For example, 1,200,000,000 bytes in
		// 512,000,000-byte blocks gives 3 blocks, the last of 176,000,000 bytes.
		blocks = new MappedByteBuffer[(int) ((byteSize + blockSize - 1) / (blockSize))];

		System.gc();

		try {
			for (int i = 0; i < blocks.length; i++) {
				long offset = i * blockSize;
				long size = Math.min(blockSize, byteSize - offset);
				blocks[i] = fileChannel.map(FileChannel.MapMode.READ_WRITE, offset, size);
			}
		} catch (IOException ex) {
			file3 = raf;
			window = ByteBuffer.allocate((int) entrySize * 10);
		}

		preallocate(raf);

		if (file3 == null) {
			// When every block is mapped the file can be closed, since a mapping stays valid until
			// its buffer is garbage-collected.
			fileChannel.close();
			raf.close();
		}
	}

	@Override
	public int readInt(int key0, int key1) throws IOException {
		long address = slotOffset(key0, key1);
		ByteBuffer buf = bufferFor(address, false);
		return buf.getInt(offsetIn(address));
	}

	@Override
	public long readLong(int key0, int key1) throws IOException {
		long address = slotOffset(key0, key1);
		ByteBuffer buf = bufferFor(address, false);
		return buf.getLong(offsetIn(address));
	}

	@Override
	public void writeInt(int key0, int key1, int value) throws IOException {
		long address = slotOffset(key0, key1);
		ByteBuffer buf = bufferFor(address, true);
		buf.putInt(offsetIn(address), value);
	}

	@Override
	public void writeLong(int key0, int key1, long value) throws IOException {
		long address = slotOffset(key0, key1);
		ByteBuffer buf = bufferFor(address, true);
		buf.putLong(offsetIn(address), value);
	}

	@Override
	public byte readByte(int key0, int key1) throws IOException {
		long address = slotOffset(key0, key1);
		ByteBuffer buf = bufferFor(address, false);
		return buf.get(offsetIn(address));
	}

	@Override
	public void writeByte(int key0, int key1, byte value) throws IOException {
		long address = slotOffset(key0, key1);
		ByteBuffer buf = bufferFor(address, true);
		buf.put(offsetIn(address), value);
	}

	/**
	 * Returns the buffer that holds the given address, loading the window
	 * from the file when the address lies in a block that is not mapped.
	 */
	private ByteBuffer bufferFor(long address, boolean write) throws IOException {
		bank = blocks[(int) (address / blockSize)];
		if (bank == null) {
			bank = window;
			byte[] b = window.array();
			// On a miss the old window is written back if dirty, then reloaded from the entry
			// boundary below the address. With entrySize 16 and address 1000, windowStart is 992
			// and the window covers 992 to 1151. Near the end of the file it reads only up to
			// byteSize.
			if (address < windowStart || address >= windowStart + b.length) {
				flushWindow();
				windowStart = address / entrySize * entrySize;
				try {
					file3.seek(windowStart);
					file3.readFully(b, 0, (int) Math.min(b.length, byteSize - windowStart));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (write) {
				dirty = true;
			}
		}
		return bank;
	}
	
	private int offsetIn(long address) {
		if (bank == window) {
			return (int) (address - windowStart);
		}
		// With blockSize 512,000,000, address 600,000,000 lies in block 1 at offset 88,000,000.
		return (int) (address % blockSize);
	}

	@Override
	public boolean isInMemory() {
		return file3 == null;
	}

	@Override
	public void refresh() {
		if (blocks != null) {
			// Dropping the buffers before gc lets their mappings be released.
			blocks = null;
			System.gc();
		}
		if (file3 != null) {
			try {
				file3.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		super.refresh();
	}

	@Override
	public File getFile() throws IOException {
		try {
			// Flushes first so the file holds the latest window bytes. Then each block is copied
			// in 512 KiB slices, from its mapping when present and from the file otherwise.
			flushWindow();

			OutputStream out = new BufferedOutputStream(new FileOutputStream(userFile));
			int sliceSize = 512 * 1024;
			byte b[] = new byte[sliceSize];
			for (int i = 0; i < blocks.length; i++) {
				if (blocks[i] != null) {
					int maxSize = (int) Math.min(blockSize, byteSize - i * blockSize);
					for (int pos = 0; pos < maxSize;) {
						blocks[i].position(pos);
						int size = Math.min(sliceSize, maxSize - pos);
						blocks[i].get(b, 0, size);
						out.write(b, 0, size);
						pos += size;
					}
				} else {
					int maxSize = (int) Math.min(blockSize, byteSize - i * blockSize);
					file3.seek(i * blockSize);
					for (int pos = 0; pos < maxSize;) {
						int size = Math.min(sliceSize, maxSize - pos);
						file3.read(b, 0, size);
						out.write(b, 0, size);
						pos += size;
					}
				}
			}
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return super.getFile();
	}

	private void flushWindow() throws IOException {
		if (dirty) {
			file3.seek(windowStart);
			file3.write(window.array());
			dirty = false;
		}
	}

}
