/*
 * Base wizard page for one step of a comparison, tied to the hosting ComparisonWizard and
 * optionally to the controller that created it. A step built with only a wizard finds its
 * controller through the wizard's current comparison, and building any step asks the wizard to
 * complete.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.wizard.Phase;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;

public abstract class ComparisonStep extends Phase
{
  /**
   * Resolved once, when the class is loaded.
   */
  protected static final String analyzeAllAlert = SnapshotMessages.getString("analyze.all.snapshots.alert");

  private ComparisonController owner;

  protected ComparisonStep( ComparisonWizard wizard, String name )
  {
    super(wizard, name);
  }

  protected ComparisonStep( ComparisonController owner, String name )
  {
    super(owner.getWizard(), name);
    this.owner = owner;
  }

  public void onActivate()
  {
  }

  @Override
  public String getHelpId()
  {
    return null;
  }

  @Override
  protected void build()
  {
    // Building this page completes the wizard, which queues showing the current comparison.
    getWizard().complete();
  }

  public abstract String getStepTitle();

  protected ComparisonWizard getWizard()
  {
    return (ComparisonWizard)getDialog();
  }

  protected ComparisonFrame getSettings()
  {
    return getWizard().createSidebar();
  }

  @Override
  protected void enableNavigation()
  {
    super.enableNavigation();
    // Next is enabled after the base logic runs, whatever that logic set.
    nextButton.setEnabled(true);
  }

  protected void selectStep()
  {
    getDialog().goToPhase(getName());
  }

  protected ComparisonController getComparison()
  {
    // Without an owner, the wizard's current comparison is used, which is null while none is
    // chosen.
    return owner != null ? owner : getWizard().findLayeredPane();
  }

  protected boolean hasPermission()
  {
    FrontendApplication app = FrontendApplication.getInstance();
    // True only when the application runs silently.
    return app.isSilent();
  }

  @Override
  protected boolean isNavigable()
  {
    return true;
  }
}
