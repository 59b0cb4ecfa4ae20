/*
 * Carries a kind code with a start and end value, or a kind with a flag, either built locally or
 * read from an agent event.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;

import java.io.IOException;

public class RangeResponse extends ProfilingData {
    private int kind;
    private long start;
    private long end;
    private boolean flag;

    public RangeResponse(int kind, long start, long end) {
        this.kind = kind;
        this.start = start;
        this.end = end;
    }

    /**
     * This form leaves start and end at 0.
     */
    public RangeResponse(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    public RangeResponse() {
    }

    public RangeResponse(Throwable th) {
        super(th);
    }

    public int getKind() {
        return kind;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isFlag() {
        return flag;
    }

    @Override
    public void read(AgentEvent in, int firstSnapshot) throws IOException {
        super.read(in, firstSnapshot);
        kind = in.readInt();
        start = in.readLong();
        end = in.readLong();
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
