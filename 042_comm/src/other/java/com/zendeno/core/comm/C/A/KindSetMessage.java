package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.V;
import com.zendeno.core.C.m;
import com.zendeno.core.comm.C.I;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns a collection of m values into V objects in a HashSet, then sends them after a kind byte
 * and a flag. Values that V treats as equal collapse into one. The write order follows HashSet
 * iteration, not input order. Each value is marked by a true boolean before z is called on it, and
 * a final false ends the list.
 */
public class KindSetMessage extends BaseMessage {

    private Set<V> values = new HashSet<V>();
    private boolean flag;
    private I kind;

    public KindSetMessage(int mode, I kind, Collection<m> values, boolean flag) {
        super(mode);
        this.kind = kind;
        // values must be non-null, since it is iterated with no check. Each m adds three fields to
        // a new V.
        for (m value : values) {
            this.values.add(new V(value.Ţ(), value.Ŧ(), value.Ū()));
        }
        this.flag = flag;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        // The byte comes from kind.B(), so kind must be non-null when write runs.
        dataOutput.writeByte(kind.B());
        dataOutput.writeBoolean(flag);
        if (values != null) {
            for (V value : values) {
                dataOutput.writeBoolean(true);
                value.z(dataOutput);
            }
        }
        dataOutput.writeBoolean(false);
    }

    public Set<V> getValues() {
        return values;
    }

    public boolean isFlag() {
        return flag;
    }

    public I getKind() {
        return kind;
    }
    
    
}
