/*
 * Wizard that leads from choosing a comparison type, through that comparison's pages, to running
 * it. The chooser phase always comes first. A comparison is loaded from the chooser by the
 * "defineRest" phase, by leaving any phase while the rest is still undefined, or by
 * selectComparison. buildPhases then adds that comparison's own pages. finish adds a
 * ComparisonAnalyzeStep, which runs the comparison and posts its result panel to the frame.
 * markReopened sets pendingShow: the next show then finishes the wizard once the window opens, and
 * the next return to the chooser keeps the current comparison.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.wizard.PhaseHandler;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.actions.CreateComparisonAction;
import com.zendeno.frontend.f.comparison.ComparisonException;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import javax.swing.JOptionPane;
import java.util.Iterator;
import java.util.List;

public abstract class ComparisonWizard extends WizardPanel2 implements PhaseHandler  {

  public static final String CHOOSE_COMPARISON_PAGE = "chooseComparison";
  private static final int WIDTH3 = 650;
  private static final int HEIGHT3 = 450;

  private Comparison comparison;
  private ComparisonChooserPage chooserPage;
  private String title2;
  private SnapshotComparisonFrame frontendContext;
  private CreateComparisonAction options;
  /**
   * Set by markReopened and cleared whenever the chooser phase is requested.
   */
  private boolean pendingShow  = false;

  public ComparisonWizard(String title, SnapshotComparisonFrame frontendContext,
      CreateComparisonAction options) {
    super(null, "");
    title2 = title;
    this.frontendContext = frontendContext;
    this.options = options;
    initialize();
    updateTitle();
  }
  
  @Override
  protected void reportError(Throwable t) {
    // A ComparisonException is shown as a plain error message, and any other throwable goes to the
    // base handling.
    if (t instanceof ComparisonException) {
      FrontendUtil.showMessage(this, t.getMessage(), JOptionPane.ERROR_MESSAGE);
    } else {
      super.reportError(t);
    }
  }
  
  @Override
  protected boolean autoStart() { 
    return false;
  }

  private void updateTitle() {
    // A title of "CPU" with a comparison titled "Telemetry" gives "CPU Comparison Wizard -
    // Telemetry".
    StringBuilder sb = new StringBuilder(title2);
    sb.append(" Comparison Wizard");
    if (comparison != null) {
      sb.append(" - ");
      sb.append(comparison.getTitle());
    }
    setTitle(sb.toString());
  }

  public String getTitle() {
       return  title2;
  }

  protected abstract List showBusyOverlay();
  protected abstract String getLayeredRoot();

  /**
   * Returns the frame given to the constructor, which comparisons, pages and result display use to
   * reach the frame.
   */
  public SnapshotComparisonFrame hideBusyOverlay() {
    return frontendContext;
  }

  @Override
  protected boolean usesBusyBounds() {
    return !FrontendApplication.getInstance().isConsoleMode();
  }

  public CreateComparisonAction getOptions() {
    return options;
  }

  public Comparison getComparison() {
    return comparison;
  }

  @Override
  public void setVisible(boolean visible) {
    // The open listener is added only when showing a reopened wizard. It finishes the wizard as
    // the window opens and then removes itself.
    if (visible && pendingShow) {
      getDialog().addWindowListener(new ComparisonWizardWindowListener(this));
    }
    super.setVisible(visible);
  }

  @Override
  public void finish() {
    // Each call adds a new analysis step before the base finish runs.
    addAction(new ComparisonAnalyzeStep(this));
    super.finish();
  }

  public ComparisonPanel openResult(Comparison c) throws SnapshotException {
    // The comparison runs on the calling thread, and only adding the panel to the frame is passed
    // to invokeSafely.
    ComparisonPanel createResult = c.runComparison();
    FrontendUtil.invokeSafely(new ComparisonResultDisplay(this, createResult));
    return createResult;
  }

  @Override
  protected int getWizardWidth() {
    return WIDTH3;
  }

  @Override
  protected int getWizardHeight() {
    return HEIGHT3;
  }

  @Override
  protected void createBusyOverlay() {
    super.createBusyOverlay();
    // The chooser page is built after the base overlay exists, from the list and root name that
    // the subclass supplies.
    chooserPage = new ComparisonChooserPage(this,  showBusyOverlay(), getLayeredRoot());
  }

  @Override
  protected void buildPhases() {
    // With no comparison chosen, the rest counts as undefined and only the chooser phase is added.
    setRestDefined(comparison == null);
    addPanelPhase(CHOOSE_COMPARISON_PAGE, "Choose comparison type", chooserPage);
    if (!isRestDefined()) {
      Iterator iterator = comparison.getPages().iterator();
      while (iterator.hasNext()) {
        ComparisonWizardPage page = (ComparisonWizardPage) iterator.next();
        addPanelPhase(page.getName(), page.getDescription(), page);
        mapPanel(page, page.getName());
        page.createTitleLabel();
      }
    }
  }

  @Override
  public void onPhaseRequested(String phase) {
    if (phase.equals(CHOOSE_COMPARISON_PAGE)) {
      // Going back to the chooser drops the comparison and resets the wizard. A pending reopen
      // keeps the comparison, and the flag is cleared after this one use.
      if (comparison != null && !pendingShow) {
        comparison = null;
        updateTitle();
        reset();
      }
      chooserPage.activate();
      pendingShow = false;
    } else if (phase.equals("defineRest")) {
      loadComparison();
      advance();
    } else if (comparison != null) {
      // Any other phase name is passed to the comparison, which activates its pages of that name.
      comparison.selectPage(phase);
    }
  }
  
  @Override
  public boolean canLeavePhase(String phase)  {
    // While no comparison is loaded, leaving any phase first takes the chooser's current
    // selection.
    if (isRestDefined()) {
      loadComparison();
    }
    return super.canLeavePhase(phase);
  }

  @Override
  public void cancel() {
    // With no comparison chosen the wizard cancels at once, and otherwise the user must confirm.
    if (isRestDefined() || confirmCancel()) {
      if (SystemUtil.isMacOs()) {
        // brief pause before the wizard closes
        try {Thread.sleep(300); } catch(InterruptedException e) {}
      }
      super.cancel();
    }
  }

  private boolean confirmCancel() {
    return ((YesNo) FrontendUtil.askEnumOption(getWindow(),
        "Do you really want to cancel the wizard?",
            YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE)).isYes();
  }

  @Override
  protected boolean hasBackButton() {
    return true;
  }

  private void loadComparison() {
    comparison = chooserPage.getSelectedComparison();
    updateTitle();
    reset();
  }

  public void refreshChooser() {
    // Delegates to the chooser page, which must exist before this is called.
    chooserPage.runComparisons();
  }

  public void selectComparison(Comparison comparison) {
    // Visiting the chooser first drops the current comparison unless a reopen is pending, and then
    // the given comparison is selected and loaded.
    goToPhase(CHOOSE_COMPARISON_PAGE);
    chooserPage.selectComparison(comparison);
    loadComparison();
  }

  public Comparison findComparison(Class clazz) {
    return chooserPage.findComparison(clazz);
  }

  public void markReopened() {
    pendingShow = true;
  }


}
