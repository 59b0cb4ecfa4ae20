/*
 * Base of serialized MBean requests: it carries the target MBean's name, written with writeUTF and
 * read back first, so subclasses call super.write and super.read before handling their own fields.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.serialization.SnapshotInput;
import com.zendeno.agent.serialization.SnapshotSerializable;

import java.io.DataOutput;
import java.io.IOException;

public abstract class MBeanRequest extends SnapshotSerializable {
    private String name;

    public MBeanRequest(String name) {
        this.name = name;
    }

    public MBeanRequest() {
    }

    @Override
    protected void write(DataOutput out) throws IOException {
        out.writeUTF(name);
    }

    @Override
    public void read(SnapshotInput in, int version) throws IOException {
        this.name = in.readUTF();
    }

    public String getName() {
        return name;
    }
}
