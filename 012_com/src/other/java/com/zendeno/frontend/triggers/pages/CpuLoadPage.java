/*
 * The threshold page for a CPU load trigger. Its resource name is used in the threshold and
 * deactivation texts.
 */
package com.zendeno.frontend.triggers.pages;

import com.zendeno.frontend.triggers.ui.TriggerWizard;

public class CpuLoadPage extends ThresholdPage {
    private static final String NAME = CpuLoadPage.class.getName();

    public CpuLoadPage(TriggerWizard wizard) {
        super(wizard, NAME);
    }

    protected String getResourceName() {
        return "CPU load";
    }
}
