package com.zendeno.core.storage;

import com.zendeno.core.data.FileBackedList;
import com.zendeno.core.data.LongStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base class for file backed arrays.
 */
abstract class FileBackedArray implements LongStore,FileBackedList {
	protected RandomAccessFile raf;
	protected File file;
	private boolean deleteOnClose;
	private boolean preexisting;
	protected int width;
	protected long length;
	private File detachTarget;
	
	/**
	 * Constructor.
	 * @param size		the size of the array in bytes - i.e. it will store (size/width) elements.
	 * @param width		the size of each element in bytes - currently either 4 or 8.
	 * @param file		the file to use to back the array - set to null for an array to be build in
	 * a temporary file.
	 */
	protected FileBackedArray(long size,int width,File file,boolean deleteOnClose) throws IOException {
		this.width = width;
		if(file!=null) {
			this.file = file;
			this.deleteOnClose = deleteOnClose;
			if(this.file.exists())
				preexisting = true;
			else
				this.file.createNewFile();
		}
		if(this.file==null || !this.file.exists()) { // no file specified, or specified file doesn't exist
			this.file = File.createTempFile("jplst",".tmp");
			this.deleteOnClose = true;
		}
		raf = new RandomAccessFile(this.file,"rw");
		try {
			// An existing file keeps its length and contents. Only a new file is sized and zeroed.
			if(!preexisting)
				raf.setLength(size);
			length = raf.length();
			// Zero marks an empty slot in PagedChain, so a new file must start as all zeros.
			zeroFill();
			onOpen();
			if(this.deleteOnClose)
				this.file.deleteOnExit();
		} catch(IOException x) {
			// On failure the file is closed and, if owned, deleted before the exception is
			// rethrown.
			raf.close();
			if(this.deleteOnClose)
				this.file.delete();
			throw x;
		}
		length = raf.length();
	}
	
	protected abstract void onOpen() throws IOException; 
	protected abstract void switchFile(File file) throws IOException;
	public abstract long readValue(long offset) throws IOException;
	public abstract void readLongs(long offset,long[] longs) throws IOException;
	public abstract void readInts(long offset,int[] ints) throws IOException;
	public abstract void writeValue(long offset, long value) throws IOException;
	
	/**
	 * Doubles the size of the array.
	 */
	
	public void grow() throws IOException {
		// Mapped contents are written back first. The file then doubles and the new half is zeroed
		// in 512 KiB chunks, so a 1 MiB array becomes 2 MiB with everything from 1 MiB on cleared.
		switchFile(file);
		raf.setLength(length*2);
		raf.seek(length);
		byte[] b = new byte[1024*512];
		for(long i = 0 ; i < length ; i += b.length)
			raf.write(b,0,(int)Math.min(b.length,length-i));
		length *= 2;
		// Rebuilds subclass state, such as mappings or the cached file position, for the new
		// length.
		onOpen();
	}
	
	public long getLength() {
		return length;
	}
	
	public File getFile() {
		return file;
	}
	
	protected final void zeroFill() throws IOException {
		if(!preexisting) {
			byte[] b = new byte[1024*512];
			for(long i = 0 ; i < length ; i += b.length)
				raf.write(b,0,(int)Math.min(b.length,length-i));
		}
	}
	
	/**
	 * Writes the array to the detach file, closes the array and returns that file.
	 */
	
	public File detachFile() throws IOException {
		// detachTarget must have been set. close may delete the working file but leaves a
		// different detach target in place.
		switchFile(detachTarget);
		close(); // definitely want any held resources to be released at this point
		return detachTarget;
	}
	
	@Override protected void finalize() throws Throwable {
		if(deleteOnClose)
			file.delete();
		super.finalize();
	}

	public void close() {
		try {
			raf.close();
		} catch(IOException x) {
			x.printStackTrace();
		}
		if(deleteOnClose)
			if(!file.delete())
				try {
					file.deleteOnExit();
				} catch(Exception x) { }
	}

    public void setDetachFile(File detachTarget) {
        this.detachTarget = detachTarget;
    }
}
