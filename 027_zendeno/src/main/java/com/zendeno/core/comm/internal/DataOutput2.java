package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.DataWriter2;

import java.io.OutputStream;

/**
 * The communication's writer of commands; ids are written with the size and placeholder value the
 * agent announced in the parameter exchange.
 */
class DataOutput2 extends DataWriter2 {

    DataOutput2(OutputStream out) {
        super(out);
    }

    void writeBufferSize(int bufferSize) {
        setPointerSize(bufferSize);
    }

    void writePosition(long position) {
        setPlaceholderValue(position);
    }
}
