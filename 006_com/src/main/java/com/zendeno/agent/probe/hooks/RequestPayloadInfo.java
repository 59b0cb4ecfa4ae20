/*
 * Request payload that keeps a description from its base class and reports type code -4.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

class RequestPayloadInfo extends BasePayloadInfo
{
    public RequestPayloadInfo(String description)
    {
        super(description);
    }

    @Override
    public int getType()
    {
        return -4;
    }
}
