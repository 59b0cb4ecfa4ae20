package com.zendeno.core.util;

/**
 * Base of the tree visitors that take any node: visits everything, never stops early, and never
 * removes anything. Subclasses override the steps they need.
 */
@SuppressWarnings("rawtypes")
public abstract class TreeVisitor implements NodeVisitor
{
	@Override
	public boolean preVisit(Object node)
	{
		return true;
	}

	@Override
	public void postVisit(Object node)
	{
	}

	@Override
	public boolean isDone()
	{
		return false;
	}

	@Override
	public boolean postVisitShouldRemove(Object node)
	{
		return false;
	}
}
