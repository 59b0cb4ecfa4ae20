/*
 * Call-tree node for a probe hotspot: its id is the probe's id and its count and value come
 * straight from the hotspot. The constructor turns the hotspot's secondary hotspots into payload
 * entries stored as node data, resolving each secondary's probe through the given ProbeHost.
 */
package com.zendeno.frontend.tree;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHost;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.Hotspot;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.SecondaryHotspot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProbeCallNode extends CallNode {

	private Hotspot hotspot;
	private ProbeDescriptor probe;
	private Long probeId;

	public ProbeCallNode(CallNode2 parent, Hotspot hotspot,
			ProbeDescriptor probe,
			ProbeHost probes, int depth) {
		super(parent);
		this.hotspot = hotspot;
		this.probe = probe;
		// Boxed once here so getNodeId returns the same Long each time.
		probeId = Long.valueOf(probe.getId());
		List secondaryHotspots = hotspot
				.getSecondaryHotspots();
		int n = secondaryHotspots.size();
		// Node data is set only when secondary hotspots exist; if every probe lookup fails, the
		// data still holds an empty payload list.
		if (n > 0) {
			CallNodeData nodeData = new CallNodeData();
			nodeData.payloads = new ArrayList(n);
			for (Iterator iterator = secondaryHotspots
					.iterator(); iterator
					.hasNext();) {
				SecondaryHotspot secondary = (SecondaryHotspot) iterator
						.next();
				ProbeDescriptor probe2 = probes.getProbeById(secondary.getProbeId().intValue());
				// Secondaries whose probe id the host does not know are skipped rather than added
				// with a null probe.
				if (probe2 == null)
					continue;
				// Each entry carries the depth passed to this node's constructor.
				PayloadEntry payload = new PayloadEntry(secondary.getType(), probe2, secondary.getTotalValue(), depth, secondary.getCount());
				nodeData.payloads.add(payload);
			}
			setData(nodeData);
		}
	}

	/**
	 * Returns the wrapped hotspot itself; nothing is built.
	 */
	public Hotspot createPayloadMap() {
		return hotspot;
	}

	public ProbeDescriptor getProbe() {
		return probe;
	}

	@Override
	public Long getNodeId() {
		return probeId;
	}

	@Override
	public int getCount() {
		return hotspot.getCount();
	}

	@Override
	public long getValue() {
		return hotspot.getTotalValue();
	}
}
