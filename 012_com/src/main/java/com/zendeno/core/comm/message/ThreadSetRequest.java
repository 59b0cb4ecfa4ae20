/*
 * A probe settings payload that is always enabled and carries thread ids, scope and status, with
 * no filter or entries.
 */
package com.zendeno.core.comm.message;

import java.util.Set;

public class ThreadSetRequest extends ProbeSettingsPayload {

	public ThreadSetRequest(Set<Long> threadIds, AggregationSettings scope, ThreadStatus2 status) {
		super(true, scope, threadIds, null, null, status);
	}

}
