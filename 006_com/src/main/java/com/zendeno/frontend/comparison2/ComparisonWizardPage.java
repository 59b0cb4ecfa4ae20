/*
 * Base class of the pages that a comparison adds to the wizard. A page either holds a fixed
 * comparison or, when built with the wizard constructor, follows the comparison currently loaded
 * in the wizard. Next calls finish on the wizard, which queues the analysis step that runs the
 * comparison.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardPanel3;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;

public abstract class ComparisonWizardPage extends WizardPanel3 {

  private Comparison comparison;

  protected ComparisonWizardPage(ComparisonWizard wizard, String name) {
    super(wizard, name);
  }

  /**
   * Pages built with this constructor always report this comparison, whatever the wizard has
   * loaded.
   */
  protected ComparisonWizardPage(Comparison comparison, String name) {
    super(comparison.getWizard(), name);
    this.comparison = comparison;
  }

  public void createTitleLabel() {}
  @Override
  public String getHelpId() {
    return null;
  }

  @Override
  protected void onNext() {
    getWizard3().finish();
  }

  public abstract String getDescription();

  protected ComparisonWizard getWizard3() {
    return (ComparisonWizard) getWizard();
  }

  protected SnapshotComparisonFrame getFrontend() {
    return getWizard3().hideBusyOverlay();
  }

  @Override
  protected void initialize() {
    super.initialize();
    finishButton.setEnabled(true);
  }

  protected void showInWizard() {
    getWizard().goToPhase(getName());
  }

  public Comparison getComparison() {
    // Without a fixed comparison the wizard's current one is returned, which may be null before a
    // type is chosen.
    return comparison != null ? comparison : getWizard3().getComparison();
  }

  protected boolean isRestricted() {
    // Pages count as restricted when the application runs in console mode.
    return FrontendApplication.getInstance().isConsoleMode();
  }

  @Override
  protected boolean isFinishDisabled() {
    return true;
  }



}
