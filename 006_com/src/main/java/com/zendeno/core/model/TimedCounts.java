/*
 * Carries an id and two int counts, read as compact long, int, int. Writing is unsupported and
 * there are no setters, so read is the only way to fill it.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class TimedCounts implements Message {

    private Long id;
    private int primary, secondary;

    public Long getId() {
        return id;
    }

    public int getPrimary() {
        return primary;
    }

    public int getSecondary() {
        return secondary;
    }

    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        id = in.readCompactLong();
        primary = in.readInt();
        secondary = in.readInt();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }
}
