/*
 * Builds a timing request over a scope and location pairs. One form restricts it by location ids,
 * a call tree and a node list, with a thread-state filter and a limit. The other form aims it at a
 * single method, given by id or by descriptor. write appends the limit to the BaseRequest fields.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.MethodDescriptor2;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class TimedRequest extends BaseRequest<TimedRequest> {

	public TimedRequest(ProfileScope scope, List<ObjectLocation> pairs,
			Set<Long> locationIds, CallTree restrictToTree,
			List<CallTree> restrictToNodeList,
			ThreadStateFilter threadStateFilter, boolean limited) {
		// limited maps to a cap of 10000, otherwise 0.
		this(scope, pairs, locationIds, restrictToTree, restrictToNodeList,
				threadStateFilter, limited ? 10000 : 0);
	}

	public TimedRequest(ProfileScope scope, List<ObjectLocation> pairs,
			Set<Long> locationIds, CallTree restrictToTree,
			List<CallTree> restrictToNodeList,
			ThreadStateFilter threadStateFilter, int limit) {
		super(scope, locationIds, restrictToTree, restrictToNodeList,
				threadStateFilter, pairs);
		this.limit = limit;
	}

	public TimedRequest(ProfileScope scope, List<ObjectLocation> pairs,
			int methodId) {
		// The single-method forms use ALL thread states with no location or tree restriction, and
		// leave the limit at its initial 0.
		super(scope, null, null, null, ThreadStateFilter.ALL, pairs);
		this.methodId = methodId;
	}

	public TimedRequest(ProfileScope scope, List<ObjectLocation> pairs,
			MethodDescriptor2 desc) {
		super(scope, null, null, null, ThreadStateFilter.ALL, pairs);
		this.methodDesc = desc;
	}

	@Override
	public void write(ProtocolOutput out, int version) throws IOException {
		super.write(out, version);
		out.writeInt(limit);
	}

	private int limit = 0;
}
