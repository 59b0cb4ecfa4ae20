/*
 * Callbacks around each visited item, with queries for stopping early and for removal.
 */
package com.zendeno.core.util;

public interface Visitor<T>
{
	boolean preVisit(T to);

	void postVisit(T to);

	boolean isDone();

	boolean postVisitShouldRemove(T to);
}
