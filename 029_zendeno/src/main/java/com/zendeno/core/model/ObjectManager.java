package com.zendeno.core.model;

import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.core.heap2.ProbedObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection's probed objects and duration events per probe key, as snapshots before version 69
 * carry them inside the probe data. Setting a key again replaces its list.
 */
public class ObjectManager {
    private final Map<String, List<ProbedObject>> probedObjects = new HashMap<String, List<ProbedObject>>();
    private final Map<String, List<DurationProbeEvent>> durationEvents = new HashMap<String, List<DurationProbeEvent>>();

    public synchronized void setProbedObjects(String key, List<ProbedObject> objects) {
        probedObjects.put(key, objects);
    }

    public synchronized void setDurationEvents(String key, List<DurationProbeEvent> events) {
        durationEvents.put(key, events);
    }
}
