package com.zendeno.attach;

import com.zendeno.core.Probe;

import java.util.ArrayList;
import java.util.List;

/**
 * What every attached JVM offers without configuration.
 */
public class AttachDefaults {

    private AttachDefaults() {
    }

    /**
     * @return the names of the built-in probes of the agent, in the order of {@link Probe}
     */
    public static List<String> getBuiltInNames() {
        List<String> names = new ArrayList<>();
        for (Probe probe : Probe.values()) {
            names.add(probe.getName());
        }
        return names;
    }
}
