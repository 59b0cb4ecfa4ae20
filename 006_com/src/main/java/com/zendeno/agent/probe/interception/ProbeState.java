/*
 * Mutable state read by probes, holding a call site, a pause flag and a handle. Each take method
 * returns its value and resets it to null or 0.
 */
package com.zendeno.agent.probe.interception;

import com.zendeno.agent.probe.ProbeHandler.CallSite;

class ProbeState
{
	public CallSite callSite;
	boolean paused;
	public long interceptionHandle;
	
	public CallSite takeCallSite()
	{
		CallSite cs = callSite;
		callSite = null;
		return cs;
	}

	public long takeInterceptionHandle()
	{
		long ctx = interceptionHandle;
		interceptionHandle = 0;
		return ctx;
	}
}
