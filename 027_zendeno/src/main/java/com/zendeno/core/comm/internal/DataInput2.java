package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.ProtocolReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The communication's reader of agent packets. The buffer size the agent announces in the
 * parameter exchange is the size of its object ids; the position that follows is the agent's
 * placeholder id value.
 */
class DataInput2 extends ProtocolReader {

    DataInput2(InputStream in) {
        super(in);
    }

    void setBufferSize(int bufferSize) {
        setPointerSize(bufferSize);
    }

    long getPosition() throws IOException {
        return readLong();
    }

    void setPosition(long position) {
        setPlaceholderValue(position);
    }
}
