/*
 * Backs a LongStore with a RandomAccessFile on the given file or, when no file is given or none
 * exists after creation, on a temporary file marked for deletion. The constructor sizes a new
 * file, writes zeros over it and then calls the subclass's mapBuffers. grow first calls saveTo on
 * the current file, then doubles the length with zero bytes and calls mapBuffers again, so
 * subclasses must rebuild any view of the file there. Subclasses do the value reads and writes and
 * share the raf, length and elementSize fields.
 */
package com.zendeno.core.paged;

import com.zendeno.core.storage.FileHolder;
import com.zendeno.core.storage.LongStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class FileStorage implements LongStore, FileHolder {
	
	
	protected File file;
	
	/**
	 * When true, close and finalize delete the file.
	 */
	private boolean deleteOnClose;
	
	/**
	 * True when the given file was already there; its length and contents are then kept, neither
	 * resized nor zeroed.
	 */
	private boolean existed;
	
	protected RandomAccessFile raf;
	
	protected int elementSize;
	
	/**
	 * File length in bytes, doubled by each grow.
	 */
	protected long length;
	
	private File targetFile;
	
	protected FileStorage(long initialLength, int elementSize, File file, boolean deleteOnClose) throws IOException {
		this.elementSize = elementSize;
		
		if (file != null) {
			this.file = file;
			this.deleteOnClose = deleteOnClose;
			
			if (this.file.exists()) {
				this.existed = true;
			} else {
				this.file.createNewFile();
			}
		}
		
		// Catches both a null file and a file that still does not exist after createNewFile.
		if (this.file == null || !this.file.exists()) {
			this.file = File.createTempFile("jplst", ".tmp");
			this.deleteOnClose = true;
		}
		
		this.raf = new RandomAccessFile(this.file, "rw");
		try {
			if (!existed) {
				this.raf.setLength(initialLength);
			}
			this.length = this.raf.length();
			// zeroFill writes from the file pointer, which is still 0 here, so it covers the whole
			// new file before any mapping is made.
			zeroFill();
			mapBuffers();
			if (this.deleteOnClose) {
				this.file.deleteOnExit();
			}
		} catch (IOException e) {
			this.raf.close();
			if (this.deleteOnClose) {
				this.file.delete();
			}
			throw e;
		}
		this.length = this.raf.length();
	}

	/**
	 * Example: length 8000 becomes 16000, with bytes 8000 to 15999 written as zeros in chunks of
	 * up to 512 KiB. saveTo must run first because it may replace and reopen raf.
	 */
	public void grow() throws IOException {
		saveTo(file);
			
		raf.setLength(length * 2);
		// Starts writing at the old end so only the new half is zeroed.
		raf.seek(length);
			
		byte[] bs = new byte[512 << 10];
			
		for (long pos = 0; pos < length; pos += bs.length) {
			raf.write(bs, 0, (int) Math.min(bs.length, length-pos));
		}
		length *= 2;
		mapBuffers();
	}
	
	public long getLength() {
		return length;
	}

	public File getFile() {
		return file;
	}
	
	
	protected abstract void mapBuffers() throws IOException;

	protected abstract void saveTo(File target)  throws IOException;
	
	public abstract long getValue(long offset) throws IOException;

	public abstract void readLongs(long offset, long[] values) throws IOException;
	
	public abstract void readInts(long offset, int[] values) throws IOException;

	public abstract void writeValue(long offset, long value) throws IOException;

	/**
	 * Writes nothing for a file that existed, so its data survives reopening.
	 */
	protected final void zeroFill() throws IOException {
		if (!existed) {
			byte[] bs = new byte[512 << 10];
			
			for (long pos = 0; pos < length; pos += bs.length) {
				raf.write(bs, 0, (int) Math.min(bs.length, length-pos));
			}
		}
	}

	/**
	 * Saves to the target set by setTarget, then closes this storage.
	 */
	@Override
	public File export() throws IOException {
		saveTo(targetFile);
		close();
		return targetFile;
	}
	
	@Override  
    protected void finalize() throws Throwable {  
        if(deleteOnClose){
        	file.delete();	
        }
        super.finalize();  
	}
	
	@Override
	public void close() {
		try {
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (deleteOnClose) {
			if (!file.delete()) {
				try {
					file.deleteOnExit();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setTarget(File target) {
		this.targetFile = target;
	}
}
