/*
 * Stores method descriptors by method id and derives execution-site descriptors from them, guarded
 * by the lock shared with the class-description registry. readData decodes descriptors, queues
 * them as pending and publishes them into the maps. applyPending then resolves their classes
 * against the registry and clears the queue, so it is meant to follow readData. An override map
 * can replace the main map for override lookups.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class MethodDescStore implements ObjectReadable, SnapshotLookup
{
	/**
	 * Written only while holding lock. Used as the fallback when no override map is set.
	 */
	private final Long2ObjectMap<MethodDescriptor2> lockedMethods = new Long2ObjectOpenHashMap<>();
	private Long2ObjectMap<MethodDescriptor2> overrideMethods;
	/**
	 * Descriptors decoded since the last applyPending. They stay here until applyPending clears
	 * them.
	 */
	private final List<MethodDescriptor2> pendingMethods = new ArrayList<>();
	/**
	 * Keyed by method id, not by a class id, because readData uses the descriptor's method id as
	 * the key.
	 */
	private final Long2ObjectMap<ExecutionSiteDescriptor> classes = new Long2ObjectOpenHashMap<>();
	private final Object lock;

	public MethodDescStore(ClassDescRegistry registry)
	{
		// Sharing the registry's monitor lets registry updates and this store's map changes
		// exclude each other.
		lock = registry.lock;
	}

	@Override
	public MethodDescriptor2 findMethodDesc(long id)
	{
		synchronized (lock)
		{
			return lockedMethods.get(id);
		}
	}

	/**
	 * Returns the first descriptor accepted by the filter, or null when none is accepted or the
	 * store is empty.
	 */
	@Override
	public MethodDescriptor2 findMethodDescMatching(Predicate<MethodDescriptor2> filter)
	{
		for (MethodDescriptor2 md : lockedMethods.values())
			if (filter.test(md))
				return md;
		return null;
	}

	public MethodDescriptor2[] getMethodDescs()
	{
		synchronized (lock)
		{
			return lockedMethods.values().toArray(new MethodDescriptor2[0]);
		}
	}

	@Override
	public void forEachClass(Consumer<ExecutionSiteDescriptor> consumer)
	{
		synchronized (lock)
		{
			for (ExecutionSiteDescriptor ci : classes.values())
				consumer.accept(ci);
		}
	}

	@Override
	public ExecutionSiteDescriptor findClass(long id)
	{
		synchronized (lock)
		{
			return classes.get(id);
		}
	}

	@Override
	public MethodDescriptor2 findOverrideMethodDesc(long id)
	{
		synchronized (lock)
		{
			Long2ObjectMap<MethodDescriptor2> methods = overrideMethods;
			if (methods == null)
				methods = lockedMethods;
			return methods.get(id);
		}
	}

	/**
	 * Returns the live map, not a copy, so later reads show up in it.
	 */
	public Long2ObjectMap<MethodDescriptor2> getMethodIdToMethodDesc()
	{
		return lockedMethods;
	}

	public Long2ObjectMap<ExecutionSiteDescriptor> getSiteIdToExecutionSiteDescriptor()
	{
		return classes;
	}

	/**
	 * The override methods when set, else the same map as getMethodIdToMethodDesc, as findOverrideMethodDesc reads them.
	 */
	public Long2ObjectMap<MethodDescriptor2> getCallSiteMethodIdToMethodDesc()
	{
		Long2ObjectMap<MethodDescriptor2> methods = overrideMethods;
		return methods != null ? methods : lockedMethods;
	}

	public void setOverrideMethods(Long2ObjectMap<MethodDescriptor2> overrideMethods)
	{
		this.overrideMethods = overrideMethods;
	}

	/**
	 * A byte value of 1 introduces each descriptor, and any other value ends the list. Decoding
	 * happens outside the lock, and only the map updates take it.
	 */
	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		while (event.readByte() == 1)
		{
			MethodDescriptor2 md = new MethodDescriptor2();
			md.readFrom(event, version);
			pendingMethods.add(md);
		}
		synchronized (lock)
		{
			for (MethodDescriptor2 md : pendingMethods)
			{
				long id = md.getMethodId();
				lockedMethods.put(id, md);
				ExecutionSiteDescriptor ci = ExecutionSiteDescriptor.fromMethodInfo(md);
				// Methods for which fromMethodInfo returns null get no execution-site entry.
				if (ci != null)
					classes.put(id, ci);
			}
		}

	}

	@Override
	public void readFrom(DataCursor handle, int version) throws IOException
	{
		// This store is read only through readData on an AgentEvent.
		throw new UnsupportedOperationException();
	}

	public void applyPending(ClassDescRegistry classDescRegistry)
	{
		synchronized (lock)
		{
			// A non-empty set of loaded ids means classes were added, so every stored descriptor
			// is resolved again. Otherwise only the new pending ones are resolved.
			Collection<Long> loadedIds = classDescRegistry.getLoadedIds();
			// with newly loaded classes all known method descriptors are updated
			if (loadedIds.size() == 0)
			{
				for (MethodDescriptor2 md : pendingMethods)
					md.resolveClass(classDescRegistry);
			}
			else
			{
				for (MethodDescriptor2 md : lockedMethods.values())
					md.resolveClass(classDescRegistry);
				// Clearing the registry's collection marks those loads as handled, so the next
				// call resolves only pending descriptors unless more classes load.
				loadedIds.clear();
			}
			pendingMethods.clear();
		}
	}

	/**
	 * Adds or replaces the entry by method id. It does not add to the pending list or the
	 * execution-site map.
	 */
	public void addMethodDesc(MethodDescriptor2 methodDescriptor2)
	{
		synchronized (lock)
		{
			lockedMethods.put(methodDescriptor2.getMethodId(), methodDescriptor2);
		}
	}
}
