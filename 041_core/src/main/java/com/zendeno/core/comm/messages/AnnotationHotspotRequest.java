/*
 * Tree request for annotation hotspots that sends the tree fields, then a depth from
 * RequestOptions, then a counted list of annotation ids. setAnnotationIds can replace the list at
 * any point before writeTo runs.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class AnnotationHotspotRequest extends TreeRequest {

    private RequestOptions options;
    private Collection<Integer> annotationIds;

    public AnnotationHotspotRequest(boolean includeAll, AggregationCodec aggregation, Set<Long> ids, ThreadStatusCodec threadStatus, RequestOptions options, Collection<Integer> annotationIds) {
        // Value and samples are both passed as null to TreeRequest.
        super(includeAll, aggregation, ids, null, null, threadStatus);
        this.options = options;
        this.annotationIds = annotationIds;
    }

    public void setAnnotationIds(Collection<Integer> annotationIds) {
        this.annotationIds = annotationIds;
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        // options must be non-null here, since getDepth is called on it without a check.
        out.writeInt(options.getDepth());
        // A null collection is sent as a count of 0, the same as an empty one.
        if (annotationIds == null) {
            out.writeInt(0);
        } else {
            out.writeInt(annotationIds.size());
            for (Integer id : annotationIds) {
                out.writeInt(id);
            }
        }
    }

}
