/*
 * Gives each thread its own Boolean flag for HBaseProbe, starting false until beforePut sets it.
 */
package com.zendeno.agent.probe.hooks;

class RecordingFlagThreadLocal extends ThreadLocal
{
	final HBaseProbe probe;



	RecordingFlagThreadLocal(HBaseProbe probe)
	{
		this.probe = probe;
	}



	protected Boolean initialFlag()
	{
		return Boolean.FALSE;
	}



	@Override
	protected Object initialValue()
	{
		return initialFlag();
	}
}
