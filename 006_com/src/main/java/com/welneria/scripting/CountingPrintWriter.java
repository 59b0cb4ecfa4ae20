/*
 * Passes output on to the wrapped writer and adds to a running character count in each overridden
 * write method and in println.
 */
package com.welneria.scripting;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writer that keeps a running count on the number of characters written.
 */
class CountingPrintWriter extends PrintWriter {
	private int charCount = 0;
	/**
	 * Each println adds the length of the platform line separator, for example 2 when it is
	 * "\r\n".
	 */
	private int newLineLength = System.getProperty("line.separator").length();

	public CountingPrintWriter(OutputStream out) {
		super(out);
	}

	public CountingPrintWriter(Writer out) {
		super(out);
	}

	@Override
	public void write(int c) {
		charCount += 1;
		super.write(c);
	}

	@Override
	public void write(char[] chars, int i, int i1) {
		// Adds the requested length i1, whatever the offset i.
		charCount += i1;
		super.write(chars, i, i1);
	}

	@Override
	public void write(String string, int i, int i1) {
		charCount += i1;
		super.write(string, i, i1);
	}

	@Override
	public void println() {
		charCount += newLineLength;
		super.println();
	}

	public int getCharCount() {
		return charCount;
	}
}
