/*
 * Carries the outcome of one validation: a message, its dialog type, a phase title and a component
 * to focus, all set by the validate implementation. applyTo then presents them to the wizard.
 * isDeferred decides whether the phase title is selected before or after the message dialog. In a
 * headless environment the title switch and the focus request are skipped, but the message is
 * still passed to FrontendUtil.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public abstract class StepValidator {
    protected String title;

    private String message;
    /**
     * Warning is the default until a subclass or caller changes it.
     */
    private int messageType = JOptionPane.WARNING_MESSAGE;
    private JComponent focusComponent;

    public abstract boolean validate(ComparisonWizard wizard);

    public abstract boolean isDeferred();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setFocusComponent(JComponent focusComponent) {
        this.focusComponent = focusComponent;
    }

    /**
     * Only one of the two applyTitle calls runs, chosen by isDeferred. The message appears only if
     * one was set.
     */
    public void applyTo(ComparisonWizard wizard) {
        if (isDeferred())
            applyTitle(wizard);

        if (message != null)
            FrontendUtil.showMessage(wizard.getWindow(), message, messageType);

        if (! isDeferred())
            applyTitle(wizard);

        if (focusComponent != null) {
            if (isUnblocked())
                focusComponent.requestFocus();
        }
    }

    private void applyTitle(ComparisonWizard wizard) {
        if (title != null && isUnblocked())
            wizard.selectPhase(title);
    }

    private boolean isUnblocked() {
        return ! SwingUtils.isHeadless();
    }
}
