/*
 * CPU call tree settings under the "cpuCalltree" tag, whose DifferenceSettings scale defaults to
 * TimeUnit.AUTOMATIC.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.TimeUnit;

public class CpuCalltreeSettings extends DifferenceSettings {
    private static final String TAG_NAME = "cpuCalltree";

    public CpuCalltreeSettings() {
        super(TAG_NAME);
    }
    
    protected TimeUnit createDefaultScale() {
        return TimeUnit.AUTOMATIC;
    }
}
