/*
 * Sends one request and blocks until a response of the given class arrives. sendAndAwait clears
 * the previous response, registers this handler for the response class, arms a one-count gate,
 * sends, waits, unregisters and casts the stored response.
 */
package com.zendeno.frontend;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.util.CountGate;

class SyncResponseHandler implements ResponseListener {
	private CountGate latch;
	private ProfilingData response;
	final ProfilingSessionController owner;
	SyncResponseHandler(ProfilingSessionController owner){
		this.owner = owner;
	}

	public ProfilingData sendAndAwait(EvalRequestType requestType, Message message, Class responseClass) {
		this.response = null;
		this.owner.addMessageHandler(responseClass, this);
		// The gate exists before the send, so a response arriving at once always finds a gate to
		// count down.
		this.createLatch();
		this.owner.connection.send(requestType, message);
		this.awaitLatch();
		this.owner.removeMessageHandler(responseClass, this);
		// After an interrupt the response may still be null, which Class.cast passes through as
		// null.
		return (ProfilingData)responseClass.cast(this.response);
	}

	@Override
	public void onResponse(ResponseEvent event) {
		this.response = event.getResponse();
		this.latch.countDown();
	}

	private void createLatch() {
		this.latch = new CountGate(1);
	}

	private void awaitLatch() {
		try {
			this.latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
