/*
 * Forwards reads to the wrapped stream and keeps a running total of the bytes it delivered or
 * skipped. getCount reads the total and resetCount zeroes it, so a caller can measure one stretch
 * of a stream at a time.
 */
package com.zendeno.core.io.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedReaderIn extends FilterInputStream {

    private long count = 0L;

    public BufferedReaderIn(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int result = in.read();
        // End of stream (-1) is not counted.
        if (result > -1) {
            ++count;
        }
        return result;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = in.read(buffer, offset, length);
        if (result > 0) {
            count = count + result;
        }
        return result;
    }

    public long skip(long n) throws IOException {
        long result = super.skip(n);
        count += result;
        return result;
    }

    public long getCount() {
        return count;
    }

    public void resetCount() {
        count = 0L;
    }
}
