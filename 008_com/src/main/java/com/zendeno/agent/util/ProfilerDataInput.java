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
}
