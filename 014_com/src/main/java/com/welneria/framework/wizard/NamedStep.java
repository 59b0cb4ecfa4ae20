/*
 * Wizard task named when built and marked immediate, so on failure the overlay is hidden before
 * its completion runs.
 */
package com.welneria.framework.wizard;

public abstract class NamedStep extends WizardTask{

    protected NamedStep(String stepName) {
            setStepName(stepName);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }
}
