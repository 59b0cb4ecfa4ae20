/*
 * Base wizard task that sets mode 0 when constructed and reports every step as required rather
 * than optional.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.wizard.WizardTask;

public abstract class AbstractStep extends WizardTask {
    protected AbstractStep() {
        setMode(0);
    }

    @Override
    public boolean isOptional() {
        return false;
    }
}
