/*
 * Implements the file array by memory-mapping the file in fixed-size windows, each with int and
 * long views over the same bytes. The high bits of an offset pick the window and the low bits pick
 * the place inside it. Single-entry reads and writes take byte offsets, while the bulk reads
 * position the int or long view in elements. Windows are rebuilt by remap after each size change
 * and dropped before the file is closed, renamed or deleted.
 */
package com.zendeno.core.filecache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedFileArray extends FileArray {
	// larger mapped blocks on 64-bit JVMs
	private static int blockBits = "64".equals(System.getProperty("sun.arch.data.model")) ? 30 : 24;
	/**
	 * Windows are 1 GiB on a 64-bit JVM and 16 MiB otherwise.
	 */
	private static long blockSize = 1L << blockBits;
	private static int blockMask = (int) (blockSize - 1L); 

	/**
	 * Each window is mapped this many bytes past its end, so a bulk read that starts near a
	 * window's end can finish in the same buffer.
	 */
	private static int slack = 16384;

	private ByteBuffer[] byteBlocks;
	private IntBuffer[] intBlocks;
	private LongBuffer[] longBlocks;
	
	public MappedFileArray(long length, int entrySize, File file) throws IOException {
		super(length, entrySize, file, false);
	}

	@Override
	protected void remap() throws IOException {
		FileChannel fc = raf.getChannel();

		// The window count rounds up: with 1 GiB windows, a 2.5 GiB file gets three, and the last
		// one maps 0.5 GiB.
		byteBlocks = new MappedByteBuffer[(int) ((length + blockSize - 1) / blockSize)];
		intBlocks = new IntBuffer[(int) ((length + blockSize - 1) / blockSize)];
		longBlocks = new LongBuffer[(int) ((length + blockSize - 1) / blockSize)];
		
		for(int i = 0; i < byteBlocks.length; i++) {
			long offset = i * blockSize;
			long size = Math.min(blockSize + slack, length - offset);
			
			byteBlocks[i] = fc.map(FileChannel.MapMode.READ_WRITE, offset, size);
			intBlocks[i] = byteBlocks[i].asIntBuffer();
			longBlocks[i] = byteBlocks[i].asLongBuffer();
		}
	}

	@Override
	protected void relocate(File target) throws IOException {
		if(byteBlocks != null) {
			// A target that is the current file means growing: the data goes to a sibling copy,
			// which then replaces the file, and raf is reopened on it.
			boolean create = file == target;
			
			File t = create ? new File(file.getAbsolutePath() + ".copy") : target;
			RandomAccessFile r = new RandomAccessFile(t, "rw");
			
			FileChannel channel = r.getChannel();
			
			for(int i = 0; i < byteBlocks.length; i++) {
				// The overlapping slack bytes hold the same file data, so writing the windows in
				// order leaves the copy intact.
				channel.position(i * blockSize);
				channel.write(byteBlocks[i]);
			}
			
			r.close();
			
			if(create) {
				raf.close();
				byteBlocks = null;
				// A mapping is released only when its buffer is collected, so the references are
				// dropped and a collection is requested before the file is deleted.
				System.gc();
				
				if(!file.delete()) {
					file.deleteOnExit();
				}
				
				if(!t.renameTo(file)) {
					file = t;
				}
				
				raf = new RandomAccessFile(file, "rw");
			}
		}
	}

	@Override
	public long readEntry(long offset) throws IOException {
		if(entrySize == 4) {
			return byteBlockFor(offset).getInt(offsetIn(offset));
		}
		else {
			return byteBlockFor(offset).getLong(offsetIn(offset));
		}
	}
	
	@Override
	public void readLongs(long offset, long[] values) throws IOException {
		LongBuffer b = longBlockFor(offset);
		
		// The long view counts in longs, so here offset is an element index rather than a byte
		// offset.
		b.position(offsetIn(offset));
		b.get(values);
	}

	@Override
	public void readInts(long offset, int[] values) throws IOException {
		IntBuffer b = intBlockFor(offset);
		
		b.position(offsetIn(offset));
		b.get(values);
	}

	@Override
	public void writeEntry(long offset, long value) throws IOException {
		try {
		if(entrySize == 4) {
			byteBlockFor(offset).putInt(offsetIn(offset), (int) value);
		}
		else {
			byteBlockFor(offset).putLong(offsetIn(offset), value);
		}
		}
		catch(IndexOutOfBoundsException ex) {
			System.out.println(offset + ", " + offsetIn(offset));
			throw ex;
		}
	}

	private ByteBuffer byteBlockFor(long offset) {
		try {
			return byteBlocks[(int) (offset >> blockBits)];
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			System.out.println(offset);
			throw ex;
		}
	}
	
	private IntBuffer intBlockFor(long offset) {
		return intBlocks[(int) (offset >> blockBits)];
	}
	
	private LongBuffer longBlockFor(long offset) {
		return longBlocks[(int) (offset >> blockBits)];
	}
	
	private int offsetIn(long offset) {
		return (int) (offset & blockMask);
	}
	
	@Override
	public void refresh() {
		byteBlocks = null;
		System.gc();
		
		super.refresh();
	}

	public static void main(String[] args) throws IOException {
		FileArray fa = new MappedFileArray(1000, 4, null);
		
		fa.writeEntry(400, 50);
		fa.writeEntry(404, 51);
		fa.writeEntry(800, 51);
		
		System.out.println(fa.readEntry(404));
		System.out.println(fa.readEntry(1060));
		fa.writeEntry(1060, 58);
		System.out.println(fa.readEntry(1060));
	
		fa.refresh();
	}
}
