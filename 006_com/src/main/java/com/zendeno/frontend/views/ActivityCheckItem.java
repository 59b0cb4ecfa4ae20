/*
 * Availability check that reports its panel as available only while the session controller says
 * the given telemetry type is active. It reaches the session through the panel that TelemetryView
 * sets as its profiled JVM.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.model.TelemetryType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.FeatureAvailability;

class ActivityCheckItem extends FeatureAvailability
{
    private TelemetryType activity;

    ActivityCheckItem(TelemetryType activity)
    {
        this.activity = activity;
    }

    protected boolean isAvailable()
    {
        return ((FrontendFrame)getProfiledJvm().getSession()).getSessionControl()
                .isTelemetryActive(activity);
    }
}
