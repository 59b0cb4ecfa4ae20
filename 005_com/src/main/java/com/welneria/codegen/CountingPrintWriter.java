/*
 * Print writer that keeps a running count of the characters written through its overridden write
 * methods and println, readable with getCharCount.
 */
package com.welneria.codegen;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

class CountingPrintWriter extends PrintWriter {

	private int charCount = 0;
	private int lineSeparatorLength = System.getProperty("line.separator").length();

	public CountingPrintWriter(OutputStream out) {
		super(out);
	}

	public CountingPrintWriter(Writer out) {
		super(out);
	}

	public void write(int c) {
		++charCount;
		super.write(c);
	}

	public void write(char cbuf[], int off, int len) {
		charCount += len;
		super.write(cbuf, off, len);
	}

	public void write(String s, int off, int len) {
		charCount += len;
		super.write(s, off, len);
	}

	public void println() {
		// Adds the length of the platform line separator, e.g. 2 for "\r\n" or 1 for "\n".
		charCount += lineSeparatorLength;
		super.println();
	}

	public int getCharCount() {
		return charCount;
	}
}
