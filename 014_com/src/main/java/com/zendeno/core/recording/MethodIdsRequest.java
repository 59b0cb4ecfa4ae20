/*
 * Sends a list of method ids together with an aggregation level and a probe selection, encoding
 * each id as a text token. The token takes one prefix when no reference id is set, and another
 * prefix that also embeds the reference id when one is set.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.util.collections.primitive.NodeAnnotation;

import java.io.IOException;

public class MethodIdsRequest implements AgentSerializable {
    private AggregationLevel context;
    private NodeAnnotation methods;
    private final long referenceId;
    private final ProbeSelection options;

    public MethodIdsRequest(AggregationLevel context, NodeAnnotation methods, long referenceId, ProbeSelection options) {
        this.context = context;
        this.methods = methods;
        this.referenceId = referenceId;
        this.options = options;
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        out.writeInt(context.getCode());
        ProbeSelection.writeSelection(options, out);
        // The count is written before the tokens so that the reader knows how many UTF strings
        // follow.
        out.writeInt(methods.size());
        // ids are encoded in base 36, with the reference id appended when one is set
        for (int i = 0; i < methods.size(); i++) {
            // A referenceId of 0 means that none is set. For example, method 100 gives "C1:2s:",
            // and with reference id 36 it gives "R1:2s:10:".
            if (referenceId == 0) {
                out.writeUTF("C1:"+Integer.toString(methods.get(i), 36)+":");
            } else {
                out.writeUTF("R1:"+Integer.toString(methods.get(i), 36)+":"+Long.toString(referenceId, 36)+":");
            }
        }
    }

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }
}
