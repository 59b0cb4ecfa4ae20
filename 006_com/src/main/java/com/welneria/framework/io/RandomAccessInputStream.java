/*
 * Adapts a RandomAccessFile to InputStream. Reads start at the file's current pointer and advance
 * it, so every user of the same file shares one position.
 */
package com.welneria.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends InputStream {

  private RandomAccessFile file;
  
  public RandomAccessInputStream(RandomAccessFile file) {
  	this.file = file;
  }
  
  public int read() throws IOException	{
		return file.read();
	}
	
	 public int read(byte b[], int off, int len) throws IOException	{
		 int r = file.read(b, off, len);
		 return r;
	 }

	 /**
	  * Closing this stream closes the underlying file.
	  */
	 public void close() throws IOException {
		 file.close();
	 }
	 
}
