/*
 * Reads a list of MethodInfo2 entries, each of which may carry a HeapClassData as its declaring
 * class. The class supports reading only.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SnapshotListResponse implements Message {

    private List snapshots = new ArrayList();

    public SnapshotListResponse() {
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        // Clearing first makes each read replace the list rather than append to it.
        snapshots.clear();
        // Each entry is true, a MethodInfo2, then a flag telling whether its declaring HeapClassData
        // follows.
        while (reader.readBoolean()) {
            MethodInfo2 methodInfo = new MethodInfo2();
            methodInfo.read(reader, serialVersionId);
            snapshots.add(methodInfo);
            if (reader.readBoolean()) {
                HeapClassData classData = new HeapClassData();
                classData.read(reader, serialVersionId);
                methodInfo.setDeclaringClass(classData);
            }
        }
    }


    /**
     * Returns the field itself, which each read empties and refills, so a reference kept by a
     * caller sees later reads.
     */
    public List getSnapshots() {
        return snapshots;
    }


    @Override
    public void write(DataWriter writer, int serialVersionId) throws IOException {
        // we dont write that...
        throw new UnsupportedOperationException();
    }

}
