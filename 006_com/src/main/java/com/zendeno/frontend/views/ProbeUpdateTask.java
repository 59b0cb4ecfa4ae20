/*
 * Runnable that hands a ProfilingData message, cast to ProbeInfoResponse, to
 * ProbesView.handleProbeList. ProbesView queues it through FrontendUtil.invokeSafely.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProfilingData;

class ProbeUpdateTask implements Runnable
{
	final ProfilingData message;
	final ProbesView view;

	ProbeUpdateTask(ProbesView view, ProfilingData message)
	{
		this.view = view;
		this.message = message;
	}

	@Override
	public void run()
	{
		view.handleProbeList((ProbeInfoResponse) message);
	}
}
