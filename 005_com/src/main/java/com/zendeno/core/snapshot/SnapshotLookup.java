/*
 * Lookup of method descriptors and execution-site descriptors by id or predicate.
 * forEachMethodDesc is built on the predicate search.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface SnapshotLookup
{
	public MethodDescriptor2 findMethodDesc(long methodId);

	public ExecutionSiteDescriptor findClass(long classId);

	public void forEachClass(Consumer<ExecutionSiteDescriptor> consumer);

	public MethodDescriptor2 findOverrideMethodDesc(long methodId);

	public MethodDescriptor2 findMethodDescMatching(Predicate<MethodDescriptor2> predicate);

	/**
	 * The lambda always answers false, so findMethodDescMatching tests every descriptor, passing
	 * each to the consumer, and never stops early.
	 */
	public default void forEachMethodDesc(Consumer<MethodDescriptor2> consumer)
	{
		findMethodDescMatching(md ->
		                       {
			                       consumer.accept(md);
			                       return false;
		                       });
	}
}
