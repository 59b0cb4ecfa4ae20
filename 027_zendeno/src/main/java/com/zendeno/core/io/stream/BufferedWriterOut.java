/*
 * Forwards writes to the wrapped stream and totals the bytes written, which getCount reports and
 * resetCount zeroes.
 */
package com.zendeno.core.io.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedWriterOut extends FilterOutputStream {

    private long count = 0L;

    public BufferedWriterOut(OutputStream out) {
        super(out);
    }

    public void write(byte b[], int off, int len) throws IOException {
        // Hands the whole range to the wrapped stream at once; len is added only after that write
        // returns.
        out.write(b, off, len);
        count += len;
    }

    public void write(int c) throws IOException {
        out.write(c);
        count++;
    }

    public long getCount() {
        return count;
    }

    public void resetCount() {
        count = 0L;
    }
}
