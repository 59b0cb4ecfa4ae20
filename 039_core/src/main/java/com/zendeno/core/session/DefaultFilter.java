/*
 * Supplies one lazily created shared Filter instance whose accepts method always returns false,
 * rejecting everything.
 */
package com.zendeno.core.session;

public class DefaultFilter implements Filter
{
	private static DefaultFilter instance;
	
	public static DefaultFilter getInstance()
	{
		if (instance == null)
		{
			instance = new DefaultFilter();
		}
		
		return instance;
	}

	public boolean accepts()
	{
		return false;
	}
}
