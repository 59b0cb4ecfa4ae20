package com.zendeno.core.model.data.frame;

import com.zendeno.core.data.FailedData;

import java.util.List;

public class OutgoingAggregate extends FailedData {
    private List<? extends ReferenceNode> nodes;

    public OutgoingAggregate(List<? extends ReferenceNode> nodes) {
        this.nodes = nodes;
    }

    public OutgoingAggregate(Throwable error) {
        super(error);
    }
}
