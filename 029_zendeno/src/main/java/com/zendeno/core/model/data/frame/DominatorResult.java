package com.zendeno.core.model.data.frame;

import com.zendeno.core.data.FailedData;

import java.util.List;

public class DominatorResult extends FailedData {
    private List<? extends ReferenceNode> nodes;

    public DominatorResult(List<? extends ReferenceNode> nodes) {
        this.nodes = nodes;
    }

    public DominatorResult(Throwable error) {
        super(error);
    }
}
