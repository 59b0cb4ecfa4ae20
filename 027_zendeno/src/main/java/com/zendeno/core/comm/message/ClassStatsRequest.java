/*
 * Paged statistics request. After the aggregated groups and limit written by AggregatedRequest, it
 * appends the offset, the page size, an optional query node and a list of node infos.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.List;

public class ClassStatsRequest extends AggregatedRequest {

    private int offset;
    private int pageSize;
    private CallNode query;
    List<CallNode.NodeInfo> queries;

    public ClassStatsRequest(int type, int limit, int pageSize, int offset, CallNode query, List<CallNode.NodeInfo> queries) {
        super(type, limit);
        this.offset = offset;
        this.pageSize = pageSize;
        this.query = query;
        this.queries = queries;
    }

    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);

        // Offset is written before pageSize, even though the constructor takes pageSize first.
        out.writeInt(offset);
        out.writeInt(pageSize);
        // A missing query is sent as a single zero byte, and a missing list as a count of 0.
        if (query == null) {
            out.writeByte(0x0);
        } else {
            query.writeTo(out);
        }
        if (queries == null) {
            out.writeShort(0);
        } else {
            out.writeShort(queries.size());
            for (CallNode.NodeInfo info : queries) {
                info.writeTo(out);
            }
        }
    }
}
