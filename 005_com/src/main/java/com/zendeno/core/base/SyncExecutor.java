package com.zendeno.core.base;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.snapshot.ProfilingData;

import java.util.concurrent.CountDownLatch;

/**
 * Holds state for one call only; the fields are overwritten on every call.
 */
class SyncExecutor {

	private AgentConnection session;
	private CountDownLatch latch;
	private ProfilingData result;

	public SyncExecutor(AgentConnection session) {
		this.session = session;
	}

	/**
	 * The result callback and the lambda passed as ProgressListener both release the latch. If the
	 * latter fires first, the result stays null. If the wait is interrupted, the trace is printed
	 * and the current result, possibly null, is returned.
	 */
	public <P extends ProfilingData> P executeAndWait(CommandType commandType, ObjectReadable data, Class<P> resultType)
	{
		this.result = null;
		createLatch();
		session.execute(commandType, data, resultType, result -> {
			this.result = result;
			latch.countDown();
		}, (ProgressListener) e -> latch.countDown());
		awaitLatch();
		return resultType.cast(result);
	}

	private void createLatch() {
		latch = new CountDownLatch(1);
	}

	private void awaitLatch() {
		try {
			latch.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
