/*
 * Change event naming the source classpath; its forced flag tells listeners whether a full rebuild
 * is needed.
 */
package com.welneria.framework.classpath;

import java.util.EventObject;

public class ClasspathChangeEvent extends EventObject
{
	private boolean forced;

	public ClasspathChangeEvent(Object source, boolean forced)
	{
		super(source);
		this.forced = forced;
	}

	public boolean isForced()
	{
		return this.forced;
	}
}
