package com.zendeno.frontend.view.probe.tracking;

import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.api.agent.probe.DataType;

/**
 * Rules for the payload fields of probe control objects.
 */
public class ProbeFieldRules {

    private ProbeFieldRules() {
    }

    /**
     * Only numeric fields (int and long) have values that the probe tracker can follow over time.
     */
    public static boolean isTrackable(AdditionalData field) {
        DataType type = field.getDataType();
        return type == DataType.INT || type == DataType.LONG;
    }
}
