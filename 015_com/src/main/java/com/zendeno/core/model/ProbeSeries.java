/*
 * Value holder for a ClassControlObject paired with the probe meta data used to write it. On the
 * stream the object comes first, followed by the holder's inherited state. read rebuilds the
 * object and installs it through setValue before delegating to the inherited read. setValue keeps
 * a positive id when a replacement arrives with id zero.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.MetaDataReference;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.core.server.agent.AgentConnection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeSeries extends ValueHolder<ClassControlObject> {
    private FrontendProbeMetaData metaData;

    public ProbeSeries(ClassControlObject initialValue, FrontendProbeMetaData metaData) {
        super(initialValue);
        this.metaData = metaData;
    }

    /**
     * Leaves metaData unset; ProbeData.readProbes builds series this way and then calls read.
     */
    public ProbeSeries() {
    }

    /**
     * The order mirrors write, object first and inherited state second, so the two must change
     * together.
     */
    public void read(DataInput stream, int version, AgentConnection serverConnection, MetaDataReference reference) throws IOException {
        ClassControlObject initialValue = new ClassControlObject(0);
        initialValue.read(stream, serverConnection, reference, version);
        setValue(initialValue);
        read(stream, version);
    }

    @Override
    public void write(DataOutput stream) throws IOException {
        getValue().write(stream, metaData, null, false);
        super.write(stream);
    }

    @Override
    public synchronized void setValue(ClassControlObject value) {
        ClassControlObject oldValue = getValue();
        // Example: an old value with id 7 and a new one with id 0 give the new value id 7, while a
        // new id of 3 is kept as 3.
        if (oldValue != null && oldValue.getId() > 0 && value.getId() == 0) {
            value.setId(oldValue.getId());
        }
        super.setValue(value);
    }
}
