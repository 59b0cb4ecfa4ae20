package com.zendeno.agent.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link DataReader} over a stream, for the messages that the frontend sends to the agent. These
 * carry pointers and ids as longs, and strings in the form of {@link ReaderUtil#readString}.
 */
public class AgentInput extends DataInputStream implements DataReader {
    private static final int POINTER_SIZE = 8;

    public AgentInput(InputStream in) {
        super(in);
    }

    public long readPointer() throws IOException {
        return readPointer(POINTER_SIZE);
    }

    public int getPointerSize() {
        return POINTER_SIZE;
    }

    public String readString() throws IOException {
        return readString(this);
    }

    public static String readString(DataInput in) throws IOException {
        return ReaderUtil.readString(in);
    }
}
