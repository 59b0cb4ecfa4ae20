/*
 * Holds the common parameters of a profiling data request and serializes them in a fixed order.
 * Subclasses pass their values through the constructor and may assign limit and counter directly.
 * Options and profile filters are added through the chaining setters. Subclasses then override
 * write to call super.write first and append their own fields, so the base fields always form the
 * start of the message. Reading is not supported, so these requests are only written.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MethodInfo2;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The self type T lets setOptions and setProfileFilters return the subclass. A chain such as new
 * HotSpotRequest(...).setOptions(o).setLimit(5) therefore keeps the subclass methods available.
 */
public class BaseProfileRequest<T extends BaseProfileRequest> implements ProfileRequest {
    private AggregationLevel context;
    private Set<Long> ids;
    private CallTreeNode root;
    private ThreadStatus2 threadScope;
    private List<CallTreeNode> rootMethods;
    /**
     * limit and counter are protected and have no setter here. They default to 0 and null and are
     * written as 0 unless a subclass constructor assigns them.
     */
    protected int limit;
    protected MethodInfo2 counter;
    private List<ObjectLocation> filters;
    private ProbeSelection options;
    private ProfileFilters profileFilters;

    public BaseProfileRequest(AggregationLevel context, Set<Long> ids, CallTreeNode root,
                              List<CallTreeNode> rootMethods, ThreadStatus2 threadScope, List<ObjectLocation> filters) {
        this.context = context;
        this.ids = ids;
        this.root = root;
        this.rootMethods = rootMethods;
        this.threadScope = threadScope;
        this.filters = filters;
    }

    public T setOptions(ProbeSelection options) {
        this.options = options;
        return (T) this;
    }

    public T setProfileFilters(ProfileFilters profileFilters) {
        this.profileFilters = profileFilters;
        return (T) this;
    }

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The field order here is the wire format and must match the reader. A null ids, root,
     * rootMethods or counter is written as an empty or zero marker, but context and threadScope
     * are dereferenced and must be set.
     */
    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        out.writeInt(context.getCode());
        if (ids == null) {
            out.writeShort(0);
        } else {
            // The ids are prefixed by their count as a short, and each id is written as a
            // variable-length long.
            out.writeShort(ids.size());
            for (Long id : ids) out.writeVarLong(id);
        }
        // A null root writes a single zero byte; otherwise the root writes its own children.
        if (root == null) out.writeByte(0);
        else root.writeChildren(out, false);
        writeRoots(out, rootMethods, protocolVersion);
        out.writeInt(limit);
        // A missing counter is sent as id 0.
        out.writeVarLong(counter == null ? 0L : counter.getId());
        out.writeInt(threadScope.getId());
        ProbeSelection.writeSelection(options, out);
        ProfileFilters.writeTo(profileFilters, out, protocolVersion);
        CallFilterRequest.writeEntries(filters, out, protocolVersion);
    }

    /**
     * Public and static so that other requests can write a list of roots in the same format: a
     * short count, then each node. A null list writes a count of 0.
     */
    public static void writeRoots(AgentDataOutput out, List<CallTreeNode> rootMethods, int protocolVersion) throws IOException {
        if (rootMethods == null) {
            out.writeShort(0);
        } else {
            out.writeShort(rootMethods.size());
            for (CallTreeNode rootMethod : rootMethods) rootMethod.writeNode(out, false);
        }
    }

    @Override
    public AggregationLevel getContext() {
        return context;
    }

    public ThreadStatus2 getThreadScope() {
        return threadScope;
    }

    public List<ObjectLocation> getFilters() {
        return filters;
    }

    public ProfileFilters getProfileFilters() {
        return profileFilters;
    }
}
