/*
 * Unchecked exception whose only content is the given throwable, set as its cause.
 */
package com.zendeno.core.communication;

public class WrappedException extends RuntimeException {

	public WrappedException(Throwable t) {
		super(t);
	}

}
