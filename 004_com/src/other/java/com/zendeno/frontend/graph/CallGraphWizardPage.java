/*
 * Base wizard step for the call graph wizard's pages: it offers no description, and every step
 * counts as valid.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.wizard.WizardStep;

public abstract class CallGraphWizardPage extends WizardStep {

    public CallGraphWizardPage(CallGraphWizard wizard, String title) {
        super(wizard, title);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected boolean isStepValid() {
        return true;
    }
}
