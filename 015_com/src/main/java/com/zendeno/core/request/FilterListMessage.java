/*
 * Carries a list of object locations as an outgoing message. It holds the copy made by
 * PairListUtil.copyOf and writes it with PairListUtil.write; read always throws.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FilterListMessage implements ClassFilter {
    
    public FilterListMessage(List<ObjectLocation> pairs) {
        this.pairs = PairListUtil.copyOf(pairs);
    }
    
    public List<ObjectLocation> getPairs() {
        // Callers get an empty list rather than null when the stored list is null.
        return pairs == null ? Collections.emptyList() : pairs;
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void write(ProtocolOutput out, int version) throws IOException {
        PairListUtil.write(pairs, out, version);
    }
    
    private final List<ObjectLocation> pairs;
}
