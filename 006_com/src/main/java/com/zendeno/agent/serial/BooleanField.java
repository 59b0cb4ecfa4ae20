/*
 * Message holding one boolean, moved with readBoolean and writeBoolean, with the version argument
 * ignored.
 */
package com.zendeno.agent.serial;

import java.io.IOException;

public class BooleanField implements Message {

    private boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void read(DataReader in, int version) throws IOException {
        value = in.readBoolean();
    }

    public void write(DataWriter out, int version) throws IOException {
        out.writeBoolean(value);
    }

}
