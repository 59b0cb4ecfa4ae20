/*
 * Grouping request that adds a name string to the message id and inspection type, returned
 * unchanged by getName.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;

public class NameRequest extends GroupingRequest
{
    private String name;

    public NameRequest(int messageId, InspectionType inspectionType, String name)
    {
        super(messageId, inspectionType);

        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
