/*
 * A thread-local that gives each thread its own PayloadHolder, created lazily through initialValue
 * on that thread's first get.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.support.PayloadHolder;

class PayloadThreadLocal extends ThreadLocal
{

	final FileIoProbe owner;
	
	PayloadThreadLocal(FileIoProbe owner)
	{
		this.owner = owner;
	}
	
    protected PayloadHolder createPayload()
    {
        return new PayloadHolder();
    }

    @Override
    protected Object initialValue()
    {
    	return createPayload();
    }

}
