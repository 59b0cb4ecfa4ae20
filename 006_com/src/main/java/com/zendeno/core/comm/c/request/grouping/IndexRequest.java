/*
 * Grouping request that adds an int index to the inspection type; IndexedKindRequest extends it
 * with a heap item kind.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;

public class IndexRequest extends GroupingRequest
{
    private int index;

    public IndexRequest(int messageId, InspectionType inspectionType, int index)
    {
        super(messageId, inspectionType);
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }
}
