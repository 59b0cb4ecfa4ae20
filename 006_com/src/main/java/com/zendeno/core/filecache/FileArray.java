/*
 * Base for an array of fixed-size values backed by a RandomAccessFile on a given file or a
 * temporary one. The constructor sizes and zero-fills a new file, then calls remap so the subclass
 * can set up its access. grow doubles the file in the same way. refresh closes the file and
 * deletes it when it is temporary, while getFile first copies the data to the target file through
 * relocate and then does the same.
 */
package com.zendeno.core.filecache;

import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.Refreshable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class FileArray implements Refreshable, FileProvider {
	protected File file;
	private boolean tempFile;
	private boolean preexisting;
	protected RandomAccessFile raf;
	protected int entrySize;
	protected long length;
	private File targetFile;

	protected FileArray(long length, int entrySize, File file, boolean temporary) throws IOException {
		this.entrySize = entrySize;
		if(file != null) {
			this.file = file;
			this.tempFile = temporary;
	
			if(this.file.exists()) {
				this.preexisting = true;
			}
			else {
				this.file.createNewFile();
			}
		}
		
		if(file == null || !file.exists()) {
			this.file = File.createTempFile("jplst", ".tmp");
			tempFile = true;
		}

		raf = new RandomAccessFile(this.file, "rw");

		try {
			// An existing file keeps its size and contents, and length is then read from the file.
			if(!this.preexisting) {
				raf.setLength(length);
			}
			this.length = raf.length();
	
			zeroFill();
			// remap runs inside this constructor, before the subclass field initializers run, so
			// any field that remap sets must not have an initializer.
			remap();
			if(tempFile) this.file.deleteOnExit();
		}
		catch(IOException ex) {
			raf.close();
			if(tempFile) this.file.delete();
			throw ex;
		}

		this.length = raf.length();
	}
	
	public void grow() throws IOException {
		// Relocating onto the current file lets a mapped subclass write its data back and reopen
		// the file before the length changes. For example, length 1000 becomes 2000 and bytes 1000
		// to 1999 are zeroed.
		relocate(file);
		raf.setLength(length * 2);
		raf.seek(length);
		
		byte[] buffer = new byte[512*1024];
		for(long i = 0; i < length; i += buffer.length) {
			raf.write(buffer, 0, (int) Math.min(buffer.length, length - i));
		}
		
		length *= 2;
		
		remap();
	}

	public long getLength() {
		return length;
	}
	
	public File getCurrentFile() {
		return file;
	}

	protected abstract void remap() throws IOException;
	protected abstract void relocate(File target) throws IOException;
	
	public abstract long readEntry(long offset) throws IOException;
	public abstract void readLongs(long offset, long[] values) throws IOException;
	public abstract void readInts(long offset, int[] values) throws IOException;
	public abstract void writeEntry(long offset, long value) throws IOException;
	
	protected final void zeroFill() throws IOException {
		if(!preexisting) {
			byte[] buffer = new byte[512*1024];
			for(long i = 0; i < length ;i += buffer.length) {
				raf.write(buffer, 0, (int) Math.min(buffer.length, length - i));
			}
		}		
	}
	
	@Override
	public File getFile() throws IOException {
		// RandomAccessFileArray accepts only the same File object it already uses as a target.
		relocate(targetFile);
		refresh();
		return targetFile;
	}

    @Override
	protected void finalize() throws Throwable {
		if(tempFile) file.delete();
		
		super.finalize();
	}
	
	@Override
	public void refresh() {
		try {
			raf.close();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}

		if(tempFile) {
			if(!file.delete()) {
				try {
					file.deleteOnExit();
				}
				catch(Exception e) {}
			}
		}
	}
	
	public void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}
}
