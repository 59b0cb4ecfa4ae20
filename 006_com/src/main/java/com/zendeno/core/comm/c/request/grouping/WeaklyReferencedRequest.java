/*
 * Grouping request whose inspection type is always WEAKLY_REFERENCED. It carries the reference
 * type, read back through getReference.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;
import com.zendeno.core.model.ReferenceType;

public class WeaklyReferencedRequest extends GroupingRequest
{
    private ReferenceType reference;

    public WeaklyReferencedRequest(int messageId, ReferenceType reference)
    {
        super(messageId, InspectionType.WEAKLY_REFERENCED);
        this.reference = reference;
    }

    public ReferenceType getReference()
    {
        return reference;
    }
}
