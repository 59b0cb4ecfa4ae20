package com.zendeno.api.platform.data;

import java.util.Map;

/**
 * Contains information about profiling probes used in the recorded snapshot.
 */
public interface ProbeInfo {
    /**
     * Returns a map from probe IDs to probe descriptions.
     */
    Map<Integer, String> getIdToDescription();

    /**
     * Returns a map from probe descriptions to probe IDs.
     */
    Map<String, Integer> getDescriptionToId();
}
