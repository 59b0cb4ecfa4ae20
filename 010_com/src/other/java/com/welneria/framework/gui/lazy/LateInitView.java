/*
 * Two-stage lazy holder: the first stage creates the component, and the second calls its lateInit
 * on the event thread and then notifies listeners. get and getInstance run both stages.
 * instantiateNow and provide run only the first stage when nothing exists yet; they pass pre as
 * true to the factory and, while preinstantiating is set, skip late init, listener notification
 * and late-init debug logging. isCreated counts only a component that is both created and
 * late-initialized.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.lazy.LateInitComponent;

// Lazy holder whose instance is late-initialized on the event thread when it is first requested;
// pre-instantiation creates the instance without late-initializing it.
public class LateInitView<T extends LateInitComponent> extends LazyHolder implements Provider {
	
	private static final boolean debugStacktrace = Boolean.getBoolean("ejt.debugLateInitStacktrace");
	private static final boolean debugLateInit = debugStacktrace || Boolean.getBoolean("ejt.debugLateInit");

	/**
	 * True only during instantiateNow's creation; the creator lambda, the logging checks,
	 * notifyListeners and getInstance all read it.
	 */
	private boolean preinstantiating = false;
	
	public LateInitView(Factory<T> factory) {
		super(null);
		// The flag is read when the lambda runs, not here, so the same factory sees pre as true
		// only during instantiateNow.
		setCreator(() -> factory.create(preinstantiating));
	}

	@Override
	protected boolean isLogging() {
		return super.isLogging() || debugLateInit && !preinstantiating;
	}
	
	@Override
	protected boolean isLoggingStacktrace() {
		return super.isLoggingStacktrace() || debugStacktrace && !preinstantiating;
	}
	
	@Override
	public boolean isCreated() {
		return super.isCreated() && ((LateInitComponent) peek()).isLateInitialized();
	}
	
	public T getInstance() {
		LateInitComponent holder = (LateInitComponent) super.get();
		// A pre-instantiated component reaches this point later with the flag clear, and gets its
		// late init then.
		if (!holder.isLateInitialized() && !preinstantiating) {
			GuiUtils.runOnEdtAndWait(() -> {
				holder.lateInit(super.isLogging() || debugLateInit, super.isLoggingStacktrace() || debugStacktrace);
				notifyListeners();
			});
		}
		return (T) holder;
	}
	
	protected T getRawInstance() {
		return (T) super.createInstance();
	}
	
	public T instantiateNow() {
		LateInitComponent holder = (LateInitComponent) peek();
		if (holder == null) {
			preinstantiating = true;
			try {
				return getInstance();
			} finally {
				preinstantiating = false;
			}
		} else {
			return (T) holder;
		}
	}
	
	@Override
	protected void notifyListeners() {
		if (!preinstantiating) {
			super.notifyListeners();
		}
	}
	
	@Override
	protected String getLogLabel() {
		if (preinstantiating) {
			return "pre-instantiated " + getLabel();
		} else {
			return super.getLogLabel();
		}
	}
	
	@Override
	protected Object createInstance() {
		return getRawInstance();
	}

	@Override
	public Object get() {
		return getInstance();
	}

	public static interface Factory<T> {
		public T create(boolean pre);
	}

	@Override
	public Object provide() {
		return instantiateNow();
	}
	
}
