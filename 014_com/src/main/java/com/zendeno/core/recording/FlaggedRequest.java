/*
 * Extends the base profiling request with a boolean flag and a class selection, which are appended
 * after the base fields when written. The request is built without a root node or root methods, so
 * those parts are always written as empty. Its setters return this for chaining, and setOptions is
 * routed to withOptions.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Extends the raw BaseProfileRequest, so the inherited setProfileFilters returns
 * BaseProfileRequest rather than FlaggedRequest. Chains must therefore call the FlaggedRequest
 * setters first.
 */
public class FlaggedRequest extends BaseProfileRequest {
    private ClassSelection filter;
    private boolean flag;

    public FlaggedRequest(Set<Long> ids, AggregationLevel context, ThreadStatus2 threadScope,
                          List<ObjectLocation> filters) {
        super(context, ids, null, null, threadScope, filters);
    }

    // options are not stored for this request
    public FlaggedRequest withOptions(ProbeSelection options) {
        return this;
    }

    @Override
    public BaseProfileRequest setOptions(ProbeSelection options) {
        return withOptions(options);
    }

    /**
     * The flag and the filter follow the base fields. The filter is written with writeFullTo
     * rather than the writeTo that HotSpotRequest uses.
     */
    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        super.write(out, protocolVersion);
        out.writeBoolean(flag);
        ClassSelection.writeFullTo(filter, out);
    }

    public FlaggedRequest setFilter(ClassSelection filter) {
        this.filter = filter;
        return this;
    }

    public FlaggedRequest setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public ClassSelection getFilter() {
        return filter;
    }
}
