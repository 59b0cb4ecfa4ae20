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
		 * Enabling the stack trace property also enables plain creation logging.
		 */
		private static final boolean debugLazyUi =  debugStackTrace || Boolean.getBoolean("ejt.debugLazyUI");
		public LazyUi(Creator<T> creator) {
			super(creator);
		}
		@Override
		protected boolean isLogCreation() {		
			return super.isLogCreation() || debugLazyUi;
		}
		@Override
		protected boolean isLogCreationStackTrace() {		
			return super.isLogCreationStackTrace() || debugStackTrace;
		}
		@Override
		public LazyUi<T> enableLazyInit() {
			super.enableLazyInit();
			return this;
		}
		@Override
		public LazyUi<T> disableLazyInit() {
			super.disableLazyInit();
			return this;
		}
		@Override
		protected boolean createInstance() {		
			return SwingUtils.callOnEdt(() -> doCreateInstance());
		}
		@Override
		protected void onInitialized() {
			SwingUtils.runOnEdt(()-> LazyUi.super.onInitialized());
		}

	}
