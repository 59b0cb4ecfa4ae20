/*
 * Declares what a host of recording controls provides: turning its controls on or off, and access
 * to its allocation controls and layout.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.views.aggregation.controls.AllocationControls;
import com.zendeno.frontend.views.aggregation.controls.AllocationLayout;

public interface RecordingHost {

    public void setControlsEnabled(boolean enabled);
    
    public AllocationControls getAllocationControls();
    
    public AllocationLayout getAllocationLayout();
}
