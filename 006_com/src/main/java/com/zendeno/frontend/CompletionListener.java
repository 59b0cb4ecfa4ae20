/*
 * Response listener that never inspects the event: each response it receives just hands the stored
 * callback to FrontendUtil.invokeSafely.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;

class CompletionListener implements ResponseListener {
	final Runnable callback;
	final ProfilingSessionController owner;
	CompletionListener(ProfilingSessionController owner, Runnable callback){
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onResponse(ResponseEvent event) {
		FrontendUtil.invokeSafely(this.callback);
	}
}
