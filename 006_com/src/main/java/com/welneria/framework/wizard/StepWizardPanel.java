package com.welneria.framework.wizard;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A wizard whose steps ({@link WizardStepPanel}) are shown one at a time in a modal dialog. The
 * steps are added in order; Back and Next move through them, Finish and Cancel close the dialog.
 * After {@link #showWizard(Window)} returns, {@link #isCanceled()} tells whether the wizard was
 * finished. Subclasses override {@link #next()} and {@link #back()} to run work between steps or
 * to skip steps.
 */
public abstract class StepWizardPanel extends JPanel {
    private static final int DIALOG_WIDTH = 650;
    private static final int DIALOG_HEIGHT = 450;

    private final String title;
    private final CardLayout cardLayout = new CardLayout();
    private final List<WizardStepPanel> steps = new ArrayList<>();
    private WizardStepPanel currentStep;
    private JDialog dialog;
    private boolean canceled = true;

    protected StepWizardPanel(String title) {
        this.title = title;
        setLayout(cardLayout);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Adds a step after the steps added before; the step's name is its key in the card layout.
     */
    protected void addStep(WizardStepPanel step) {
        steps.add(step);
        add(step, step.getName());
    }

    public WizardStepPanel getCurrentStep() {
        return currentStep;
    }

    /**
     * Shows the step and tells it that it is active.
     */
    public void showStep(WizardStepPanel step) {
        currentStep = step;
        cardLayout.show(this, step.getName());
        step.onActivated();
    }

    /**
     * Goes to the step after the current one; on the last step nothing happens.
     */
    public void next() {
        int index = steps.indexOf(currentStep);
        if (index + 1 < steps.size()) {
            showStep(steps.get(index + 1));
        }
    }

    /**
     * Goes to the step before the current one; on the first step nothing happens.
     */
    public void back() {
        int index = steps.indexOf(currentStep);
        if (index > 0) {
            showStep(steps.get(index - 1));
        }
    }

    public boolean isFirstStep(WizardStepPanel step) {
        return !steps.isEmpty() && steps.get(0) == step;
    }

    /**
     * Closes the wizard as finished.
     */
    public void finish() {
        canceled = false;
        close();
    }

    /**
     * Closes the wizard as canceled.
     */
    public void cancel() {
        canceled = true;
        close();
    }

    /**
     * @return true unless the wizard was closed with {@link #finish()}
     */
    public boolean isCanceled() {
        return canceled;
    }

    public String getTitle() {
        return title;
    }

    protected int getDialogWidth() {
        return DIALOG_WIDTH;
    }

    protected int getDialogHeight() {
        return DIALOG_HEIGHT;
    }

    /**
     * Shows the wizard in a modal dialog over the owner (null for none), starting with the first
     * step, and returns when it is closed. Closing the window cancels the wizard.
     */
    public void showWizard(Window owner) {
        dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        dialog.setContentPane(this);
        dialog.setSize(getDialogWidth(), getDialogHeight());
        dialog.setLocationRelativeTo(owner);
        canceled = true;
        if (!steps.isEmpty()) {
            showStep(steps.get(0));
        }
        dialog.setVisible(true);
        dialog.dispose();
        dialog = null;
    }

    private void close() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }
}
