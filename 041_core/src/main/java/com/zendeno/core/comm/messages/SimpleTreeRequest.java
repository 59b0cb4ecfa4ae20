/*
 * Tree request that always sets includeAll to true and sends no value or samples, only ids,
 * aggregation and thread status.
 */
package com.zendeno.core.comm.messages;

import java.util.Set;

public class SimpleTreeRequest extends TreeRequest {

    public SimpleTreeRequest(Set<Long> ids, AggregationCodec aggregation, ThreadStatusCodec threadStatus) {
        super(true, aggregation, ids, null, null, threadStatus);
    }

}
