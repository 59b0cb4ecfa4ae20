/*
 * Reads the base header and count followed by one long value, and reports itself as a read-only
 * result.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.Context;

import java.io.IOException;

public class LongValueData extends BaseData {

    private long value;


    public LongValueData(Context context) {
        super(context);
    }


    public long getValue() {
        return value;
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        // The long comes after the base fields in the stream.
        super.read(dataReader, serverVersion);
        value = dataReader.readLong();
    }


    @Override
    public boolean hasResult() {
        return true;
    }


    @Override
    public boolean isReadOnly() {
        return true;
    }
}
