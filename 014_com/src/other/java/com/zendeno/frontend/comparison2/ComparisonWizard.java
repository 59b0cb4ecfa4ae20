/*
 * Dialog wizard that first lets the user choose a comparison type and then shows that comparison's
 * own steps as further phases. The choice page is built from the abstract comparison list and
 * footer note; until a comparison is chosen the framework's define-rest mode is on, and moving on
 * reads the selected comparison, retitles the dialog and rebuilds the phases. Finishing queues a
 * task that builds the result from the current comparison and hands it to the analysis host's
 * comparison view. The changed flag makes a shown wizard finish as soon as its window opens.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.model.AnalysisException;
import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.source.SnapshotRef;
import com.zendeno.platform.PlatformUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

public abstract class ComparisonWizard extends WizardPanel implements PhaseListener
{
	public static final String CHOOSE_COMPARISON_KEY = "chooseComparison";
	
	private static final int DIALOG_WIDTH = 650;
	private static final int DIALOG_HEIGHT = 450;

	private AbstractComparison currentComparison;
	private ComparisonChoiceStep choiceStep;
	private String comparisonName;
	private AnalysisHost context;
	private SnapshotRef source;
	private boolean changed = false;

	public ComparisonWizard(String comparisonName, AnalysisHost context, SnapshotRef source)
	{
		super(null, "");
		this.comparisonName = comparisonName;
		this.context = context;
		this.source = source;
		initialize();
		updateTitle();
	}

	@Override
	protected void handleError(Throwable t)
	{
		// Analysis errors are shown with their details; every other error goes to the framework's
		// default handling.
		if (t instanceof AnalysisException)
		{
			AnalysisException se = (AnalysisException) t;
			IconLoader.showError(this, se.getMessage(), null, se.getDetails());
		}
		else
		{
			super.handleError(t);
		}
	}
	
	@Override
	protected boolean shouldInitialize()
	{
		return false;
	}
	
	/*
	 * ***************************************************************************
	 * Private methods
	 * ***************************************************************************
	 */
	
	private void updateTitle()
	{
		// Example: comparisonName "CPU" with no comparison gives "CPU Comparison Wizard"; once one
		// is chosen, " - " and its title are appended.
		StringBuilder builder = new StringBuilder(comparisonName);
		builder.append(" Comparison Wizard");
		if (currentComparison != null)
		{
			builder.append(" - ");
			builder.append(currentComparison.getTitle());
		}
		setTitle(builder.toString());
	}

	/*
	 * ***************************************************************************
	 * Public methods
	 * ***************************************************************************
	 */
	
	public String createSidebar()
	{
		return comparisonName;
	}

	protected abstract List<AbstractComparison> showOverlay();
	
	protected abstract String getFooterNote();
	
	public AnalysisHost hideOverlay()
	{
		return context;
	}

	@Override
	protected boolean shouldAnimate()
	{
		return !FrontendApplication.getInstance().isHeadless();
	}

	public SnapshotRef getSource()
	{
		return source;
	}
	
	public AbstractComparison getCurrentComparison()
	{
		return currentComparison;
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		// With changed set, a one-shot listener finishes the wizard when the window opens and then
		// removes itself, so later openings do not finish again.
		if (visible && changed)
		{
			getDialog().addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowOpened(WindowEvent e)
				{
					finish();
					getDialog().removeWindowListener(this);
				}
			});
		}
		super.setVisible(visible);
	}
	
	@Override
	public void finish()
	{
		// The task builds the result when the wizard proceeds; a SnapshotException becomes an
		// error message and false, so the task does not proceed.
		addTask(new Task()
		{
			@Override
			public boolean canProceed(WizardPanel panel)
			{
				try
				{
					showResult(getCurrentComparison());
					return true;
				}
				catch (SnapshotException ex)
				{
					setErrorMessage("Error analyzing snapshots: " + ex.getMessage());
					return false;
				}
			}	
		});
		super.finish();
	}

	public Comparison showResult(AbstractComparison comparison) throws SnapshotException
	{
		// Analysis runs on the calling thread; only adding the result to the view is deferred with
		// runLater.
		final Comparison result = comparison.buildResult();
		IconLoader.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				hideOverlay().getComparisonView().addComparison(result);
			}
		});
		return result;
	}
	
	/*
	 * ***************************************************************************
	 * Overridden methods
	 * ***************************************************************************
	 */
	
	@Override
	protected int getDialogWidth()
	{
		return DIALOG_WIDTH;
	}

	@Override
	protected int getDialogHeight()
	{
		return DIALOG_HEIGHT;
	}

	@Override
	protected void createOverlay()
	{
		super.createOverlay();
		choiceStep = new ComparisonChoiceStep(this, showOverlay(), getFooterNote());
	}
	
	@Override
	protected void buildPhases()
	{
		// Define-rest stays on until a comparison is chosen; only then are that comparison's steps
		// added as phases, each registered under its name and refreshed.
		setDefineRestEnabled(currentComparison == null);
		addPhaseWithPanel(CHOOSE_COMPARISON_KEY, "Choose comparison type", choiceStep);
		if (!isDefineRestEnabled())
		{
			for (ComparisonWizardStep step : currentComparison.getSteps())
			{
				addPhaseWithPanel(step.getName(), step.getStepTitle(), step);
				registerPanel(step, step.getName());
				step.refresh();
			}
		}
	}

	@Override
	public void onPhaseChanged(String phaseId)
	{
		if (phaseId.equals(CHOOSE_COMPARISON_KEY))
		{
			// Returning to the choice page drops the chosen comparison and its phases unless the
			// wizard was marked changed; the flag is reset either way.
			if (currentComparison != null && !changed)
			{
				currentComparison = null;
				updateTitle();
				rebuildPhases();
			}
			choiceStep.activate();
			changed = false;
		}
		else if (phaseId.equals("defineRest"))
		{
			// Reaching the define-rest phase means the choice is made: the selection is read, the
			// phases rebuilt and the wizard moved to the next phase.
			refreshCurrent();
			gotoNextPhase();
		}
		else if (currentComparison != null)
		{
			currentComparison.activateStep(phaseId);
		}
	}
	
	@Override
	public boolean canLeavePhaseTo(String phaseId)
	{
		// While no comparison is chosen, the current radio selection is adopted before leaving.
		if (isDefineRestEnabled())
		{
			refreshCurrent();
		}
		return super.canLeavePhaseTo(phaseId);
	}

	@Override
	public void cancel()
	{
		// No confirmation is asked while still in define-rest mode, before a comparison is chosen.
		if (isDefineRestEnabled() || confirmCancel())
		{
			if (PlatformUtils.current.needsCloseDelay())
			{
				// Some platforms need a short pause before the wizard is closed
				try
				{
					Thread.sleep(300);
				}
				catch (InterruptedException ignore)
				{
				}
			}
			super.cancel();
		}
	}
	
	private boolean confirmCancel()
	{
		return IconLoader.showQuestion(getWindow(), "Confirm cancel", "Do you really want to cancel the wizard?",
				YesNo.YES, YesNo.NO, 3).isConfirmed();
	}
	
	@Override
	protected boolean hasBackButton()
	{
		return true;
	}
	
	/*
	 * ***************************************************************************
	 * Private methods
	 * ***************************************************************************
	 */
	
	private void refreshCurrent()
	{
		// Becomes null when no button is selected.
		currentComparison = choiceStep.getSelectedComparison();
		updateTitle();
		rebuildPhases();
	}

	public void executeAll()
	{
		choiceStep.runAllComparisons();
	}
	
	public void selectComparison(AbstractComparison comparison)
	{
		gotoPhase(CHOOSE_COMPARISON_KEY);
		choiceStep.selectComparison(comparison);
		refreshCurrent();
	}
	
	public <T extends AbstractComparison> T findComparison(Class<T> clazz)
	{
		return choiceStep.findComparison(clazz);
	}
	
	public void markChanged()
	{
		// While set, showing the wizard finishes it on open, and returning to the choice page
		// keeps the current comparison.
		changed = true;
	}
}
