/*
 * Returns the process id through a native method registered at class load; registration failures
 * are printed, not thrown.
 */
package com.zendeno.agent.a;

import com.zendeno.agent.NativeAgentMethods;

public class ProcessInfo {
	static {
		try {
			NativeAgentMethods.register(ProcessInfo.class, 23);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static native int getPid();
}
