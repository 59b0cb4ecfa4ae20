package com.zendeno.agent;

/**
 * Registers native method implementations for a class under a numeric id, first running any
 * installed Initializer; a nonzero native result code is thrown as RuntimeException.
 */
public class NativeAgentMethods {
	public static volatile NativeAgentMethods.Initializer INITIALIZER;

	private static native int register0(Class<?> cls, int id);

	public static void register(Class<?> cls, int id) {
		NativeAgentMethods.Initializer initializer = INITIALIZER;
		if (initializer != null) {
			initializer.initialize();
		}

		int res = register0(cls, id);
		if (res != 0) {
			throw new RuntimeException("could not register methods for " + cls + ", id " + id + ", code " + res);
		}
	}

	public interface Initializer {
		void initialize();
	}
}
