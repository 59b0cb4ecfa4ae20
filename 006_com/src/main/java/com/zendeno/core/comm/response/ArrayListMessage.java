/*
 * Base for responses that only wrap a list, either one passed in or a new empty one. readFrom
 * refuses to deserialize, and both flags report the message as neither blocking nor cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ArrayListMessage extends ProfilingData {
    private ArrayList entries;

    /**
     * The list passed in is kept by reference, so later changes to it show through getEntries.
     */
    protected ArrayListMessage(ArrayList e) {
        entries = e;
    }

    public ArrayListMessage() {
        entries = new ArrayList();
    }

    public ArrayList getEntries() {
        return entries;
    }

    public void readFrom(DataReader inputStream, int classVersion)
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
