package com.welneria.framework.wizard;

import com.welneria.framework.AppFramework;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public abstract class WizardStep {
    protected String message;
    private String helpKey;
    private int level = JOptionPane.WARNING_MESSAGE;
    private JComponent focusTarget;

    /**
     * @return false if the wizard should not advance.
     **/
    public abstract boolean validate (WizardPanel2 wizard);

    /**
     * Returns true if the wizard is sent to the message before the dialog is shown.
     **/
    public abstract boolean isMessageFirst ();

    public void setMessage (String message) {
        this.message = message;
    }

    public void setHelpKey (String helpKey) {
        this.helpKey = helpKey;
    }

    public void setLevel (int level) {
        this.level = level;
    }

    public void setFocusTarget (JComponent focusTarget) {
        this.focusTarget = focusTarget;
    }

    /**
     * Passes the message to the wizard, shows the dialog text and focuses the focus target.
     **/
    public void apply (WizardPanel2 wizard) {
        // isMessageFirst decides whether the phase message comes before or after the help dialog;
        // exactly one of the two calls runs.
        if (isMessageFirst()) {
            showMessage(wizard);
        }
        if (helpKey != null) {
            AppFramework.getInstance().showMessage(wizard.getWindow(), helpKey, level);
        }

        if (!isMessageFirst()) {
            showMessage(wizard);
        }

        if (focusTarget != null) {
            // Focus is moved only when the wizard uses busy bounds; the same condition gates the
            // phase change in showMessage.
            if (wizard.usesBusyBounds()) {
                focusTarget.requestFocus();
            }
        }
    }

    private void showMessage (WizardPanel2 wizard) {
        if (message != null) {
            if (wizard.usesBusyBounds()) {
                wizard.goToPhase(message);
            }
        }
    }
}
