/*
 * Reads an availability flag and a message from the stream after the common fields. Availability
 * is true and the message null until read overwrites them.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

public class StringFlagMessage extends ProfilingData {
    private boolean available;
    private String message;

    public StringFlagMessage() {
        available = true;
    }

    @Override
    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);
        available = dataReader.readBoolean();
        // The message is always present in the stream; unlike the optional labels read elsewhere,
        // no flag guards it.
        message = dataReader.readUTF();
    }

    public boolean getAvailable() {
        return available;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
