package com.welneria.framework.lazy;

/**
 * An object that is created first and set up fully in a second step, lateInit, once it is really
 * needed. A LateInitLazyUi counts its value as created only after both steps.
 */
public interface LateInitializable {

	boolean isLateInitialized();

	/**
	 * Completes the set-up. trace asks for a log line on System.err when the step runs, traceStack
	 * also for the stack that triggered it.
	 */
	void lateInit(boolean trace, boolean traceStack);
}
