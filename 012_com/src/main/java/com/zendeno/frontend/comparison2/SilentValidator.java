/*
 * Base for validators that are never deferred, so their error dialog appears before the wizard
 * switches to the step title.
 */
package com.zendeno.frontend.comparison2;

import javax.swing.JOptionPane;

public abstract class SilentValidator extends StepValidator {
    protected SilentValidator() {
        setMessageType(JOptionPane.ERROR_MESSAGE);
    }

    public boolean isDeferred() {
        return false;
    }
}
