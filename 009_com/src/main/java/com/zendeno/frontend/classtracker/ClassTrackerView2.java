/*
 * Telemetry panel for the class tracker that hands its setup, state refresh, data visibility and
 * display count to TrackerViewSupport, with the owning ClassTrackerView as its controller.
 */
package com.zendeno.frontend.classtracker;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.base.view.data.telemetry.TelemetryPanel;
import com.zendeno.frontend.sections.support.TrackerViewSupport;

public class ClassTrackerView2 extends TelemetryPanel<FrontendFrame>
{
    public ClassTrackerView2(ClassTrackerView ctrl)
    {
        super(ctrl);
        TrackerViewSupport.install(this, ctrl);
    }

    @Override
    public void updateState()
    {
        super.updateState();
        // Runs after the base refresh, so the support code works on the already updated panel
        // state.
        TrackerViewSupport.update(this);
    }

    @Override
    protected boolean isDataShown()
    {
        return TrackerViewSupport.isDataShown(this);
    }

    @Override
    public int getDisplayCount()
    {
        return TrackerViewSupport.getDisplayCount(this);
    }
}
