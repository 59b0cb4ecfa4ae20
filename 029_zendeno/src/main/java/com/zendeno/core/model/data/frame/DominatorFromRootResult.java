package com.zendeno.core.model.data.frame;

import com.zendeno.core.data.FailedData;

import java.util.List;

public class DominatorFromRootResult extends FailedData {
    private List<? extends ReferenceNode> nodes;

    public DominatorFromRootResult(List<? extends ReferenceNode> nodes) {
        this.nodes = nodes;
    }

    public DominatorFromRootResult(Throwable error) {
        super(error);
    }
}
