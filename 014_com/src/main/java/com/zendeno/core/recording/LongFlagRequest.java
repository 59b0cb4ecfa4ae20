/*
 * Carries one long value and a compact flag. It writes the flag, then the value in either
 * variable-length or fixed eight-byte form. equals and hashCode cover both fields, so two requests
 * are equal only when both the value and the encoding match.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class LongFlagRequest implements AgentSerializable {
    private long value;
    private boolean compact;

    public LongFlagRequest(long value, boolean compact) {
        this.value = value;
        this.compact = compact;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean isCompact() {
        return compact;
    }

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        // The leading boolean tells the reader which encoding follows, so it has to be written
        // before the value.
        out.writeBoolean(compact);
        if (compact) out.writeVarLong(value);
        else out.writeLong(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongFlagRequest that = (LongFlagRequest) o;

        if (value != that.value) return false;
        if (compact != that.compact) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does, then mixes in the flag.
        // For value 1 with compact set, the result is 1*31+1 = 32.
        int result = (int) (value ^ (value >>> 32));
        result = 31 * result + (compact ? 1 : 0);
        return result;
    }
}
