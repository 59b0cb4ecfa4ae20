/*
 * Adapts probe data into a call tree node. The constructor copies count and time from the data,
 * keeps the data and the probe, and adds one ProbeCallNode child per entry that has a probe,
 * passing the same callsPerSecond to each. Entries without a probe are skipped. The node's name
 * comes from its probe.
 */
package com.zendeno.frontend.calltree.payload;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.payload.ProbeCallNode;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ProbeData;
import com.zendeno.core.calltree.ProfileNode;
import com.zendeno.core.naming.NameSource;

import java.util.Iterator;
import java.util.List;

public class ProbeNode extends CallTreeNode implements NameSource {
  private ProbeData data;
  private Probe probe;

  public ProbeNode(ProbeData localData, Probe probe, int callsPerSecond) {
    // probe must be non-null because its node id is read here; the special index is 0.
    super(probe.getNodeId(), (short) 0);

    setCount(localData.getCount());
    setTime(localData.getTime());

    this.data = localData;
    this.probe = probe;
    List<ProbeData.Entry> children = localData.getEntries();
    if (!children.isEmpty()) {
      for (ProbeData.Entry child : children) {
        Probe childProbe = child.getProbe();
        if (childProbe != null) {
          // An entry with a null probe gets no child, so the child count can be smaller than the
          // entry count.
          addChild(new ProbeCallNode(child.getKey(), childProbe, child.getTime(), callsPerSecond, child.getCount()));
        }
      }
    }
  }

  public ProbeData getNode() {
    return data;
  }

  public Probe getProbe() {
    return probe;
  }

  @Override
  public String getName() {
    if (probe != null) {
      return probe.getName();
    }
    return null;
  }

  public void addChildren(ProfileNode node) {
    // Attaches each child of the given node to this node, in iteration order.
    Iterator<ProfileNode> iter = node.childIterator();
    while (iter.hasNext()) {
      attachChild(iter.next());
    }
  }
}
