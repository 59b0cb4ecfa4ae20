/*
 * Carries a list of ComplexityMethodData entries read after the common ProfilingData fields; it is
 * neither a request nor waits for a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.io.AgentDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityData extends ProfilingData {
    private List<ComplexityMethodData> entries = new ArrayList<ComplexityMethodData>();

    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        // Each entry is preceded by true and the list ends at false. Entries are appended, so
        // reading into the same object again adds to the earlier ones.
        while (in.readBoolean()) {
            entries.add(new ComplexityMethodData(in, modelVersion));
        }
    }

    public List<ComplexityMethodData> getEntries() {
        return entries;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public String toString() {
        return "ComplexityData{" +
                "entries=" + entries +
                "} " + super.toString();
    }
}
