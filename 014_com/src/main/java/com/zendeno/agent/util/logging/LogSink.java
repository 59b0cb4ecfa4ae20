/*
 * Single-method output target that receives one already formatted line of text.
 */
package com.zendeno.agent.util.logging;

public interface LogSink
{
	public void print(String cs0);
}
