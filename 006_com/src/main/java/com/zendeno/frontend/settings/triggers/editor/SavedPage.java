/*
 * Base wizard page for an ItemSelectionDialog; getWizard must be one, or the casts here fail. It
 * builds its GUI in the constructor and enables the finish button on initialize. Finishing and
 * cancelling both run the empty onPrepare hook, but only when the wizard's showBusyOverlay returns
 * non-null. prepareFinish always returns true, so finishing is never blocked here.
 */
package com.zendeno.frontend.settings.triggers.editor;

import com.welneria.framework.wizard.WizardPanel3;

public abstract class SavedPage extends WizardPanel3 {
    public SavedPage(ItemSelectionDialog itemselectiondialog, String s) {
        super(itemselectiondialog, s);
        // setupGui runs in the constructor, before any subclass constructor body.
        setupGui();
    }

    @Override
    public boolean prepareFinish() {
        if (((ItemSelectionDialog) getWizard()).showBusyOverlay() != null)
            onPrepare();
        return true;
    }

    @Override
    protected void onPrepare() {
    }

    @Override
    protected void initialize() {
        super.initialize();
        finishButton.setEnabled(true);
    }

    public String createTitleLabel() {
        return getName();
    }

    @Override
    public String getHelpId() {
        return null;
    }

    public void onInit() {
    }

    @Override
    protected boolean isFinishDisabled() {
        return true;
    }

    @Override
    protected void cancel() {
        if (((ItemSelectionDialog) getWizard()).showBusyOverlay() != null)
            onPrepare();
        super.cancel();
    }
}
