/*
 * Pairs a collection of snapshot models with a ReferenceMode. The constructor takes no id, so the
 * id starts as Integer.MIN_VALUE.
 */
package com.zendeno.core.messages;

import com.zendeno.core.heap.snapshot.model.SnapshotModel;

import java.util.Collection;

public class ReferenceQueryRequest extends BaseRequest {

    private final Collection<? extends SnapshotModel> members;
    private final ReferenceMode mode;

    public ReferenceQueryRequest(Collection<? extends SnapshotModel> members, ReferenceMode mode) {
        super(Integer.MIN_VALUE);
        this.members = members;
        this.mode = mode;
    }

    public Collection<? extends SnapshotModel> getMembers() {
        return this.members;
    }

    public ReferenceMode getMode() {
        return this.mode;
    }

}
