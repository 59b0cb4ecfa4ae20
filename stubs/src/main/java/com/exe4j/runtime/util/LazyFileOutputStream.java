// Stand-in for the installer runtime's com.exe4j.runtime.util.LazyFileOutputStream (not the real product): only the members this project calls.
package com.exe4j.runtime.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream to a file that is only created when the first byte is written, so that an
 * error log exists only when something went wrong.
 */
public class LazyFileOutputStream extends OutputStream {

    private final String path;
    private OutputStream out;

    public LazyFileOutputStream(String path) {
        this.path = path;
    }

    private OutputStream target() throws IOException {
        if (out == null) {
            out = new FileOutputStream(path);
        }
        return out;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        target().write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (len > 0) {
            target().write(b, off, len);
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }
}
