/*
 * Reads GC references, each preceded by a marker byte of 1, and passes each one the class map
 * given to the constructor.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.GcReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SnapshotCommand extends MessagePayload {

    private List<GcReference> pointers = new ArrayList<GcReference>();
    private Map<Long, ClassInfo> objectIndex;

    /**
     * Stores the map reference itself, and the same map goes to every GcReference read.
     */
    public SnapshotCommand(Map<Long, ClassInfo> index) {
        objectIndex = index;
    }

    public boolean isPending() {
        return false;
    }

    public boolean isFinal() {
        return false;
    }

    public List<GcReference> getPointers() {
        return pointers;
    }

    public void readFrom(DataReader r) throws IOException {
        super.readFrom(r);
        // pointers is not cleared, so each readFrom appends to earlier results; any byte other
        // than 1 ends the list.
        while (r.readByte() == 1) {
            GcReference ref = new GcReference(objectIndex);
            ref.readFrom(r);
            pointers.add(ref);
        }
    }
}
