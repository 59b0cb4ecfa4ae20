package com.welneria.framework.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that appends characters to a StringBuffer.
 */
public class StringBufferWriter extends Writer {
	
	private StringBuffer buffer;

	public StringBufferWriter(StringBuffer buffer) {
		// The buffer doubles as Writer's lock object, so the writer and the buffer synchronize on
		// the same monitor.
		super(buffer);
		this.buffer = buffer;
	}

  public void write(int c) {
      buffer.append((char) c);
  }

  /**
   * Rejects ranges outside cbuf, including an off plus len that overflows to a negative value.
   */
  public void write(char cbuf[], int off, int len) {
		if ((off < 0) || (off > cbuf.length) || (len < 0) ||
		    ((off + len) > cbuf.length) || ((off + len) < 0)) {
		    throw new IndexOutOfBoundsException();
			} else if (len == 0) {
			    return;
			}
    buffer.append(cbuf, off, len);
  }

  public void flush()  {
  }

  /**
   * Closing does nothing, so writes after close still append.
   */
  public void close() throws IOException {
  }

}
