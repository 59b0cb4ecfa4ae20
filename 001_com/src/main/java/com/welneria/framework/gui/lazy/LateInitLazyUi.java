/*
 * A LazyUi for LateInitializable values, created in two stages: the factory builds the object,
 * then lateInit completes it on the event dispatch thread. get and initializeAndGet create and
 * complete the value. getInstance and instantiateEagerly create the value only when none exists
 * yet, with instantiating set. That flag tells the factory the creation is eager, skips lateInit
 * and pending listeners, and quiets debug output. isCreated counts a value only once it has been
 * late-initialized.
 */
package com.welneria.framework.gui.lazy;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.lazy.LateInitializable;

public class LateInitLazyUi<T extends LateInitializable> extends LazyUi implements Provider {
		
		public interface Factory<T> {
			T create(boolean isEagerCreation);
		}

		private static final boolean debugStackTrace = Boolean.getBoolean("ejt.debugLateInitStacktrace");
		private static final boolean debugLateInit =  debugStackTrace || Boolean.getBoolean("ejt.debugLateInit");
		
		/**
		 * True only while instantiateEagerly runs; read by the factory lambda and by the overrides
		 * below.
		 */
		private boolean instantiating = false;
		
		public LateInitLazyUi(Factory<T> factory) {
			super(null);
			// instantiating is read when the factory runs, not when the lambda is built, so eager
			// creation passes true.
			setFactory(() -> ((T) factory.create(instantiating)));
		}

		@Override
		protected boolean isDebugLog() {
			return super.isDebugLog() || (debugLateInit && !instantiating);
		}
				
		@Override
		protected boolean isDebugStack() {
			return super.isDebugStack() || (debugStackTrace && !instantiating);
		}
	

		@Override
		public boolean isCreated() {
			// An object that exists but has not run lateInit still reports as not created.
			return super.isCreated() && ((LateInitializable) peekValue()).isLateInitialized();
		}

		@SuppressWarnings("unchecked")
		public T initializeAndGet() {
			LateInitializable realInst = (LateInitializable) super.get();
			// lateInit is skipped when already done or during eager creation, so a later get
			// completes a pre-instantiated object.
			if (!realInst.isLateInitialized() && !instantiating) {
				SwingUtils.runOnEdt(() -> {
					realInst.lateInit(super.isDebugLog() || debugLateInit, super.isDebugStack() || debugStackTrace);
					// Pending listeners are applied in the same task right after lateInit, so they
					// see a completed object.
					applyPendingListeners();
				});
			}
			return (T) realInst;
		}
		
		@SuppressWarnings("unchecked")
		protected T getRawInstance() {
			return (T) super.peekValue();
		}
		
		@SuppressWarnings("unchecked")
		public T instantiateEagerly() {
			LateInitializable realInst = (LateInitializable) peekValue();
			// An existing value is returned as is, whether late-initialized or not.
			if (realInst == null) {
				instantiating = true;
				try {
					return initializeAndGet();
				} finally {
					instantiating = false;
				}
			}
			return (T) realInst;
		}
		
		@Override
		protected void applyPendingListeners() {
			// Suppressed during eager creation, so listeners fire only after lateInit.
			if (!instantiating) {
				super.applyPendingListeners();
			}
		}
		
		@Override
		protected String describe() {
			if (instantiating) {
				return "pre-instantiated " + className();
			}
			return super.describe();
		}
		
		@Override
		public Object get() {
			return initializeAndGet();
		}
		
		@Override
		protected Object peekValue() {
			return getRawInstance();
		}
		
		@Override
		public Object getInstance() {	
			return instantiateEagerly();
		}

	}
