/*
 * Forwards every write and flush unchanged to the wrapped stream, so a subclass can override only
 * the calls it needs.
 */
package com.zendeno.agent.util;

import java.io.IOException;
import java.io.OutputStream;

public class DelegatingOutputStream extends OutputStream {
    private final OutputStream target;

    public DelegatingOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public void write(int b) throws IOException {
        this.target.write(b);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        this.target.write(bytes);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        this.target.write(bytes, offset, length);
    }

    /**
     * close is not overridden, so OutputStream's no-op close leaves the target open.
     */
    @Override
    public void flush() throws IOException {
        this.target.flush();
    }
}
