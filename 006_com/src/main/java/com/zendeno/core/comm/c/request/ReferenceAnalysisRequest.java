/*
 * Request for a reference analysis: an id type, a result type, a depth, a list of roots and a set
 * of reference descriptors. The constructor turns each ReferenceStats in the given collection into
 * a ReferenceDescriptor built from its type, id, secondary id and index. It adds them to a
 * HashSet, so duplicates collapse according to the descriptor's equality.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceStats;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReferenceAnalysisRequest extends BaseMessage {
    private ReferenceType idType;
    private ReferenceResultType resultType;
    private int depth;
    private List roots;
    private Set references = new HashSet();

    public ReferenceAnalysisRequest(int messageId, ReferenceType idType, Collection references, int depth, List roots,
            ReferenceResultType resultType) {
        super(messageId);
        this.idType = idType;
        this.resultType = resultType;
        this.depth = depth;
        this.roots = roots;

        // references must not be null and must hold only ReferenceStats, or this loop throws.
        for (Iterator iterator = references.iterator(); iterator.hasNext();) {
            ReferenceStats stats = (ReferenceStats) iterator.next();
            this.references.add(new ReferenceDescriptor(stats.getType(), stats.getId(), stats.getSecondaryId(),
                    stats.getIndex()));
        }
    }

    public List getRoots() {
        return roots;
    }

    public int getDepth() {
        return depth;
    }

    public Set getReferences() {
        return references;
    }

    public ReferenceType getIdType() {
        return idType;
    }

    public ReferenceResultType getResultType() {
        return resultType;
    }
}
