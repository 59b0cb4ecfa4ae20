/*
 * Extends LazyValue so Swing components are built and their listeners applied on the event
 * dispatch thread. It also adds two system properties that switch on debug output.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.lazy.LazyValue;

/**
 * LazyValue whose creation goes through SwingUtils.callOnEdt and whose initialized callback goes
 * through SwingUtils.runOnEdt.
 */
public class LazyUi<T> extends LazyValue<T> {
		private static final boolean debugStackTrace = Boolean.getBoolean("ejt.debugLazyUIStacktrace");
		/**
		 * Setting the stack-trace property turns on logging as well.
		 */
		private static final boolean debugLazyUi =  debugStackTrace || Boolean.getBoolean("ejt.debugLazyUI");
		public LazyUi(Factory<T> creator) {
			super(creator);
		}
		@Override
		protected boolean isDebugLog() {		
			return super.isDebugLog() || debugLazyUi;
		}
		@Override
		protected boolean isDebugStack() {		
			return super.isDebugStack() || debugStackTrace;
		}
		@Override
		protected boolean instantiateOnce() {		
			// The boolean from tryInstantiate is carried back through callOnEdt to the caller.
			return SwingUtils.callOnEdt(() -> tryInstantiate());
		}
		@Override
		protected void applyPendingListeners() {
			// The inherited listener handling runs inside the event dispatch thread task.
			SwingUtils.runOnEdt(()-> LazyUi.super.applyPendingListeners());
		}

	}
