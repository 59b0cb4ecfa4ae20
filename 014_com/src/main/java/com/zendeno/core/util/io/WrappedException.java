/*
 * An unchecked exception that carries any Throwable as its cause, letting checked exceptions
 * travel through code that has no throws clause.
 */
package com.zendeno.core.util.io;

public class WrappedException extends RuntimeException {
	public WrappedException(final Throwable e) {
		super(e);
	}
}
