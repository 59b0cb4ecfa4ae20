/*
 * Base wizard page for a comparison. It can be bound to one comparison, or else it falls back to
 * the wizard's current choice. Entering the page calls the wizard's onShow, the Next button is
 * always enabled, and a page counts as limited in no-GUI mode.
 */
package com.zendeno.frontend.comparison.wizard;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.sylanex.gui.wizard.WizardPage;

public abstract class ComparisonPage extends WizardPage {

    private Comparison comparison;

    protected ComparisonPage(final ComparisonWizard wizard, String name) {
        super(wizard, name);
    }

    protected ComparisonPage(final Comparison c, String name) {
        super(c.getWizard(), name);
        // With the wizard-only constructor this stays null, and getComparison then uses whatever
        // comparison the wizard currently holds.
        comparison = c;
    }

    public void refresh() {
    }

    @Override
    public String getHelpId() {
        return null;
    }

    @Override
    protected void onEnter() {
        // Entering a page starts the wizard's onShow, which runs the analysis task.
        getWizard().onShow();
    }

    public abstract String getLabel();

    protected ComparisonWizard getWizard() {
        return (ComparisonWizard) getOwner();
    }

    protected SnapshotComparisonFrame getMainWindow() {
        return getWizard().getMainWindow();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        nextButton.setEnabled(true);
    }

    protected void select() {
        getOwner().showPage(getName());
    }

    protected Comparison getComparison() {
        return comparison != null ? comparison : getWizard().getComparison();
    }

    protected boolean isLimited() {
        // Pages use this to skip interactive work such as running analysis in no-GUI mode.
        return FrontendApplication.getInstance().isNoGui();
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

}
