package com.zendeno.frontend.selection;

/**
 * Type of package/class selection.
 */
public enum SelectionMode {
	/**
	 * Selection of profiled packages.
	 */
	MULTIPLE_PROFILED,
	/**
	 * Selection of exclusive filters.
	 */
	MULTIPLE_EXCLUSIVE,
	/**
	 * Selection of a generic filter containing arbitrary packages or classes.
	 */
	MULTIPLE_ANY,
	/**
	 * Selection of a single package or class.
	 */
	SINGLE
}
