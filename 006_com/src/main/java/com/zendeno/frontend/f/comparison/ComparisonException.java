/*
 * Unchecked exception that carries only a message.
 */
package com.zendeno.frontend.f.comparison;

public class ComparisonException extends RuntimeException {
	public ComparisonException(String message) {
		super(message);
	}
}
