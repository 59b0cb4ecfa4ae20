/*
 * Lazy value for UI objects: creation goes through the Swing event thread, pending listeners run
 * there and are waited on, and two system properties switch on extra logging.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.lazy.LazyValue;

public class LazyHolder<T> extends LazyValue<T> {
	
	private static final boolean debugStacktrace = Boolean.getBoolean("ejt.debugLazyUIStacktrace");
	/**
	 * Turning on the stack-trace property also turns on plain debug logging.
	 */
	private static final boolean debugLazyUI = debugStacktrace || Boolean.getBoolean("ejt.debugLazyUI");

	public LazyHolder(LazyValue.Factory<T> creator) {
		super(creator);
	}
	
	@Override
	protected boolean isDebugLog() {
		return super.isDebugLog() || debugLazyUI;
	}
	
	@Override
	protected boolean isDebugStack() {
		return super.isDebugStack() || debugStacktrace;
	}

	/**
	 * Creates the value at once and returns this, so a constructor call can be chained to force
	 * early creation.
	 */
	public LazyHolder<T> eager() {
		instantiate();
		return this;
	}
	
	/**
	 * Creates nothing and returns this, for chaining.
	 */
	public LazyHolder<T> lazy() {
		return this;
	}
	
	@Override
	protected boolean instantiateOnce() {
		return SwingLafUtils.callOnEdt(() -> tryInstantiate());
	}
	
	@Override
	protected void applyPendingListeners() {
		SwingLafUtils.runAndWait(() -> super.applyPendingListeners());
	}
	
	public LazyHolder<T> setLazy() {
		return lazy();
	}
	
	public LazyHolder<T> setEager() {
		return eager();
	}
	
}
