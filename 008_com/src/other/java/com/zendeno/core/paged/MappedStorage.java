/*
 * Implements FileStorage by memory-mapping the file in fixed-size pages and reading and writing
 * values through those mappings. Each offset is split by pageShift into a page index and an offset
 * inside the page, and each page also gets int and long views for bulk reads. The mappings cover a
 * fixed file length, so when FileStorage.grow runs, saveTo copies the mapped contents back to the
 * file and reopens it, and the extended file is then remapped.
 */
package com.zendeno.core.paged;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedStorage extends FileStorage {

	
	/**
	 * 30 on a 64-bit JVM, giving 1 GiB pages, otherwise 24, giving 16 MiB pages.
	 */
	private static int pageShift = "64".equals(System.getProperty("sun.arch.data.model")) ? 30 : 24;
	private static long pageSize = 1L << pageShift;
	private static int pageMask = (int) (pageSize-1);
	
	/**
	 * Each mapping runs this many bytes past its page end, clipped to the file length, so a value
	 * or bulk read starting near a page end still fits in that page's buffer.
	 */
	private static int mapPadding = 16384;
	
	private ByteBuffer[] byteBuffers;
	
	
	private IntBuffer[] intBuffers;
	private LongBuffer[] longBuffers;
	
	
	
	public MappedStorage(long initialLength, int elementSize, File file) throws IOException {
		super(initialLength, elementSize, file, false);
	}
	
	@Override
	protected void mapBuffers() throws IOException {
		FileChannel channel = raf.getChannel();
		// Page count rounds up; example: length 8000 with 1 GiB pages gives one mapping of 8000
		// bytes.
		byteBuffers = new MappedByteBuffer[(int) ((length + pageSize -1) / pageSize)];
		intBuffers = new IntBuffer[(int) ((length + pageSize -1) / pageSize)];
		longBuffers = new LongBuffer[(int) ((length + pageSize -1) / pageSize)];
		
		for (int i = 0; i < byteBuffers.length; i++) {
			long start = i * pageSize;
			long size = Math.min(pageSize + mapPadding, length - start);
			
			byteBuffers[i] = channel.map(FileChannel.MapMode.READ_WRITE, start, size);
			
			intBuffers[i] = byteBuffers[i].asIntBuffer();
			longBuffers[i] = byteBuffers[i].asLongBuffer();
		}
	}

	@Override
	protected void saveTo(File target) throws IOException {
		if (byteBuffers == null) {
			return;
		}
		boolean same = file == target;
		// Saving onto the mapped file itself writes to a sibling ".copy" file, which then replaces
		// the original.
		target = same ? new File(file.getAbsolutePath() + ".copy") : target;
		RandomAccessFile out = new RandomAccessFile(target, "rw");
		FileChannel channel = out.getChannel();
		
		for (int i = 0; i < byteBuffers.length; i++) {
			channel.position(i * pageSize);
			// Writes each buffer's remaining bytes at its page start; padding bytes overlap the
			// next page's start with the same content.
			channel.write(byteBuffers[i]);
		}
		
		out.close();
		if (same) {
			raf.close();
			// Drops the buffers and requests a collection so the old mappings can be released
			// before the file is deleted.
			byteBuffers = null;
			System.gc();
			if (!file.delete()) {
				file.deleteOnExit();
			}
			// If the rename fails, the copy becomes the storage file.
			if (!target.renameTo(file)) {
				file = target;
			}
			// Only raf is reopened here; the caller must call mapBuffers, as grow does, before
			// values are accessed again.
			raf = new RandomAccessFile(file, "rw");
		}
	}

	@Override
	public long getValue(long offset) throws IOException {
		// A 4-byte element is read as an int and sign-extended to long.
		if (elementSize == 4) {
			return byteBufferAt(offset).getInt(offsetOf(offset));
		} else {
			return byteBufferAt(offset).getLong(offsetOf(offset));
		}
	}

	@Override
	public void readLongs(long offset, long[] values) throws IOException {
		LongBuffer buffer = longBufferAt(offset);
		// Sets the position of an element view, where positions count ints or longs rather than
		// bytes.
		buffer.position(offsetOf(offset));
		
		buffer.get(values);
	}

	@Override
	public void readInts(long offset, int[] values) throws IOException {
		IntBuffer buffer = intBufferAt(offset);
		buffer.position(offsetOf(offset));
		
		buffer.get(values);		
	}

	@Override
	public void writeValue(long offset, long value) throws IOException {
		try {
			if (elementSize == 4) {
				byteBufferAt(offset).putInt(offsetOf(offset), (int) value);
			} else {
				byteBufferAt(offset).putLong(offsetOf(offset), value);
			}
		} catch (IndexOutOfBoundsException e) {
			System.out.println(offset + ", " + offsetOf(offset));
			throw e;
		}
	}

	private ByteBuffer byteBufferAt(long offset) {
		try {
			return byteBuffers[(int) (offset >> pageShift)];
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println(offset);
			throw e;
		}
	}
	private IntBuffer intBufferAt(long offset) {
		return intBuffers[(int) (offset >> pageShift)];
	}
	private LongBuffer longBufferAt(long offset) {
		return longBuffers[(int) (offset >> pageShift)];
	}
	
	private int offsetOf(long offset) {
		return (int) (offset & pageMask);
	}
	@Override
	public void close() {
		// Releases the mappings before FileStorage closes raf and may delete the file.
		byteBuffers = null;
		System.gc();
		super.close();
	}
	
	public static void main(String[] args) throws IOException {
		FileStorage storage = new MappedStorage(1000, 4, null);
		storage.writeValue(400, 50);
		storage.writeValue(404, 51);
		storage.writeValue(800, 51);
		System.out.println(storage.getValue(404)); // 51
		
		System.out.println(storage.getValue(1060));
		storage.writeValue(1060, 58);
		System.out.println(storage.getValue(1060));
		
		storage.close();
	}
}
