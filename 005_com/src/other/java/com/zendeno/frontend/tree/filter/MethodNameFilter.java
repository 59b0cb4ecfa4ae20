/*
 * Matches events through a two-step snapshot lookup and compares the resulting method name with
 * the stored name. Two filters are equal when their names are equal.
 */
package com.zendeno.frontend.tree.filter;

import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MonitorEvent;

public class MethodNameFilter implements HiddenElementFilter {

	private String methodName;

	public MethodNameFilter(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
	public boolean matches(MonitorEvent event, SnapshotView snapshot) {
		// The event's timestamp finds a first descriptor. Its class reference's getStaticSize
		// value is then used as the key for a second descriptor. A null at any step means no
		// match.
		MethodDescriptor2 methodDescriptor = snapshot.getMethodDescriptor(event.getTimestamp());
		if (methodDescriptor == null) {
			return false;
		}
		ClassInfo classInfo = methodDescriptor.getClassRef();
		MethodDescriptor2 classRecord = classInfo == null ? null : snapshot.getMethodDescriptor(classInfo.getStaticSize());
		// The second descriptor's method name must equal the stored name exactly, including case.
		return classRecord != null && classRecord.getMethodName().equals(methodName);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MethodNameFilter)) {
			return false;
		}
		MethodNameFilter other = (MethodNameFilter) obj;
		return methodName.equals(other.methodName);
	}

}
