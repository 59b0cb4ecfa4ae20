/*
 * Integration action that only sets its texts and its type code, and leaves the flow to
 * ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class WindowActions extends ConvertSessionAction {
    public WindowActions(ProfilerWindow frontend) {
        super(frontend);
        putValue(NAME, "New Applet Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new Java browser plugin integration");
    }

    @Override
    protected int getIntegrationType() {
        // Fixed type code 102 for the WizardContext.
        return 102;
    }
}
