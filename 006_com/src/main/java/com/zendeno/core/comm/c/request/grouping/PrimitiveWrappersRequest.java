/*
 * Grouping request whose inspection type is always DUPLICATE_PRIMITIVE_WRAPPERS. It carries the
 * primitive type whose wrappers are meant, read back through getWrapper.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;
import com.zendeno.core.model.PrimitiveType;

public class PrimitiveWrappersRequest extends GroupingRequest
{
    private PrimitiveType wrapper;

    public PrimitiveWrappersRequest(int messageId, PrimitiveType wrapper)
    {
        super(messageId, InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);

        this.wrapper = wrapper;
    }

    public PrimitiveType getWrapper()
    {
        return wrapper;
    }
}
