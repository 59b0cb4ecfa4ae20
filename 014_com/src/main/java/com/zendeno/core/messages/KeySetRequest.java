/*
 * Carries a long value passed up to LongPayload, an inclusive flag, a set of long keys, and start
 * and end ints, all read back through getters. Both read and write throw
 * UnsupportedOperationException.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;
import java.util.Set;

public class KeySetRequest extends LongPayload {

    private boolean inclusive;
    private Set<Long> keys;
    private int start;
    private int end;

    public KeySetRequest(long value, boolean inclusive, Set<Long> keys, int start, int end) {
        super(value);
        this.inclusive = inclusive;
        // The set is stored by reference, so later changes made by the caller show up through
        // getKeys.
        this.keys = keys;
        this.start = start;
        this.end = end;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isInclusive() {
        return this.inclusive;
    }

    public Set<Long> getKeys() {
        return this.keys;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }
}
