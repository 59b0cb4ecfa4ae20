/*
 * Hooks native library loading into the agent and forwards class registration to it. It also turns
 * nonzero native result codes into IOExceptions that report both 32-bit halves of the code.
 */
package com.zendeno.core.util;

import com.welneria.framework.util.NativeLibrary;
import com.zendeno.agent.NativeAgentMethods;

import java.io.IOException;

/**
 * Registers native methods of classes with the agent and checks results of native calls.
 */
public class NativeBridge
{
	/**
	 * Setting the initializer when this class loads means it is already in place before any
	 * register call made through this class.
	 */
	static
	{
		NativeAgentMethods.INITIALIZER = new NativeAgentMethods.Initializer()
		{
			@Override
			public void initialize()
			{
				NativeLibrary.load();
			}
		};
	}

	public static void register(Class clazz, int flags)
	{
		NativeAgentMethods.register(clazz, flags);
	}

	public static void checkError(long result, String message) throws IOException
	{
		if (result != 0)
		{
			// Low word first, then high word; for example, 0x0000000500000002 adds ": 2, 5".
			message = message + ": " + (int)(result & 0xffffffffL) + ", " + (int)((result >> 32) & 0xffffffffL);
			throw new IOException(message);
		}
	}

	public static void checkErrorFormatted(long result, String message, Object... args) throws IOException
	{
		// The message is formatted only on failure, so successful calls never run String.format.
		if (result != 0)
		{
			checkError(result, String.format(message, args));
		}
	}
}
