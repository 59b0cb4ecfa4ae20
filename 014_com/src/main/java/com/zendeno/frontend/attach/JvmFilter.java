/*
 * Lists the JVM status filters, each printing its display label through toString.
 */
package com.zendeno.frontend.attach;

public enum JvmFilter {
	FILTER_NOT_PROFILED("Not profiled"), FILTER_PROFILED("Profiled"), FILTER_BUSY("Busy");

	private String label;

	private JvmFilter(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
