/*
 * Builds a call tree node from a probe's call info. The node id comes from the probe, and the
 * sample count and value come from the info's count and total time. Each call entry with a
 * non-null probe becomes one payload NodeEntry, and entries without a probe are dropped.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.core.calltree.NodeEntry;
import com.zendeno.core.calltree.PayloadCallNode;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ProbeCallInfo;

import java.util.Iterator;
import java.util.List;

/**
 * A call tree node for a probe.
 */
public class ProbeNode extends PayloadCallNode
{
	private ProbeCallInfo data;
	private ProfileNode probe;

	public ProbeNode(ProbeCallInfo data, ProfileNode probe, int nodeCode)
	{
		// The line number is always 0 for probe nodes.
		super(probe.getId(), (short) 0);
		setSampleCount(data.getCount());
		setValue(data.getTotalTime());

		this.data = data;
		this.probe = probe;

		List<ProbeCallInfo.Entry> callData = data.getEntries();
		if (callData.size() > 0)
		{
			for (ProbeCallInfo.Entry e : callData)
			{
				ProfileNode methodEntry = e.getProbe();
				if (methodEntry != null)
					addPayload(new NodeEntry(e.getDescription(), methodEntry, e.getTime(), nodeCode, e.getCount()));
			}
		}
	}

	public ProbeCallInfo getData()
	{
		return data;
	}

	public ProfileNode getProbe()
	{
		return probe;
	}

	/**
	 * Adds all children of the given node to this node.
	 */
	public void addAllChildren(CallTreeNode node)
	{
		// Each child of the given node is attached as it is, in iteration order.
		for (Iterator<CallTreeNode> iterator = node.childIterator(); iterator.hasNext(); )
			addChild(iterator.next());
	}
}
