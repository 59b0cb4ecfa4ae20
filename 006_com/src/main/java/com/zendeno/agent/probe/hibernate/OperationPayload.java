/*
 * Payload for one operation whose description is the operation's name from the shared metadata
 * followed by a suffix, such as an entity or query name.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.DescribedPayloadInfo;
import com.zendeno.agent.probe.structures.ObjectRecord;

class OperationPayload extends DescribedPayloadInfo
{
    public OperationPayload(InterceptorContextImpl contextImpl, String descriptorSuffix, int operation, ObjectRecord origin)
    {
        super(contextImpl, JpaProbe.sharedMetaData.getOperationName(operation) + descriptorSuffix, origin);
        this.operation = operation;
    }

    public void updateDescription(InterceptorContextImpl contextImpl, String descriptorSuffix)
    {
        setDescription(contextImpl, JpaProbe.sharedMetaData.getOperationName(operation) + descriptorSuffix);
    }

    @Override
    public int getType()
    {
        return -14;
    }

    public String getDescriptionSuffix()
    {
        String description = getDescription();
        int length = JpaProbe.sharedMetaData.getOperationName(operation).length();
        // Cuts off the prefix by length only: with an operation name of "Insert" and a description
        // of "InsertOrder", 6 characters go and "Order" remains; a description shorter than the
        // name is returned whole.
        if(description.length() >= length)
            return description.substring(length);
        else
            return description;
    }

    int operation;
}
