package com.zendeno.core.model.data.frame;

import com.zendeno.core.data.FailedData;

import java.util.List;

public class IncomingAggregate extends FailedData {
    private List<? extends ReferenceNode> nodes;

    public IncomingAggregate(List<? extends ReferenceNode> nodes) {
        this.nodes = nodes;
    }

    public IncomingAggregate(Throwable error) {
        super(error);
    }
}
