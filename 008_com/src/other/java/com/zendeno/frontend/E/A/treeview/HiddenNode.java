/*
 * Wraps a Hotspot as a grouped call-tree entry whose id is its descriptor's id. The constructor
 * turns each secondary hotspot into a ThreadGroup and stores them together as one payload set. A
 * secondary hotspot is skipped when the lookup finds no descriptor for its id. Count and value are
 * read from the wrapped hotspot on every call rather than copied at construction.
 */
package com.zendeno.frontend.E.A.treeview;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorLookup;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.CallTreeEntries.GroupedEntry;
import com.zendeno.core.model.CallTreeEntries.GroupedEntry.PayloadSet;
import com.zendeno.core.model.Hotspot;
import com.zendeno.core.model.Hotspot.SecondaryHotspot;
import com.zendeno.core.model.ThreadGroup;

import java.util.ArrayList;
import java.util.List;

public class HiddenNode extends GroupedEntry {

	private Hotspot callNode;
	private Descriptor descriptor;
	private Long nodeId;

	public HiddenNode(CallTreeData parent, Hotspot callNode,
			Descriptor descriptor,
			DescriptorLookup descriptorLookup, int selectedThreadsHash) {
		
		super(parent);

		this.callNode = callNode;
		this.descriptor = descriptor;
		// The int id is widened to long and then boxed, because getId returns a Long.
		nodeId = (long) descriptor.getId();

		List<SecondaryHotspot> probeChildren = callNode.getSecondaryHotspots();
		// The payload set is attached only when at least one secondary hotspot exists. With none,
		// setPayloadSet is never called.
		if (probeChildren.size() > 0) {
			PayloadSet payloadSet = new PayloadSet();
			// The list is presized to the number of secondary hotspots, which is an upper bound
			// because unresolved ones are dropped.
			payloadSet.payloads = new ArrayList<>(probeChildren.size());

			for (SecondaryHotspot probeChild : probeChildren) {

				Descriptor childDescriptor = descriptorLookup.findDescriptor(probeChild.getDescriptorId());
				if (childDescriptor != null) {
					ThreadGroup childNode = new ThreadGroup(probeChild.getType(), childDescriptor,
							probeChild.getRawValue(), selectedThreadsHash, probeChild.getCount());

					payloadSet.payloads.add(childNode);
				}
			}

			setPayloadSet(payloadSet);
		}
	}

	public Hotspot getCallNode() {
		return callNode;
	}
	
	public Descriptor getDescriptor2() {
		return descriptor;
	}
	
	@Override
	public Long getId() {
		return nodeId;
	}
	
	@Override
	public int getCount2() {
		return callNode.getCount();
	}
	
	@Override
	public long getValue3() {
		return callNode.getRawValue();
	}
}
