/*
 * Turns an asynchronous request into a blocking call that returns a duration. sendAndWait
 * registers this handler under the request id in the owner's pendingCallbacks and waits on its own
 * monitor; onResponse stores the duration from the DurationProfilingData and wakes the waiter.
 */
package com.zendeno.frontend;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.DurationProfilingData;

class SyncLongResponseHandler implements ResponseListener {
	private long result;
	final ProfilingSessionController owner;
	SyncLongResponseHandler(ProfilingSessionController owner){
		this.owner = owner;
	}

	// sends the request and blocks until onResponse has stored the result
	public long sendAndWait(EvalRequestType requestType, Message message) {
		// Holding this monitor from the send until wait means onResponse, which needs the same
		// lock to notify, cannot notify before the wait has begun.
		synchronized(this) {
			// When the session is not running nothing is sent and the last stored result, 0 at
			// first, is returned.
			if (this.owner.running) {
				synchronized(this.owner.pendingCallbacks) {
					int requestId = this.owner.connection.send(requestType, message);
					this.owner.pendingCallbacks.put(requestId, this);
				}

				try {
					this.wait();
				} catch (InterruptedException ignored) {
					;
				}
			}
		}

		return this.result;
	}

	@Override
	public void onResponse(ResponseEvent event) {
		try {
			DurationProfilingData data = (DurationProfilingData)event.getResponse();
			this.result = data.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized(this) {
				this.notifyAll();
			}
		}

	}
}
