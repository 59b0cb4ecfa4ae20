/*
 * Common base for the pages of the call graph wizard. It gives them no help id and reports the
 * finish button as disabled, unless a page overrides this.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.wizard.WizardPanel3;

/**
 *Base wizard panel for the call graph wizard.
 */
public abstract class CallGraphWizardPage extends WizardPanel3 {
    public CallGraphWizardPage(CreateGraphWizard parent, String pageID) {
        super(parent, pageID);
    }

    @Override
    public String getHelpId() {
        return null;
    }

    @Override
    protected boolean isFinishDisabled() {
        return true;
    }
}
