/*
 * Requests data for a named set of threads. After the BaseRequest fields, write adds an optional
 * profile filter, the name and a counted list of thread ids. The ids can be replaced with
 * setThreadIds at any time before writing; read always throws.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ThreadIdsRequest extends BaseRequest<ThreadIdsRequest> {

	public ThreadIdsRequest(ProfileScope scope, Set<Long> locationIds,
			ThreadStateFilter threadStateFilter, String name,
			Collection<Integer> threadIds, List<ObjectLocation> pairs) {
		super(scope, locationIds, null, null, threadStateFilter, pairs);
		this.name = name;
		this.threadIds = threadIds;
	}

	public void setThreadIds(Collection<Integer> threadIds) {
		this.threadIds = threadIds;
	}

	public ThreadIdsRequest setFilter(ProfileFilter filter) {
		this.filter = filter;
		return this;
	}

	@Override
	public void write(ProtocolOutput out, int version) throws IOException {
		super.write(out, version);
		ProfileFilter.writeOptional(filter, out);
		out.writeUTF(name);
		// A null collection is sent as a count of 0, the same as an empty one. A null element
		// would throw NullPointerException when unboxed for writeInt.
		if (threadIds == null) {
			out.writeInt(0);
		} else {
			out.writeInt(threadIds.size());
			for (Integer x : threadIds) {
				out.writeInt(x);
			}
		}
	}

	@Override
	public void read(ProtocolInput in, int version)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		return name;
	}

	public ProfileFilter getFilter() {
		return filter;
	}

	private String name;

	private Collection<Integer> threadIds;

	private ProfileFilter filter;
}
