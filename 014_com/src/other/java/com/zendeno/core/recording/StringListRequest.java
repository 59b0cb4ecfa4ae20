/*
 * Appends a list of names after the base request's output, as an int count followed by one UTF
 * string per name.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;
import java.util.List;

public class StringListRequest extends BooleanRequest {
    private List<String> names;

    public StringListRequest(boolean beforeSavingHeapDump, List<String> names) {
        super(beforeSavingHeapDump);
        this.names = names;
    }

    @Override
    public void writeTo(AgentDataOutput out, int protocolVersion) throws IOException {
        super.writeTo(out, protocolVersion);
        // names must not be null, because its size is read without a check.
        out.writeInt(names.size());
        for (String name : names) out.writeUTF(name);
    }
}
