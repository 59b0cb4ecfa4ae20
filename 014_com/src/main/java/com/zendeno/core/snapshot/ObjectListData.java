/*
 * Reads a list of class references after the common ProfilingData fields; it is sent as a request
 * that expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.ClassRef;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectListData extends ProfilingData {
    private ArrayList<ClassRef> objects = new ArrayList<ClassRef>();

    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        // Each reference is preceded by true and the list ends at false. References are appended
        // without removing duplicates, so repeated reads keep adding to the list.
        while (in.readBoolean()) {
            ClassRef objectRef = new ClassRef();
            objectRef.read(in, modelVersion);

            objects.add(objectRef);
        }
    }

    public ArrayList<ClassRef> getObjects() {
        return objects;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }
}
