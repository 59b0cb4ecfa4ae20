/*
 * The threshold page for a maximum heap size trigger. Its resource name is used in the threshold
 * and deactivation texts.
 */
package com.zendeno.frontend.triggers.pages;

import com.zendeno.frontend.triggers.ui.TriggerWizard;

public class MaxHeapPage extends ThresholdPage {
    private static final String NAME = MaxHeapPage.class.getName();

    public MaxHeapPage(TriggerWizard wizard) {
        super(wizard, NAME);
    }

    protected String getResourceName() {
        return "maximum heap size";
    }
}
