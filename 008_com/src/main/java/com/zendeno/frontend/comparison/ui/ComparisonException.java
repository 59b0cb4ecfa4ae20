/*
 * Unchecked exception that carries only a message string, so callers need not declare it.
 */
package com.zendeno.frontend.comparison.ui;

public class ComparisonException extends RuntimeException {
	public ComparisonException(String message) {
		super(message);
	}
}
