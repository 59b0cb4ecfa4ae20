/*
 * Turns the callback-based execute of a DebugFlags connection into a blocking call: the caller
 * waits on a one-count latch and then gets back the stored response, cast to the requested type.
 */
package com.zendeno.core.config;

import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.model.events.ProgressListener;

import java.util.concurrent.CountDownLatch;

class BlockingCommandRunner {

	private CountDownLatch latch;
	private ProfilingData result;
	private DebugFlags connection;

	public BlockingCommandRunner(DebugFlags connection) {
		this.connection = connection;
	}

	public <P extends ProfilingData> P executeBlocking(CommandType commandType, ProfileSerializable argument, Class<P> responseType) {
		result = null;

		resetLatch();
		// Both callbacks count down the same latch, so whichever fires first releases awaitLatch;
		// once the count is zero, further countDown calls have no effect.
		connection.execute(commandType, argument, responseType, result -> {
			this.result = result;
			latch.countDown();
		}, (ProgressListener)progress -> latch.countDown());

		awaitLatch();
		// Class.cast passes a null result through without throwing.
		return responseType.cast(result);
	}

	private void resetLatch() {
		latch = new CountDownLatch(1);
	}

	private void awaitLatch() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
