/*
 * Threshold page whose measured value is named "CPU load"; the rest of the page comes from
 * ThresholdConfigPanel.
 */
package com.zendeno.frontend.b.j.config;

import com.zendeno.frontend.trigger.TriggerEditor;

public class CpuLoadPage extends ThresholdConfigPanel {
    private static final String PANEL_ID = CpuLoadPage.class.getName();

    public CpuLoadPage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    protected String getMeasuredValueName() {
        return "CPU load";
    }
}
