/*
 * Hotspot response whose tree is a PayloadTree. Reading adds an optional path of probe samples, a
 * start time offset and an index. Unless AbstractConnection.omitSanitizeFlag is set, the index
 * normalizes node times across the tree. A path that no longer leads to a node is dropped, and its
 * offset is reset with it.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.PayloadTree;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResultTreeData extends HotspotResponse{
    private long startTimeOffset;
    private List path;

    public ResultTreeData(AbstractConnection connection) {
        super(connection);
    }

    public PayloadTree getTree() {
        return (PayloadTree)getHotspot();
    }

    protected boolean hasHierarchy() {
        return true;
    }

    public long getStartTimeOffset() {
        return startTimeOffset;
    }

    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);

        int newPathLength = dataReader.readInt();
        // A length of 0 or less leaves path null.
        if(newPathLength > 0) {
            path = new ArrayList();
            for(int i1 = 0; i1 < newPathLength; i1++) {
                ProbeSample sample = new ProbeSample();
                sample.read(dataReader, i);
                path.add(sample);
            }
        }

        // These two values follow the path, so this order must match the stream.
        startTimeOffset = dataReader.readLongValue();
        int index = dataReader.readInt();
        if(!AbstractConnection.omitSanitizeFlag) {
            getTree().accept(new SetIndexVisitor(this, index));
        }

        // drop the path if it no longer resolves in the tree
        if(path != null) {
            CallNode2 node = getTree();
            // Each sample selects a child of the previous node. The walk stops as soon as a sample
            // has no matching child.
            for(int i1 = 0; i1 < path.size() && node != null; i1++) {
                node = node.findChild((ProbeSample)path.get(i1));
            }

            if(node == null) {
                path = null;
                startTimeOffset = 0L;
            }
        }
    }

    public List getPath() {
        return path;
    }

    /**
     * Applies the offset to the payload entries through SubtractStartTimeVisitor. Calling it twice
     * subtracts the offset twice.
     */
    public void shiftStartTime(long timeOffset) {
        getTree().accept(new SubtractStartTimeVisitor(this, timeOffset));
    }
}
