/*
 * Tree request for hotspots that appends verbose mode, node kind id and two recording flags after
 * the tree fields.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.Set;

public class HotspotTreeRequest extends TreeRequest {

    private RequestOptions options;
    private boolean recordClasses;
    private boolean recordFlag;

    public HotspotTreeRequest(boolean includeAll, AggregationCodec aggregation, Set<Long> ids, ProfilingValueImpl value, ThreadStatusCodec threadStatus, RequestOptions options, boolean recordClasses, boolean recordFlag) {
        // A value is passed on to TreeRequest, but samples are always null.
        super(includeAll, aggregation, ids, value, null, threadStatus);
        this.options = options;
        this.recordClasses = recordClasses;
        this.recordFlag = recordFlag;
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        // options and the kind it returns must be non-null by the time writeTo runs.
        out.writeBoolean(options.isVerbose());
        out.writeInt(options.getKind().getId());
        out.writeBoolean(recordClasses);
        out.writeBoolean(recordFlag);
    }

}
