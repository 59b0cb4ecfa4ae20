package com.zendeno.core.model.data.frame;

import com.zendeno.core.data.FailedData;

import java.util.List;

public class ReferenceList extends FailedData {
    private List<? extends ReferenceNode> nodes;

    public ReferenceList(List<? extends ReferenceNode> nodes) {
        this.nodes = nodes;
    }

    public ReferenceList(Throwable error) {
        super(error);
    }
}
