/*
 * Row predicate for events; collectFilters gives it a method cache before matches runs.
 */
package com.zendeno.frontend.eventcalc;

import com.zendeno.core.field.accessor.JfrEventReader.MethodDescCache;

public interface EventFilter
{
	public void applyContext(MethodDescCache methodDescCache);
	public boolean matches(Object[] row);
}
