/*
 * Write-only request that sends a timestamp and two flags, enabled and verbose, after the base
 * fields; readFrom throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

public class SettingsRequest extends Message {

    private static final int TYPE_ID = 7;

    private Long timestamp;

    private boolean enabled;

    private boolean verbose;

    /**
     * Nothing is checked here; the values are stored as given and written unchanged by writeTo.
     */
    public SettingsRequest(int type, Long timestamp, boolean enabled, boolean verbose) {
        super(type);
        this.timestamp = timestamp;
        this.enabled = enabled;
        this.verbose = verbose;
    }

    public void readFrom(DataReader input) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        // Field order: type byte 7, timestamp as a pointer, enabled, then verbose.
        out.writeByte(TYPE_ID);
        // The timestamp is boxed and unboxed for writePointer, so it must not be null here.
        out.writePointer(timestamp);
        out.writeBoolean(enabled);
        out.writeBoolean(verbose);
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerbose() {
        return verbose;
    }
}
