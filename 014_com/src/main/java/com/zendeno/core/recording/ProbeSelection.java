/*
 * Keeps two synchronized, insertion-ordered sets: probe keys (a NodeKind plus a short probe id)
 * and long ids. It serializes both for the agent. Callers change it through chained add, remove,
 * copyFrom and clear calls. writeSelection writes the probe count and keys, then the id count and
 * ids, and writes an empty selection for null. Probe lookup relies on ProbeKey's value equality,
 * so a newly built key with the same kind and id matches one already stored.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.MethodInfo2;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds a set of probe keys and a set of ids that are written to the agent.
 */
public class ProbeSelection {

  /**
   * Identifies a probe by node kind and short id; equals and hashCode both use the two fields, so
   * keys work as set elements.
   */
  public static class ProbeKey {
    private final NodeKind kind;
    private final short probeId;

    public ProbeKey(NodeKind kind, short probeId) {
      this.kind = kind;
      this.probeId = probeId;
    }

    public void write(AgentDataOutput aDataOutput) throws IOException {
      // On the wire a key is the kind's int id followed by the probe id as a short.
      aDataOutput.writeInt(kind.getId());
      aDataOutput.writeShort(probeId);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      ProbeKey probeKey = (ProbeKey) o;

      if (probeId != probeKey.probeId)
        return false;
      if (kind != probeKey.kind)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = kind.hashCode();
      // Combines the kind's hash with the probe id; for example, kind hash h and id 5 give 31*h +
      // 5.
      result = 31 * result + probeId;
      return result;
    }
  }

  /**
   * synchronizedSet makes each single add, remove or contains call synchronized; LinkedHashSet
   * keeps insertion order, which sets the write order.
   */
  private final Set<Long> addIdPlaceholder = Collections.synchronizedSet(new LinkedHashSet<Long>());
  private final Set<ProbeKey> probes = Collections.synchronizedSet(new LinkedHashSet<ProbeKey>());

  public ProbeSelection() {
  }

  public ProbeSelection addProbe(NodeKind kind, short probeId) {
    probes.add(new ProbeKey(kind, probeId));
    return this;
  }
  
  public ProbeSelection removeProbe(NodeKind kind, short probeId) {
    probes.remove(new ProbeKey(kind, probeId));
    return this;
  }

  public boolean containsProbe(NodeKind kind, short probeId) {
    return probes.contains(new ProbeKey(kind, probeId));
  }

  public ProbeSelection addId(Long id) {
    addIdPlaceholder.add(id);
    return this;
  }
  
  public ProbeSelection removeId(Long id) {
    addIdPlaceholder.remove(id);
    return this;
  }
  
  public boolean containsId(Long id) {
    return addIdPlaceholder.contains(id);
  }

  private void write(AgentDataOutput aDataOutput) throws IOException {
    // toArray takes its copy under the set's lock, so the count written always equals the number
    // of keys that follow, even if another thread changes the set.
    Object[] objects = probes.toArray();
    aDataOutput.writeInt(objects.length);
    for (Object object : objects)
      ((ProbeKey) object).write(aDataOutput);

    objects = addIdPlaceholder.toArray();
    aDataOutput.writeInt(objects.length);
    for (Object object : objects)
      aDataOutput.writeLong(((Long) object).longValue());
  }

  public static void writeSelection(ProbeSelection aSelection, AgentDataOutput aDataOutput) throws IOException {
    // A null selection is written as an empty one, that is, two zero counts.
    if (aSelection == null)
      new ProbeSelection().write(aDataOutput);
    else
      aSelection.write(aDataOutput);
  }
  
  public void clear() {
    addIdPlaceholder.clear();
    probes.clear();
  }

  /**
   * Only removes the PAYLOAD_CLASS probes with ids 3, 4, 5, 6 and 0 and adds nothing; ids not in
   * the set are ignored.
   */
  public ProbeSelection addClassProbes() {
    removeProbe(NodeKind.PAYLOAD_CLASS, (short) 3);
    removeProbe(NodeKind.PAYLOAD_CLASS, (short) 4);
    removeProbe(NodeKind.PAYLOAD_CLASS, (short) 5);
    removeProbe(NodeKind.PAYLOAD_CLASS, (short) 6);
    removeProbe(NodeKind.PAYLOAD_CLASS, (short) 0);
    return this;
  }

  /**
   * Returns unchanged when the method info or its declaring class is null. Otherwise it takes the
   * kind from the method's class data. For SPLIT_JAVA_SCRIPT it removes only id 0; for any other
   * kind it removes ids 0 to 199 and 1000 to 1199, 400 removals in all.
   */
  public ProbeSelection addProbesFor(MethodInfo2 aMethodInfo) {
    if (aMethodInfo == null || aMethodInfo.getDeclaringClass() == null) {
      return this;
    }

    NodeKind kind = aMethodInfo.getClassData().getProvenance();
    if (kind == NodeKind.SPLIT_JAVA_SCRIPT) {
      removeProbe(kind, (short) 0);
    } else {
      for (short i = 0; i < 200; i++)
        removeProbe(kind, i);
      for (short i = 1000; i < 1200; i++)
        removeProbe(kind, i);
    }

    return this;
  }

  /**
   * Clears both sets before copying, so afterwards this holds exactly aSelection's probes and ids;
   * aSelection must not be null.
   */
  public ProbeSelection copyFrom(ProbeSelection aSelection) {
    addIdPlaceholder.clear();
    probes.clear();

    addIdPlaceholder.addAll(aSelection.addIdPlaceholder);
    probes.addAll(aSelection.probes);
    return this;
  }
}
