/*
 * Common base for trigger wizard pages that passes the wizard and page ID to ConfigPage and
 * returns the wizard typed as TriggerWizard, which subclasses use to reach the edited trigger.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.frontend.wizard.pages.ConfigPage;
import com.zendeno.frontend.settings.trigger.TriggerWizard;

public abstract class TriggerPanelBase extends ConfigPage {
    protected TriggerPanelBase(TriggerWizard trigger, String pageID) {
        super(trigger, pageID);
    }

    public TriggerWizard getTrigger() {
        return (TriggerWizard) getWizard();
    }
}
