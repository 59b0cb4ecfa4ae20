/*
 * Class statistics request that appends filter parameters after the inherited per-class totals and
 * limit. After super.write it writes maxCount, then minCount, then the filter node, or a single
 * zero byte when there is none. It then writes a short count of class id entries, followed by each
 * entry's own encoding.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ClassStatsFilterRequest extends AbstractClassStatsRequest {
    private int maxCount;
    private int minCount;
    private CallNode2 filter;
    List classIds;

    public ClassStatsFilterRequest(int messageId, int limit, int minCount, int maxCount, CallNode2 filter,
            List classIds) {
        super(messageId, limit);
        this.maxCount = maxCount;
        this.minCount = minCount;
        this.filter = filter;
        this.classIds = classIds;
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        super.write(out, version);

        // maxCount is written before minCount, the reverse of the constructor's argument order.
        out.writeInt(maxCount);
        out.writeInt(minCount);
        if (filter == null) {
            out.writeByte(0);
        } else {
            filter.writeTo(out);
        }

        if (classIds == null) {
            out.writeShort(0);
        } else {
            // The count is written as a short. A zero count also stands for a null list.
            out.writeShort(classIds.size());
            for (Iterator iterator = classIds.iterator(); iterator.hasNext();) {
                CallNodeData2 callNodeData = (CallNodeData2) iterator.next();
                callNodeData.writeTo(out);
            }
        }
    }
}
