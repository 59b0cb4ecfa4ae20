package com.zendeno.core.model;

import com.zendeno.agent.probe.event.ProbeEventSource;
import com.zendeno.core.heap2.ProbedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A class loader as a control object of the class probe, named by the loader's string form. The JFR
 * loaders create it with two sums (load and unload) and no additional data, and attach the load and
 * unload events of the classes it defines to its event list.
 */
public class ClassControlObject extends ProbedObject {
  private final List<ProbeEventSource> events = new ArrayList<>();

  public ClassControlObject(int id, String name, int sumsSize, int additionalDataSize) {
    super(id, name, sumsSize, additionalDataSize);
  }

  public int id() {
    return getId();
  }

  public void addEvent(ProbeEventSource event) {
    events.add(event);
  }
}
