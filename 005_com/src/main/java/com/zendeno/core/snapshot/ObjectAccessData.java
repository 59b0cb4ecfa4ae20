/*
 * Passes object access through to an ObjectAccessor and feeds it the method ids read from the
 * agent. readData buffers the ids, and handle later resolves them through the method store and
 * records each known method, so handle must run after readData. It is both a request and expects a
 * response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.access.ObjectAccessor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.util.collection.SampleIterator;
import com.zendeno.core.util.collection.counter.SampleCounter;
import com.zendeno.core.util.collection.counter.SampleCounterImpl;

import java.io.IOException;

public class ObjectAccessData extends ProfilingData
{
	private final ObjectAccessor accessor;
	private final SampleCounter pending = new SampleCounterImpl();

	public ObjectAccessData(ObjectAccessor accessor)
	{
		this.accessor = accessor;
	}

	public boolean isAccessible()
	{
		return accessor.isAccessible();
	}

	public <T> T access(Visitor<T> visitor, boolean leakCandidatesOnly, boolean ignoreMutabilityFilter)
	{
		return accessor.access(visitor, leakCandidatesOnly, ignoreMutabilityFilter);
	}

	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		// A leading true flag clears the accessor before new ids are collected.
		if (event.readBoolean())
			accessor.clear();
		// The count is read as an int, and a count of zero or less adds no ids.
		int count = event.readInt();
		for (int i = 0; i < count; i++)
			pending.add(event.readId());
	}

	/**
	 * Ids that the store does not know are skipped and not recorded.
	 */
	@Override
	public void handle(ClassDescRegistry registry, MethodDescStore methodDescStore)
	{
		super.handle(registry, methodDescStore);
		SampleIterator iterator = pending.iterator();
		while (iterator.hasNext())
		{
			long id = iterator.next();
			MethodDescriptor2 md = methodDescStore.findMethodDesc(id);
			if (md != null)
				accessor.record(md);
		}
	}

	@Override
	public boolean isRequest()
	{
		return true;
	}

	@Override
	public boolean expectsResponse()
	{
		return true;
	}

	/**
	 * Callback for access. It receives the value returned by the previous call, so results can be
	 * folded across objects.
	 */
	public interface Visitor<T>
	{
		public T visit(T previousValue, Object object, boolean isExample, MethodDescriptor2 md);
	}
}
