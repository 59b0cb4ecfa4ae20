// Stand-in for the installer runtime's com.exe4j.runtime.util.NullOutputStream (not the real product): only the members this project calls.
package com.exe4j.runtime.util;

import java.io.OutputStream;

/**
 * Output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    public NullOutputStream() {
    }

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
