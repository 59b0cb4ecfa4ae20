/*
 * Decodes allocation statistics into a list of allocation edges and a map of nodes keyed by id.
 * read consumes two byte-flagged lists from the reader: edges first, then nodes. It then attaches
 * every kept edge to the node for its source id and, if different, its target id, creating nodes
 * that were not sent. Finally it removes nodes whose total and call count are both zero.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.core.model.ReferenceEdge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AllocationStats extends ProfilingData
{
	private Collection items;
	private Map statsByKey;

	public AllocationStats()
	{
	}

	public Collection getItems()
	{
		return items;
	}

	public Map getStatsByKey()
	{
		return statsByKey;
	}

	@Override
	public void read(DataReader reader, int agentVersion) throws IOException
	{
		super.read(reader, agentVersion);
		this.items = new ArrayList();
		this.statsByKey = new HashMap();

		// Each record is preceded by a byte; 1 means another record follows and any other value
		// ends the list.
		while (reader.readByte() == 1)
		{
			ReferenceEdge alloc = new ReferenceEdge();
			alloc.read(reader, agentVersion);
			// An edge with zero bytes and zero count is read to keep the stream aligned but is
			// never stored or indexed.
			if (alloc.getBytes() != 0 || alloc.getCount() != 0)
			{
				items.add(alloc);
			}
		}

		while (reader.readByte() == 1)
		{
			CallGraphNode cgn = new CallGraphNode();
			cgn.read(reader, agentVersion);
			statsByKey.put(cgn.getId(), cgn);
		}

		for (Iterator it = items.iterator(); it.hasNext();)
		{
			ReferenceEdge alloc = (ReferenceEdge) it.next();
			indexItem(alloc.getSourceId(), alloc);
			// A self-referencing edge is indexed once, so it is not added twice to the same node.
			if (!alloc.getTargetId().equals(alloc.getSourceId()))
			{
				indexItem(alloc.getTargetId(), alloc);
			}
		}

		// Pruning runs after indexing, so a node that received edges is still removed if its total
		// and calls are both zero.
		for (Iterator it = statsByKey.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			if (((CallGraphNode) entry.getValue()).getTotal() == 0 && ((CallGraphNode) entry.getValue()).getCalls() == 0)
			{
				it.remove();
			}
		}
	}

	/**
	 * Looks up the node for key, creating and registering an empty one when absent, then attaches
	 * the edge to it.
	 */
	private void indexItem(Long key, ReferenceEdge alloc)
	{
		CallGraphNode cgn = (CallGraphNode) statsByKey.get(key);
		if (cgn == null)
		{
			cgn = new CallGraphNode(key);
			statsByKey.put(key, cgn);
		}
		cgn.addEdge(alloc);
	}

	@Override
	public boolean isBlocking()
	{
		return true;
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}
}
