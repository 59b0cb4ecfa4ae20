/*
 * Connects Java classes to native code: loading this class installs an initializer that loads the
 * native libraries on demand, registerClass hands a class and its library index to the agent, and
 * the check methods turn a nonzero native result into an IOException.
 */
package com.zendeno.core.util;

import com.welneria.framework.listener.NativeLibraries;
import com.zendeno.agent.NativeAgentMethods;

import java.io.IOException;

public class NativeSupport {
	static {
		// Native libraries are not loaded here but lazily through the agent's initializer.
		NativeAgentMethods.INITIALIZER = new NativeAgentMethods.Initializer() {
			@Override
			public void initialize() {
				NativeLibraries.loadNativeLibs();
			}
		};
	}

	public static void registerClass(Class<?> clazz, int nativeLibIndex) {
		NativeAgentMethods.register(clazz, nativeLibIndex);
	}

	/**
	 * A nonzero value packs two 32-bit codes, low half printed first; e.g. 0x0000000500000002
	 * gives "label: 2, 5".
	 */
	public static void checkResult(long value, String label) throws IOException {
		if (value != 0) {
			String message = label + ": " + (int)(value & 0xffffffffL) + ", " + (int)((value >> 32) & 0xffffffffL);
			throw new IOException(message);
		}
	}

	public static void checkResultFormat(long token, String format, Object...  args) throws IOException {
		// The label is formatted only on failure, so the success path does no string formatting.
		if (token != 0) {
			String label1 = String.format(format, args);
			checkResult(token, label1);
		}
	}

}
