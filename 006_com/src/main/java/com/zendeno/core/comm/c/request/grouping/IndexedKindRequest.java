/*
 * Grouping request that joins an index, passed up to IndexRequest, with a heap item kind. The
 * receiver gets inspection type, index and kind in one message.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;
import com.zendeno.core.model.HeapItemType;

public class IndexedKindRequest extends IndexRequest
{
    private HeapItemType kind;

    public IndexedKindRequest(int messageId, InspectionType inspectionType, int index, HeapItemType kind)
    {
        super(messageId, inspectionType, index);

        this.kind = kind;
    }

    public HeapItemType getKind()
    {
        return kind;
    }
}
