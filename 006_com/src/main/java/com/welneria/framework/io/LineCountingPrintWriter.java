/*
 * Print writer that counts println calls. It ends each line with a bare newline instead of the
 * platform line separator.
 */
package com.welneria.framework.io;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class LineCountingPrintWriter extends PrintWriter {

	private int lineCount = 0;
	
	public LineCountingPrintWriter(OutputStream out) {
		super(out);
	}
	
	public LineCountingPrintWriter(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}
	
	public LineCountingPrintWriter(Writer out) {
		super(out);
	}
	
	public LineCountingPrintWriter(Writer out, boolean autoFlush) {
		super(out, autoFlush);
	}
	
	/**
	 * The other PrintWriter println overloads finish by calling this method, so they are counted
	 * too.
	 */
	@Override
	public void println() {
		write('\n');
		lineCount++;
	}
	
	public int getLineCount() {
		return lineCount;
	}

}
