package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.lazy.Lazy;

/**
 * Lazy value whose creation check and listener notification run on the event thread.
 */
public class LazyHolder<T> extends Lazy<T> {
	
	/**
	 * Requesting stack traces also turns on plain lazy UI debugging.
	 */
	private static final boolean debugStacktrace = Boolean.getBoolean("ejt.debugLazyUIStacktrace");
	private static final boolean debugLazyUI = debugStacktrace || Boolean.getBoolean("ejt.debugLazyUI");

	public LazyHolder(Lazy.Creator<T> creator) {
		super(creator);
	}
	
	@Override
	protected boolean isDebug() {
		return super.isDebug() || debugLazyUI;
	}
	
	@Override
	protected boolean isDebugStacktrace() {
		return super.isDebugStacktrace() || debugStacktrace;
	}

	public LazyHolder<T> eager() {
		super.setEager();
		return this;
	}
	
	public LazyHolder<T> lazy() {
		super.setLazy();
		return this;
	}
	
	@Override
	protected boolean checkCreated() {
		return GuiUtils.callOnEdt(() -> doCheckCreated());
	}
	
	@Override
	protected void notifyListeners() {
		// Waits on the event thread so listeners have finished before the caller continues.
		GuiUtils.runOnEdtAndWait(() -> super.notifyListeners());
	}
	
	/**
	 * Both setters delegate to the fluent forms, so the two entry points stay equivalent.
	 */
	@Override
	public Lazy setLazy() {
		return lazy();
	}
	
	@Override
	public Lazy setEager() {
		return eager();
	}
	
}
