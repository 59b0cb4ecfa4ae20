package com.zendeno.core.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An array backed by a memory-mapped file that can store integer or long values.
 */

public class MappedLongArray extends FileBackedArray {
	// blocks of 1 GiB on a 64-bit VM, 16 MiB otherwise
	private static int blockBits = ("64".equals(System.getProperty("sun.arch.data.model")) ? 30 : 24);
	private static long blockSize = 1L<<blockBits;
	private static int blockMask = (int)(blockSize-1L);
	private static int mapPadding = 16384; // each block is mapped with this many extra bytes
	private ByteBuffer[] buffers;
	private IntBuffer[] intViews;
	private LongBuffer[] longViews;
	
	/**
	 * Constructor.
	 * @param size		the size of the array in bytes - i.e. it will store (size/width) elements.
	 * @param width		the size of each element in bytes - currently either 4 or 8.
	 * @param file		the file to use to back the array - set to null for an array to be build in
     * a temporary file.
	 */
	public MappedLongArray(long size,int width,File file) throws IOException {
		super(size,width,file,false);
	}
	
	@Override protected void onOpen() throws IOException {
		FileChannel channel = raf.getChannel();
		
		// One mapping per block, rounded up: with 16 MiB blocks a 40 MiB file needs three blocks.
		buffers = new MappedByteBuffer[(int)((length+blockSize-1)/blockSize)];
		intViews = new IntBuffer[(int)((length+blockSize-1)/blockSize)];
		longViews = new LongBuffer[(int)((length+blockSize-1)/blockSize)];
		for(int i = 0 ; i < buffers.length ; ++i) {
			long start = i*blockSize;
			// Each mapping runs mapPadding bytes past its block, so a value that starts just
			// before a block boundary still fits in that block's buffer. The last block stops at
			// the end of the file.
			long len = Math.min(blockSize+mapPadding,length-start);
			buffers[i] = channel.map(FileChannel.MapMode.READ_WRITE,start,len);
			intViews[i] = buffers[i].asIntBuffer();
			longViews[i] = buffers[i].asLongBuffer();
		}
	}

	@Override protected void switchFile(File file) throws IOException {
		if(buffers==null) // we've been closed
			return;
		// Writing onto the current file goes through a ".copy" sibling, which replaces the
		// original once its mappings are dropped.
		boolean useTempFile = this.file==file;
		File target = useTempFile ? new File(this.file.getAbsolutePath()+".copy") : file;
		RandomAccessFile raf = new RandomAccessFile(target,"rw");
        FileChannel channel = raf.getChannel();
		
		for(int i = 0 ; i < buffers.length ; ++i) {
			channel.position(i*blockSize);
			channel.write(buffers[i]);
		}
		
		raf.close();
		if(useTempFile) {
			this.raf.close();
			// The mappings are dropped and a collection is requested before deleting, since a file
			// may not be deletable while it is still mapped.
			buffers = null;
			System.gc();
			if(!this.file.delete())
				this.file.deleteOnExit();
			// If the rename fails, the copy becomes the backing file.
			if(!target.renameTo(this.file))
				this.file = target;
			// Buffers stay null here, so onOpen must run afterwards to map the new file, as grow
			// does.
			this.raf = new RandomAccessFile(this.file,"rw");
		}
	}

	@Override public long readValue(long offset) throws IOException {
		if(width==4)
			return bufferFor(offset).getInt(offsetIn(offset));
		else
			return bufferFor(offset).getLong(offsetIn(offset));
	}

	@Override public void readLongs(long offset, long[] longs) throws IOException {
		LongBuffer buffer = longViewFor(offset);
		buffer.position(offsetIn(offset));
		buffer.get(longs);
	}

	@Override public void readInts(long offset, int[] ints) throws IOException {
		IntBuffer buffer = intViewFor(offset);
		buffer.position(offsetIn(offset));
		buffer.get(ints);
	}

	@Override public void writeValue(long offset, long value) throws IOException {
        try {
            if(width==4)
                bufferFor(offset).putInt(offsetIn(offset),(int)value);
            else
                bufferFor(offset).putLong(offsetIn(offset),value);
        } catch(IndexOutOfBoundsException x) {
            System.out.println(offset+", "+offsetIn(offset));
            throw x;
        }
	}
	
	private ByteBuffer bufferFor(long offset) {
        // The high bits of a byte offset pick the block and offsetIn keeps the low bits. With 24
        // block bits, offset 16777232 is byte 16 of block 1.
        try {		return buffers[(int)(offset>>blockBits)]; }
        catch(ArrayIndexOutOfBoundsException x) {
            System.out.println(offset);
            throw x;
        }
	}
	
	private IntBuffer intViewFor(long offset) {
		return intViews[(int)(offset>>blockBits)];
	}
	
	private LongBuffer longViewFor(long offset) {
		return longViews[(int)(offset>>blockBits)];
	}
	
	private int offsetIn(long offset) {
		return (int)(offset&blockMask);
	}
	
	@Override public void close() {
		buffers = null;
		System.gc(); // lets the dropped mappings be collected
		super.close();
	}
	
	public void setDetachFile(File detachTarget) {
        super.setDetachFile(detachTarget);
    }

    public File detachFile() throws IOException {
        return super.detachFile();
    }

    public File getFile() {
        return super.getFile();
    }

    public long getLength() {
        return super.getLength();
    }

    public void grow() throws IOException {
        super.grow();
    }

    public static void runDemo(String[] args) throws IOException {
		FileBackedArray array = new MappedLongArray(1000,4,null);
		array.writeValue(400,50);
		array.writeValue(404,51);
		array.writeValue(800,51);
		System.out.println(array.readValue(404));
		System.out.println(array.readValue(1060));
		array.writeValue(1060,58);
		System.out.println(array.readValue(1060));
		array.close();
	}
}
