/*
 * Integration action that only sets its texts and its type code, and leaves the flow to
 * ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class ProfilerActions extends ConvertSessionAction {
    public ProfilerActions(ProfilerWindow frontend) {
        super(frontend);
        putValue(NAME, "New Server Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new application server integration");
    }

    @Override
    protected int getIntegrationType() {
        // Fixed type code 0 for the WizardContext.
        return 0;
    }
}
