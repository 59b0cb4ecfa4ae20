package com.zendeno.agent.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * A data input with additional read methods.
 */
public interface ProfilerDataInput extends DataInput {
    long readVarLong() throws IOException;

    /**
     * The result is a long, so at most 64 bits fit.
     */
    long readBits(int bits) throws IOException;

    /**
     * Unlike the other reads, this one declares no IOException.
     */
    int readVarInt();

    /**
     * Reads an object id in the id size of the connection; the counterpart of CommMessage.writeId.
     */
    long readId() throws IOException;

    /**
     * Reads a long in packed form; the counterpart of CommMessage.writePacked.
     */
    long readPackedLong() throws IOException;

    /**
     * Reads the number of entries that follow.
     */
    int readCount() throws IOException;
}
