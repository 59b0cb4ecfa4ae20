/*
 * Holds either a single enabled flag or a call-tree label with an include-children flag, depending
 * on which constructor built it. Whatever the other constructor would set keeps its default of
 * null or false. It always reports itself as timed and cumulative.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.heap.CallTree;

public class BooleanFlagResponse extends AgentCommand {
    private CallTree label;
    private boolean includeChildren;
    private boolean enabled;

    public BooleanFlagResponse(boolean enabled) {
        this.enabled = enabled;
    }

    public BooleanFlagResponse(CallTree label, boolean includeChildren) {
        this.label = label;
        this.includeChildren = includeChildren;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    public CallTree getLabel() {
        return label;
    }

    public boolean isTimed() {
        return true;
    }

    public boolean isCumulative() {
        return true;
    }
}
