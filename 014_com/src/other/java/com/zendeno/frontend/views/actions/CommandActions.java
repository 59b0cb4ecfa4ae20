/*
 * Integration action that only sets its texts and its type code, and leaves the flow to
 * ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class CommandActions extends ConvertSessionAction {
    public CommandActions(ProfilerWindow frontend) {
        super(frontend);
        putValue(NAME, "New Remote Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new remote application integration");
    }

    @Override
    protected int getIntegrationType() {
        // Fixed type code 101 for the WizardContext.
        return 101;
    }
}
