/*
 * Writes each line to standard error behind a fixed prefix, and offers one shared INSTANCE for
 * callers.
 */
package com.zendeno.agent.util.logging;

public class StderrLogSink implements LogSink
{
	public static final StderrLogSink INSTANCE = new StderrLogSink();

	public void print(String cs0)
	{
		System.err.println("ZendeNo> " + cs0);
	}
}
