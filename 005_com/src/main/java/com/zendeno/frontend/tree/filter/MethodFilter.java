/*
 * Matches events whose snapshot method descriptor, looked up by the event's timestamp, refers to
 * the stored class info.
 */
package com.zendeno.frontend.tree.filter;

import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MonitorEvent;

import java.util.Objects;

public class MethodFilter implements HiddenElementFilter {

	private ClassInfo method;

	public MethodFilter(ClassInfo method) {
		this.method = method;
	}

	public ClassInfo getMethod() {
		return method;
	}

	@Override
	public boolean matches(MonitorEvent event, SnapshotView snapshot) {
		// An event without a descriptor never matches. Objects.equals lets a null class reference
		// match only when the stored value is also null.
		MethodDescriptor2 methodDescriptor = snapshot.getMethodDescriptor(event.getTimestamp());
		return methodDescriptor != null && Objects.equals(methodDescriptor.getClassRef(), method);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MethodFilter)) {
			return false;
		}
		MethodFilter other = (MethodFilter) obj;
		// Two filters are equal when their stored class infos are equal.
		return method.equals(other.method);
	}
	
}
