/*
 * Reads from an agent event a set of long ids and an optional text, and keeps them for the caller.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.util.primitive.ValueSummary;
import com.zendeno.core.util.primitive.set.LongKeyIndex;
import com.zendeno.core.util.primitive.set.LongKeySet;

import java.io.IOException;

public class IdSetResponse extends ProfilingData {
    private LongKeySet idSet = new LongKeyIndex();
    private String text;

    @Override
    public void read(AgentEvent in, int firstSnapshot) throws IOException {
        super.read(in, firstSnapshot);
        // Each true boolean is followed by one long id, and the first false ends the list. Another
        // boolean then says whether a UTF text follows; otherwise text stays null.
        while (in.readBoolean()) {
            idSet.add(in.readLong());
        }
        if (in.readBoolean()) {
            text = in.readUTF();
        }
    }

    public String getText() {
        return text;
    }

    public ValueSummary getIdSet() {
        return idSet;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
