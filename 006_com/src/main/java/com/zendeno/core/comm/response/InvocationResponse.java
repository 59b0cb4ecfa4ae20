package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to INVOCATION_TREE_UPDATE: the call tree (read as a payload tree, null when the agent has
 * none), the id of the thread the agent selected (0 keeps the view's selection), then a count and
 * that many path items (compact long id and short weight each): the path to select. A count of zero
 * or less leaves the path null, which means the requested site was not found.
 */
public class InvocationResponse extends TreeResponse {
    private long threadId;
    private List result;

    public InvocationResponse(AbstractConnection connection) {
        super(connection);
    }

    @Override
    protected boolean useBdTree() {
        return true;
    }

    public CallNode2 getCallData() {
        return getTree();
    }

    public long getThreadId() {
        return threadId;
    }

    public List getResult() {
        return result;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        threadId = in.readLong();
        int count = in.readInt();
        if (count > 0) {
            result = new ArrayList(count);
            for (int i = 0; i < count; i++) {
                ProbeSample sample = new ProbeSample();
                sample.read(in, version);
                result.add(sample);
            }
        }
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
