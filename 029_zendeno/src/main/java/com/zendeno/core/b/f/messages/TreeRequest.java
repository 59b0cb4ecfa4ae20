package com.zendeno.core.b.f.messages;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.requests.heap.DataSetRequest;
import com.zendeno.core.heap2.HeapItem;

import java.io.IOException;
import java.util.List;

/**
 * Builds a set from the dominator tree: the roots (a class loader node stands for all its
 * objects), the small dominated objects of the targets, and everything these dominate.
 */
public class TreeRequest extends DataSetRequest {
    private final List<HeapItem> roots;
    private final List<HeapItem> targets;

    public TreeRequest(List<HeapItem> roots, List<HeapItem> targets) {
        this.roots = roots;
        this.targets = targets;
    }

    public List<HeapItem> getRoots() {
        return roots;
    }

    public List<HeapItem> getTargets() {
        return targets;
    }

    /**
     * The heap items are live objects of the analysis; this request is handed over in process and
     * never written.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
