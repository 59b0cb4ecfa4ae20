package com.zendeno.frontend.b.j.config;

import com.zendeno.frontend.trigger.TriggerEditor;

/**
 * Threshold page whose measured value is named "maximum heap size"; the rest of the page comes
 * from ThresholdConfigPanel.
 */
public class HeapSizePage extends ThresholdConfigPanel {
    private static final String PANEL_ID = HeapSizePage.class.getName();

    public HeapSizePage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    protected String getMeasuredValueName() {
        return "maximum heap size";
    }
}
