package com.welneria.framework;

/**
 * some kind of alert to the user: log, dialog, etc. 
 *
 */
public interface AlertKind {
	/**
	 * Ordered from least to most severe.
	 */
	public static enum Severity {
		INFO, WARNING, ERROR
	}
	
	/**
	 * 
	 * @param title the alert title
	 * @param details what to display
	 * @param severity how important is this
	 */
	void show(String title, String details, Severity severity);
}
