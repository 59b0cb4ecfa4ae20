/*
 * Wraps a long with a flag that picks its encoding: compact when the flag is true, fixed width
 * when it is false. It is write-only, and equals and hashCode cover both parts, so the same value
 * with different flags counts as two distinct keys.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

public class FlaggedLong implements ObjectReadable {
    private long value;
    private boolean flag;

    public FlaggedLong(long l, boolean flag) {
        this.value = l;
        this.flag = flag;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean isFlag() {
        return flag;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        // The flag goes first so that a reader knows which of the two long encodings follows.
        h1.writeBoolean(flag);
        if (flag) {
            h1.writeCompactLong(value);
        } else {
            h1.writeLong(value);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FlaggedLong that = (FlaggedLong) o;

        if (value != that.value) return false;
        if (flag != that.flag) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones and then mixes in the flag. For value 5 and
        // flag true this gives 5 * 31 + 1 = 156.
        int result = (int) (value ^ (value >>> 32));
        result = 31 * result + (flag ? 1 : 0);
        return result;
    }
}
