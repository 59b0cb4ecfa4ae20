/*
 * Sends a scope together with a merge configuration and a list of int parameters. write puts the
 * scope id first, then the merge configuration, then a count and each parameter through
 * writeParameter. Subclasses can override writeParameter to change how one parameter is encoded;
 * read always throws.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.util.collection.primitive.ExecutionSiteParameters;

import java.io.IOException;

public class ScopedRequest implements ClassFilter {
    
    public ScopedRequest(ProfileScope scope, ExecutionSiteParameters parameters, MergeConfig mergeConfig) {
        this.scope = scope;
        this.parameters = parameters;
        this.mergeConfig = mergeConfig;
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void write(ProtocolOutput out, int version) throws IOException {
        // For CLASS with parameters 5 and 9 the output is 1, then the merge configuration, then 2,
        // 5, 9.
        out.writeInt(scope.getId());
        MergeConfig.write(mergeConfig, out);
        writeParameters(out);
    }
    
    private void writeParameters(ProtocolOutput out) throws IOException {
        out.writeInt(parameters.size());
        for (int i = 0; i < parameters.size(); ++i) {
            writeParameter(out, parameters.get(i));
        }
    }
    
    /**
     * Default encoding is a plain int per parameter; the count written before it is unaffected by
     * overrides.
     */
    protected void writeParameter(ProtocolOutput out, int parameter) throws IOException {
        out.writeInt(parameter);
    }
    
    private final ProfileScope scope;
    
    private final ExecutionSiteParameters parameters;
    
    private final MergeConfig mergeConfig;
}
