/*
 * Multi-step dialog in which the user picks a comparison type and then walks through the chosen
 * controller's steps before the result view is added to the sidebar frame. The first phase always
 * holds the chooser; while no comparison is chosen, a rest phase is allowed in place of the steps,
 * and reaching the phase with id defineRest adopts the chooser's selection, resets the phases and
 * advances. currentComparison is the state everything turns on: it sets the title, which steps
 * definePhases adds and which controller complete shows. complete queues an action that builds the
 * view through the controller and adds it to the frame on the Swing thread.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.actions.AbstractCompareAction;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.CompareException;
import com.zendeno.probe.SystemEnvironment;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

public abstract class ComparisonWizard extends PhasedDialog implements PhaseListener
{
  public static final String CHOOSE_COMPARISON = "chooseComparison";

  private static final int DEFAULT_WIDTH = 650;
  private static final int DEFAULT_HEIGHT = 450;

  /**
   * Null while only the chooser phase is defined.
   */
  private ComparisonController currentComparison;
  private ComparisonChooser chooser;
  private String title2;
  private String subtitle;
  private ComparisonFrame settings;
  private AbstractCompareAction options;
  /**
   * Set by markPendingShow; the next showing then completes the wizard once the window opens, and
   * onPhaseChanged keeps the comparison on the first phase.
   */
  private boolean pendingShow = false;

  /**
   * Build the wizard.
   * @param title the wizard title
   */
  public ComparisonWizard( String title, String subtitle, ComparisonFrame settings,
                           AbstractCompareAction options )
  {
    // No owner and an empty title; updateTitle sets the real title after building.
    super(null, "");
    this.title2 = title;
    this.subtitle = subtitle;
    this.settings = settings;
    this.options = options;

    build();
    updateTitle();
  }

  @Override
  protected void showError( Throwable e )
  {
    // Compare errors are shown with their error code; other errors use the default display.
    if (e instanceof CompareException)
    {
      CompareException compareException = (CompareException)e;
      Dialogs.showErrorDialog(this, compareException.getMessage(), null, compareException.getErrorCode());
    }
    else
      super.showError(e);
  }

  @Override
  protected boolean usesAutoBuild()
  {
    return false;
  }

  private void updateTitle()
  {
    setTitle(buildTitle());
  }

  private String buildTitle()
  {
    // With a comparison chosen, the comparison name is appended after " - " to the base title.
    return currentComparison == null ?
                                       title2 :
                                       title2 + " - " + currentComparison.getComparisonName();
  }

  protected abstract List<ComparisonController> getComparisonTypes();

  protected abstract String getPlatformPadding();

  public ComparisonFrame createSidebar()
  {
    return settings;
  }

  @Override
  protected boolean hasBusyOverlay()
  {
    FrontendApplication app = FrontendApplication.getInstance();
    // No busy overlay when the application runs silently.
    return !app.isSilent();
  }

  public AbstractCompareAction showOverlay()
  {
    return options;
  }

  public ComparisonController findLayeredPane()
  {
    return currentComparison;
  }

  @Override
  public void setVisible( boolean visible )
  {
    // The listener removes itself after the first windowOpened, so one pending show completes the
    // wizard only once.
    if (visible && pendingShow)
      getWindow().addWindowListener(new WindowAdapter()
      {
        @Override
        public void windowOpened( WindowEvent e )
        {
          complete();
          getWindow().removeWindowListener(this);
        }
      });

    super.setVisible(visible);
  }

  @Override
  public void complete()
  {
    // The controller is looked up when the action runs, not when it is queued; failure sets an
    // error message and returns false.
    addPendingAction(new AbstractComparisonPanel()
    {
      @Override
      public boolean run( PhasedDialog dlg )
      {
        try
        {
          showComparison(findLayeredPane());
          return true;
        }
        catch (SnapshotException e)
        {
          setErrorMessage(SnapshotMessages.getString("error.analyzing.snapshots.0.alert",
              e.getMessage()));
          return false;
        }
      }
    });

    super.complete();
  }

  public AbstractComparisonView showComparison( ComparisonController comparison ) throws
      SnapshotException
  {
    // The view is created and initialized on the calling thread; only adding it to the frame is
    // posted to the Swing thread, so it may not be shown yet when returned.
    AbstractComparisonView comparisonView = comparison.createComparisonView();
    SwingUtils.runLater(() ->
    {
      ComparisonFrame frame = createSidebar();
      frame.getViewHolder().addView(comparisonView);
    });
    return comparisonView;
  }

  @Override
  protected int getBaseWidth()
  {
    return DEFAULT_WIDTH;
  }

  @Override
  protected int getBaseHeight()
  {
    return DEFAULT_HEIGHT;
  }

  @Override
  protected void createStatusBar()
  {
    super.createStatusBar();

    List<ComparisonController> types = getComparisonTypes();
    // definePhases uses the chooser, so it must exist before phases are defined.
    chooser = new ComparisonChooser(this, types, getPlatformPadding(), subtitle);
  }

  @Override
  protected void definePhases()
  {
    // A rest phase is allowed only while no comparison is chosen; otherwise the chosen
    // controller's steps follow the chooser.
    setRestAllowed(currentComparison == null);
    addPhaseWithPanel(CHOOSE_COMPARISON, SnapshotMessages.getString("choose.comparison.type.index.label"),
        chooser);

    if (!hasRestPhase())
    {
      List<ComparisonStep> steps = currentComparison.getSteps();
      for (ComparisonStep step : steps)
      {
        // Each step becomes a phase keyed by its name and is activated as it is added.
        addPhaseWithPanel(step.getName(), step.getStepTitle(), step);
        registerPanel(step, step.getName());
        step.onActivate();
      }
    }
  }

  @Override
  public void onPhaseChanged( String id )
  {
    if (id.equals(CHOOSE_COMPARISON))
    {
      // Returning to the chooser drops the comparison and resets, except during a pending show.
      if (currentComparison != null && !pendingShow)
      {
        // remove trailing comparison step if we go back to the first phase from another one
        currentComparison = null;
        updateTitle();
        reset();
      }

      chooser.reopen();
      // The pending show ends once the chooser phase has been reached.
      pendingShow = false;
    }
    else if (id.equals("defineRest"))
    {
      // Reaching the rest phase adopts the chooser's selection, resets the phases with that
      // controller's steps and moves on.
      resetComparison();
      advance();
    }
    else
      if (currentComparison != null)
        currentComparison.reopenStep(id);
  }

  @Override
  public boolean canNavigateTo( String id )
  {
    // While the rest phase still exists, the chooser's selection is adopted before the base check
    // runs.
    if (hasRestPhase())
      resetComparison();

    return super.canNavigateTo(id);
  }

  @Override
  public void cancel()
  {
    // Cancelling asks for confirmation only when no rest phase exists, that is, once a
    // comparison's steps are in place.
    if (hasRestPhase() || confirmCancel())
    {
      // short delay before closing in test mode
      if (SystemEnvironment.isTestMode())
      {
        try
        {
          // Waits 300 ms in test mode; an interrupt just ends the wait early.
          Thread.sleep(300L);
        }
        catch (InterruptedException e)
        {
        }
      }
      super.cancel();
    }
  }

  private boolean confirmCancel()
  {
    // True only for an affirmative answer.
    return Dialogs.showConfirm(getWindowAncestor(), FrontendMessages.getMessage("confirm.cancel.alert"),
         SnapshotMessages.getString("confirm.cancel.wizard.message"), ConfirmChoice3.YES,
         ConfirmChoice3.NO, 3).isAffirmative();
  }

  @Override
  protected boolean allowsBack()
  {
    return true;
  }

  private void resetComparison()
  {
    // The title is updated before the phases are reset.
    currentComparison = chooser.getCurrentComparison();
    updateTitle();
    reset();
  }

  public void hideOverlay()
  {
    chooser.resetSelection();
  }

  public void startComparison( ComparisonController controller )
  {
    // Goes to the chooser phase first, then selects and adopts the controller.
    goToPhase(CHOOSE_COMPARISON);
    chooser.selectComparison(controller);
    resetComparison();
  }

  public <T extends ComparisonController> T findComparison( Class<T> clazz )
  {
    return chooser.findComparison(clazz);
  }

  public void markPendingShow()
  {
    pendingShow = true;
  }

  public boolean isCurrentIncremental()
  {
    // False while no comparison is chosen.
    if (currentComparison == null)
      return false;

    return currentComparison.isIncremental();
  }
}
