/*
 * Adapts a RandomAccessFile to OutputStream. Writes land at the file's current pointer and advance
 * it, so every user of the same file shares one position.
 */
package com.welneria.framework.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutputStream extends OutputStream {

  private RandomAccessFile file;
  
  public RandomAccessOutputStream(RandomAccessFile file) {
  	this.file = file;
  }
  
	 public void write(byte b[], int off, int len) throws IOException	{
		 file.write(b, off, len);
	 }
	 
	public void write(int bt) throws IOException	{
		file.write(bt);
	}

	 /**
	  * Closing this stream closes the underlying file.
	  */
	 public void close() throws IOException {
		 file.close();
	 }
	 
}
