/*
 * Payload info that wraps an open-event descriptor, which FileIoProbe parks per thread between a
 * pair of hooks.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

class FileOpenPayloadInfo extends BasePayloadInfo
{
    
    FileOpenPayloadInfo(Object controlObject)
    {
        super(controlObject);
    }
    
    @Override
    public int getType()
    {
        return -10;
    }

}
