/*
 * Sends a list of int parameters as a count followed by each value; read always throws.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.util.collection.primitive.ExecutionSiteParameters;

import java.io.IOException;

public class IntArrayMessage implements ClassFilter {
    
    public IntArrayMessage(ExecutionSiteParameters filterSpecs) {
        this.parameters = filterSpecs;
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void write(ProtocolOutput out, int version) throws IOException {
        // For parameters 3 and 7 the stream receives 2, 3, 7; an empty list writes only 0.
        out.writeInt(parameters.size());
        for (int i = 0; i < parameters.size(); ++i) {
            out.writeInt(parameters.get(i));
        }
    }
    
    private final ExecutionSiteParameters parameters;
}
