/*
 * Sends a boolean flag followed by a long value, and has value equality so equal commands compare
 * and hash alike.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class LongFlagCommand implements Message {
    private long value;
    private boolean flag;

    public LongFlagCommand(long value, boolean flag) {
        this.value = value;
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
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        // The flag goes first although the constructor takes the value first.
        writer.writeBoolean(flag);
        writer.writeLongValue(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongFlagCommand that = (LongFlagCommand) o;

        if (value != that.value) return false;
        if (flag != that.flag) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into an int by XOR of its halves: value 1L<<32 gives 1, and flag
        // true then makes 31 * 1 + 1 = 32. Because value feeds the hash, setValue changes it.
        int result = (int) (value ^ (value >>> 32));
        result = 31 * result + (flag ? 1 : 0);
        return result;
    }
}
