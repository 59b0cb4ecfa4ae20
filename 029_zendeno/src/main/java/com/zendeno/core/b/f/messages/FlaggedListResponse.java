/*
 * Reply to a heap dump request that carries the request id, a list of ClassStats and an enabled
 * flag; the values are stored as given and exposed only through getters.
 */
package com.zendeno.core.b.f.messages;

import com.zendeno.core.heap2.ClassStats;

import java.util.List;

public class FlaggedListResponse extends HeapDumpMessage {
    private List<ClassStats> values;
    private boolean enabled;

    public FlaggedListResponse(int requestId, List<ClassStats> values, boolean enabled) {
        super(requestId);

        this.values = values;
        this.enabled = enabled;
    }

    public List<ClassStats> getValues() {
        return values;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
