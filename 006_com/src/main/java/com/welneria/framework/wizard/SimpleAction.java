/*
 * Wizard step with a message fixed at construction, whose busy overlay is hidden before it is
 * applied.
 */
package com.welneria.framework.wizard;

public abstract class SimpleAction extends WizardStep {
    protected SimpleAction(String message) {
        setMessage(message);
    }

    @Override
    public boolean isMessageFirst() {
        return true;
    }
}
