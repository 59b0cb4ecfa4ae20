/*
 * Integration action that only sets its texts and its type code; the whole flow comes from
 * ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class HelpActions extends ConvertSessionAction {

    public HelpActions(ProfilerWindow frontend) {
        super(frontend);
        putValue(NAME, "New install4j/exe4j Project Integration");
        putValue(SHORT_DESCRIPTION, "Configure a new install4j/exe4j project integration");
    }

    @Override
    protected int getIntegrationType() {
        // Fixed type code 106 for the WizardContext.
        return 106;
    }
}
