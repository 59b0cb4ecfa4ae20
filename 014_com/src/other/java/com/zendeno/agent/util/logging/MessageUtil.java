/*
 * Sends debug messages of several types to DebugDispatcher, turning each value into text first,
 * and answers whether a given category and level should be logged. The filter state, a bit mask of
 * categories and a maximum level, is read once from native code when the class loads. The
 * overloads without a category log in COMMON at level 0. The stack trace helpers emit one message
 * per frame.
 */
package com.zendeno.agent.util.logging;

import com.zendeno.agent.probe.tracking.DebugDispatcher;

public class MessageUtil
{
	private final static String PACKAGE_NAME = MessageUtil.class.getPackage().getName();

	/**
	 * Both stay 0 if the native reads throw, so then only COMMON messages at level 0 or below pass
	 * isLogged.
	 */
	private static int loggedSubSystems;
	private static int debugLevel;

	static
	{
		try
		{
			loggedSubSystems = getLoggedSubSystems0();
			debugLevel = getDebugLevel0();
		} catch (Throwable t)
		{
		}
	}

	public native static void debugOut0(String cs0);

	private native static int getLoggedSubSystems0();

	private native static int getDebugLevel0();

	public static boolean isLogged(LogCategory subSystem, int logLevel)
	{
		// Example: with debugLevel 2 and a category whose mask bit is set, level 2 passes and
		// level 3 fails; COMMON passes regardless of the mask.
		return logLevel <= debugLevel && (subSystem == LogCategory.COMMON || (subSystem.mask() & loggedSubSystems) > 0);
	}

	public static void debugOut(LogCategory subSystem, int logLevel, String cs0)
	{
		DebugDispatcher.dispatch(subSystem, logLevel, cs0);
	}

	public static void debugOut(LogCategory subSystem, int logLevel, Object o0)
	{
		if (o0 == null)
			debugOut(subSystem, logLevel, "null");
		else
			debugOut(subSystem, logLevel, o0.toString());
	}

	public static void debugOut(LogCategory subSystem, int logLevel, Throwable t)
	{
		debugOut(subSystem, logLevel, t.toString());
		StackTraceElement[] stackTraceElements = t.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements)
		{
			debugOut(subSystem, logLevel, stackTraceElement);
		}
	}

	public static void debugOut(LogCategory subSystem, int logLevel, int i0)
	{
		debugOut(subSystem, logLevel, String.valueOf(i0));
	}

	public static void debugOut(LogCategory subSystem, int logLevel, long l0)
	{
		debugOut(subSystem, logLevel, String.valueOf(l0));
	}

	public synchronized static void debugOutWithTrace(LogCategory subSystem, int logLevel, String cs0)
	{
		debugOut(subSystem, logLevel, cs0);
		debugStackTrace(subSystem, logLevel);
	}

	/**
	 * Skips frames whose class is in java.lang or this package; the first frame outside them only
	 * switches printing on and is not itself printed.
	 */
	private static void debugStackTrace(LogCategory subSystem, int logLevel)
	{
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		boolean outPrinting = false;
		for (StackTraceElement stackTraceElement : stackTraceElements)
		{
			if (outPrinting)
				debugOut(subSystem, logLevel, stackTraceElement);
			else
			{
				final String className = stackTraceElement.getClassName();
				outPrinting = !(className.startsWith("java.lang") || className.startsWith(PACKAGE_NAME));
			}
		}
	}

	/**
	 * Unlike the filtered variant, this emits every frame, including Thread.getStackTrace and this
	 * method, in COMMON at level 0.
	 */
	static void debugStackTrace()
	{
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements)
		{
			debugOut(stackTraceElement);
		}
	}

	public static void debugOut(String cs0)
	{
		debugOut(LogCategory.COMMON, 0, cs0);
	}

	public static void debugOut(Object o0)
	{
		debugOut(LogCategory.COMMON, 0, o0);
	}

	public static void debugOut(Throwable t)
	{
		debugOut(LogCategory.COMMON, 0, t);
	}

	public static void debugOut(int i0)
	{
		debugOut(LogCategory.COMMON, 0, i0);
	}

	public static void debugOut(long l0)
	{
		debugOut(LogCategory.COMMON, 0, l0);
	}

	public static void debugOutWithTrace(String cs0)
	{
		debugOutWithTrace(LogCategory.COMMON, 0, cs0);
	}
}
