/*
 * Builds a call-tree request for sending only, since read always throws. The constructors fix the
 * scope, location ids, thread-state filter, thread ids, location pairs and a result limit.
 * Optional probe or profile filters are attached afterwards through the chaining setters. write
 * appends the limit, thread ids, probe and optional filter after the fields written by
 * BaseRequest, so the setters must be called before write for their values to go out.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.agent.probe.filter.FilterSpec;
import com.zendeno.agent.probe.filter.ProbeFilter;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class CallTreeRequest extends BaseRequest<CallTreeRequest> {
    
    public CallTreeRequest(ProfileScope scope, Set<Long> locationIds, ThreadStateFilter threadStateFilter, final String p_threadIds, List<ObjectLocation> pairs, boolean limited) {
        // A limited request caps the result at 10000 and an unlimited one passes 0; no node
        // restriction is given.
        this(scope, locationIds, threadStateFilter, p_threadIds, pairs, null,
                limited ? 10000 : 0);
    }
    
    public CallTreeRequest(ProfileScope scope, Set<Long> locationIds, ThreadStateFilter threadStateFilter, final String p_threadIds, List<ObjectLocation> pairs, CallTree restrictToNode, int p_limit) {
        super(scope, locationIds, restrictToNode, null, threadStateFilter, pairs);
        this.threadIds = p_threadIds;
        this.limit = p_limit;
    }
    
    /**
     * Dispatches on the runtime type. A ProbeFilter goes to the probe slot and a ProfileFilter to
     * the config slot. Any other type throws IllegalArgumentException carrying its class name, and
     * a null argument reaches getClass and throws NullPointerException.
     */
    public CallTreeRequest setProbe(FilterSpec probe) {
        if (probe instanceof ProbeFilter) {
            setProbe((ProbeFilter) probe);
        } else {
            if (!(probe instanceof ProfileFilter)) {
                throw new IllegalArgumentException(probe.getClass().getName());
            }
            setConfig((ProfileFilter) probe);
        }
        return this;
    }
    
    public CallTreeRequest setProbe(ProbeFilter probe) {
        this.probe = probe;
        return this;
    }
    
    public CallTreeRequest setConfig(ProfileFilter config) {
        this.config = config;
        return this;
    }
    
    @Override
    public void write(ProtocolOutput out, int version) throws IOException {
        // The order is base fields, limit, thread ids, probe, then the optional config; reordering
        // these changes the wire layout.
        super.write(out, version);
        out.writeInt(limit);
        out.writeUTF(threadIds);
        ProbeFilter.write(out, probe);
        ProfileFilter.writeOptional(config, out);
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public String getThreadIds() {
        return threadIds;
    }
    
    public ProbeFilter getProbe() {
        return probe;
    }
    
    public ProfileFilter getConfig() {
        return config;
    }
    
    private final String threadIds;
    
    private final int limit;
    
    /**
     * Unlike threadIds and limit, probe and config stay mutable through the setters until the
     * request is written.
     */
    private ProbeFilter probe;
    
    private ProfileFilter config;
}
