/*
 * Base for the grouping requests: it holds the message id through BaseMessage plus an inspection
 * type. Subclasses either pass the inspection type in or fix it in their constructor.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;
import com.zendeno.core.comm.c.request.BaseMessage;

public class GroupingRequest extends BaseMessage
{
    private InspectionType grouping;

    public GroupingRequest(int messageId, InspectionType grouping)
    {
        super(messageId);

        this.grouping = grouping;
    }

    public InspectionType getGrouping()
    {
        return grouping;
    }
}
