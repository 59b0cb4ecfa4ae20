/*
 * Turns a HotspotValue and its Probe2 into a call tree node. The node id comes from the probe, and
 * count and value come from the hotspot. Each secondary hotspot that has a probe becomes a payload
 * entry. addChildren can then graft the children of another tree root under this node.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.HotspotValue;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.tree.ProbeAware;

import java.util.Iterator;
import java.util.List;

public class ProbeNode extends CallTreeNode implements ProbeAware {
    private HotspotValue data;
    private Probe2 probe;

    public ProbeNode(HotspotValue data, Probe2 probe, int maxAttributeLength) {
        // The node id is read from the probe here, so the constructor needs a non-null probe, even
        // though getProbeName also handles a null one.
        super(probe.getNodeId(), (short) 0);
        setCount(data.getCount());
        setValue(data.getValue());
        this.data = data;
        this.probe = probe;

        // Adds a payload for each secondary hotspot that has a probe
        List secondaryHotspots = data.getSecondaryHotspots();
        if (!secondaryHotspots.isEmpty()) {
            for (Iterator it = secondaryHotspots.iterator(); it.hasNext();) {
                HotspotValue.SecondaryHotspotValue value = (HotspotValue.SecondaryHotspotValue) it.next();
                Probe2 secondaryProbe = value.getProbe();
                // Secondary hotspots without a probe add no payload, so three secondary entries
                // with one null probe yield two payloads.
                if (secondaryProbe != null) {
                    PayloadEntry payload = new PayloadEntry(value.getType(), secondaryProbe, value.getValue(), maxAttributeLength, value.getCount());
                    addPayload(payload);
                }
            }
        }
    }

    public HotspotValue getData() {
        return data;
    }

    public Probe2 getProbe() {
        return probe;
    }

    @Override
    public String getProbeName() {
        return probe != null ? probe.getName() : null;
    }

    public void addChildren(CallTreeNode2 otherRoot) {
        // Appends each child of otherRoot in the order its child iterator returns them.
        for (Iterator it = otherRoot.childIterator(); it.hasNext();) {
            appendChild((CallTreeNode2) it.next());
        }
    }
}
