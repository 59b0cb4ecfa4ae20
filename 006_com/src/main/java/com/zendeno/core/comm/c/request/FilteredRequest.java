/*
 * Request that holds a long value plus filter options: exact and active flags, a set of names, and
 * an offset and count window. It overrides both read and write to throw
 * UnsupportedOperationException. So, unlike its LongMessage parent, it cannot be serialised, and
 * its data is reached only through the getters.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;
import java.util.Set;

public class FilteredRequest extends LongMessage {
    private boolean exact;
    private boolean active;
    private Set names;
    private int offset;
    private int count;

    public FilteredRequest(long value, boolean exact, boolean active, Set names, int offset, int count) {
        super(value);
        this.exact = exact;
        this.active = active;
        this.names = names;
        this.offset = offset;
        this.count = count;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isActive() {
        return active;
    }

    public Set getNames() {
        return names;
    }

    public boolean isExact() {
        return exact;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }
}
