/*
 * A PrintWriter that counts the characters passing through its write overloads and println, so
 * getCount reports the total written so far.
 */
package com.welneria.codeeditor.completion;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

class CountingWriter extends PrintWriter {

    private int count = 0;
    /**
     * println adds this length itself, e.g. 2 for a "\r\n" separator.
     */
    private int lineSeparatorLength = System.lineSeparator().length();

    public CountingWriter(OutputStream out) {
        super(out);
    }

    public CountingWriter(Writer out) {
        super(out);
    }

    @Override
    public void write(int c) {
        count++;
        super.write(c);
    }

    @Override
    public void write(char[] buf, int off, int len) {
        count += len;
        super.write(buf, off, len);
    }

    @Override
    public void write(String s, int off, int len) {
        count += len;
        super.write(s, off, len);
    }

    @Override
    public void println() {
        count += lineSeparatorLength;
        super.println();
    }

    public int getCount() {
        return count;
    }

}
