/*
 * Visits every item, never stops early and never asks for removal; subclasses override only what
 * they need.
 */
package com.zendeno.core.util;

public class NoOpVisitor<T> implements NodeVisitor<T>
{
	@Override
	public boolean isDone()
	{
		return false;
	}

	@Override
	public boolean postVisitShouldRemove(T item)
	{
		return false;
	}

	@Override
	public boolean preVisit(T item)
	{
		return true;
	}

	@Override
	public void postVisit(T item)
	{
	}
}
