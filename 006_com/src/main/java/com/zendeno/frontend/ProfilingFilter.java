/*
 * Selects attach targets by whether the agent is already loaded in them; ALL matches every target
 * and has an empty prefix.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.attach.JvmAttachTarget;

public enum ProfilingFilter {
	PROFILED("profiled "),
	UNPROFILED("unprofiled "),
	ALL("");

	private String prefix;

	ProfilingFilter(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	public boolean matches(JvmAttachTarget target) {
		boolean loaded = target.isLoaded();
		return (this == PROFILED && loaded) || (this == UNPROFILED && !loaded) || this == ALL;
	}
}
