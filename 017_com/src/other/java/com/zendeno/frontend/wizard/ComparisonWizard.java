/*
 * Swing wizard for creating comparisons. Its first step picks a comparison type, and the chosen
 * definition's pages follow as further steps. Pages and the wizard itself can queue steps. Before
 * a step change or finish takes effect, the queue is run on a background AnalysisWorker while
 * inputs and buttons are disabled and a progress panel is laid over the dialog. The move only
 * happens if every step succeeds. Finishing queues a step that builds the comparison and adds it
 * to the main window. With pendingOpen set, the wizard finishes by itself as soon as its window
 * opens.
 */
package com.zendeno.frontend.wizard;

import com.zendeno.core.analysis.CoreException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.comparison.callback.WizardCallback;
import com.zendeno.frontend.comparison.model.ComparisonResult;
import com.uikit.swing.component.BackgroundTask;
import com.uikit.swing.component.DialogOptions;
import com.uikit.swing.util.Environment;
import com.uikit.swing.wizard.StepChangeListener;
import com.uikit.swing.wizard.Wizard;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

abstract public class ComparisonWizard extends Wizard implements StepChangeListener {
	public static final String CHOOSE_COMPARISON_STEP = "chooseComparison";
	private static final int WIDTH  = 650;
	private static final int HEIGHT = 450;
	private ComparisonType definition;
	private ComparisonChooser chooser;
	private String baseTitle;
	private TreeContext mainWindow;
	private WizardCallback callback;
	private WizardProgressPanel progressPanel;
	/**
	 * Filled on the event thread and drained by the worker; AnalysisWorker.finished empties it
	 * whether or not the run succeeded.
	 */
	private LinkedList<ComparisonStep> pendingSteps = new LinkedList<ComparisonStep>();
	/**
	 * Starts as an empty rectangle and keeps the last page bounds captured by runWithPendingSteps.
	 */
	private Rectangle progressBounds = new Rectangle();
	/**
	 * Set by markPendingOpen, read by setVisible and handleStepChange, and cleared when the
	 * chooser step is entered.
	 */
	private boolean pendingOpen = false;

	public ComparisonWizard(
		String baseTitle,
		TreeContext mainWindow,
		WizardCallback callback
	) {
		// The real title is set right after by updateTitle.
		super(null, "");
		this.baseTitle = baseTitle;
		this.mainWindow = mainWindow;
		this.callback = callback;
		updateTitle();
	}

	private void updateTitle() {
		// For example, base title "Memory" with a definition titled "Hotspots" gives "Memory
		// Comparison Wizard - Hotspots".
		StringBuffer buf = new StringBuffer(baseTitle);
		buf.append(" Comparison Wizard");
		if (definition != null) {
			buf.append(" - ");
			buf.append(definition.getTitle());
		}
		setWizardTitle(buf.toString());
	}

	abstract public String getComparisonName();

	protected abstract List<ComparisonType> getComparisonTypes();

	protected abstract String getChooserTitle();

	public TreeContext getMainWindow() {
		return mainWindow;
	}

	public WizardCallback getCallback() {
		return callback;
	}

	public ComparisonType getDefinition() {
		return definition;
	}

	public void enqueue(ComparisonStep step) {
		pendingSteps.add(step);
	}

	@Override
	public void showStep(final String targetStep) {
		// The step change waits for any queued steps; if one of them fails, the runnable is not
		// run and the wizard stays on the current step.
		runWithPendingSteps(new Runnable() {
			public void run() {
				ComparisonWizard.super.showStep(targetStep);
			}
		});
	}

	@Override
	public void setVisible(boolean b) {
		// The listener removes itself after the first open, so the automatic finish happens only
		// once per pending open.
		if (b && pendingOpen) {
			getWindow().addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					ComparisonWizard.this.finish();
					ComparisonWizard.this.getWindow().removeWindowListener(this);
				}
			});
		}
		super.setVisible(b);
	}

	@Override
	public void finish() {
		// Queued after any validators that are already waiting, so the comparison is built only
		// after they all pass.
		enqueue(new StepAction() {
			@Override
			public boolean execute(ComparisonWizard cw) {
				try {
					ComparisonWizard.this.analyze(ComparisonWizard.this.getDefinition());
					return true;
				} catch (CoreException e) {
					setErrorMessage("Error analyzing snapshots: " + e.getMessage());
					return false;
				}
			}
		});
		// The base finish runs only after the queued steps, including the analysis above, have all
		// succeeded.
		runWithPendingSteps(new Runnable() {
			public void run() {
				ComparisonWizard.super.finish();
			}
		});
	}

	public ComparisonResult analyze(ComparisonType type)
	throws CoreException {
		// Runs on the caller's thread, which is the worker thread when reached from finish. Adding
		// the result to the comparison manager is handed to the event thread.
		ComparisonResult cr = type.createComparison();
		final ComparisonResult cr_ = cr;
		FrontendApplication.invokeLater(new Runnable() {
			public void run() {
				ComparisonWizard.this.getMainWindow().getComparisonManager().addComparison(cr_);
			}
		});
		return cr;
	}

	public void runWithPendingSteps(final Runnable r) {
		ComparisonPage cp = (ComparisonPage)getCurrentPage();
		// In restricted mode the bounds are not refreshed, so the progress panel keeps the
		// previous or the initial empty bounds.
		if (cp != null && !FrontendApplication.getInstance().isRestricted())
			progressBounds = cp.getContentBounds();
		// With an empty queue the runnable runs at once on the calling thread and nothing is
		// disabled.
		if (pendingSteps.size() == 0) {
			r.run();
		} else {
			List<JComponent> disabled;
			if (cp != null) {
				disabled = new LinkedList<JComponent>();
				cp.disableInputs(disabled);
			} else {
				disabled = null;
			}
			// The buttons stay disabled until AnalysisWorker.finished turns them back on.
			getButtonBar().setButtonsEnabled(false);
			showProgress();
			new AnalysisWorker(r, disabled).start();
		}
	}

	@Override
	protected int getDefaultWidth() {
		return WIDTH;
	}

	@Override
	protected int getDefaultHeight() {
		return HEIGHT;
	}

	public WizardProgressPanel getProgressPanel() {
		return progressPanel;
	}

	@Override
	protected void createComponents() {
		chooser = new ComparisonChooser(this, getComparisonTypes(), getChooserTitle());
		progressPanel = new WizardProgressPanel();
	}

	@Override
	protected void setupSteps() {
		// Without a chosen definition the wizard shows only the chooser step.
		setSingleStep(definition == null);

		addStep(CHOOSE_COMPARISON_STEP, "Choose comparison type", chooser);
		if (!isSingleStep()) {
			List<ComparisonPage> pages = definition.getPages();
			for (ComparisonPage each: pages) {
				addStep(each.getName(), each.getPageTitle(), each);
				registerPage(each, each.getName());
				each.onShow();
			}
		}
	}

	public void handleStepChange(String currentStep) {
		if (currentStep.equals(CHOOSE_COMPARISON_STEP)) {
			// Going back to the chooser drops the definition and its steps, unless a pending open
			// is in progress and still needs that definition.
			if (definition != null && !pendingOpen) {
				definition = null;
				updateTitle();
				refreshSteps();
			}
			chooser.stepEntered();
			pendingOpen = false;
		}
		else if (currentStep.equals("defineRest")) {
			resetDefinition();
			showNextStep();
		}
		else if (definition != null) {
			definition.selectPage(currentStep);
		}
	}

	@Override
	public boolean selectStep(String currentStep) {
		// In single-step mode the chooser's choice is applied first, so the steps for it exist
		// before the base class moves.
		if (isSingleStep())
			resetDefinition();
		return super.selectStep(currentStep);
	}

	@Override
	public void cancel() {
		// With only the chooser step the wizard closes without asking; otherwise the user must
		// confirm.
		if (isSingleStep() || confirmCancel()) {
			// short pause before the wizard closes
			if (Environment.needsCloseDelay()) {
				try {
					// On environments that need it, closing waits 300 ms; an interruption only
					// cuts the wait short.
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					// ignore
				}
			}
			super.cancel();
		}
	}

	private void showProgress() {
		progressPanel.positionAbove(progressBounds);
		progressPanel.setProgress(0);
		progressPanel.setMessage(" ");
		// The palette layer puts the panel above the normal dialog content.
		getLayeredPane().add(progressPanel, JLayeredPane.PALETTE_LAYER);
	}

	private JLayeredPane getLayeredPane() {
		JRootPane rootPane = (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, this);
		return rootPane.getLayeredPane();
	}

	private void hideProgress() {
		JLayeredPane pane = getLayeredPane();
		pane.remove(progressPanel);
		// Repaints the freed area at once, so the panel disappears even before the event queue
		// processes the repaint.
		pane.paintImmediately(progressPanel.getBounds());
		progressPanel.setIndeterminate(false);
	}

	private boolean confirmCancel() {
		return FrontendApplication.showConfirmDialog(
			getDialogParent(),
			"Do you really want to cancel the wizard?",
			DialogOptions.YES_NO,
			JOptionPane.QUESTION_MESSAGE
		) == JOptionPane.YES_OPTION;
	}

	@Override
	protected boolean allowsResize() {
		return true;
	}

	private void resetDefinition() {
		definition = chooser.getSelectedDefinition();
		updateTitle();
		refreshSteps();
	}

	public boolean hasPendingSteps() {
		return pendingSteps.size() > 0;
	}

	public void refreshChooser() {
		chooser.refresh();
	}

	public void selectDefinition(ComparisonType definition) {
		// Goes through showStep, so the chooser is shown only after any queued steps have run.
		showStep(ComparisonWizard.CHOOSE_COMPARISON_STEP);
		chooser.setSelectedDefinition(definition);
		resetDefinition();
	}

	public <T extends ComparisonType> T createDefinition(Class<T> cls) {
		return chooser.findDefinition(cls);
	}

	public void markPendingOpen() {
		pendingOpen = true;
	}

	// -- classes ------------------------------------------------------------

	private class AnalysisWorker extends BackgroundTask {
		private final Runnable onDone;
		private final List<JComponent> disabledComponents;

		public AnalysisWorker(Runnable onDone, List<JComponent> disabledComponents) {
			this.onDone              = onDone;
			this.disabledComponents  = disabledComponents;
		}

		@Override
		public Object construct() {
			Iterator it = pendingSteps.iterator();
			try {
				while (it.hasNext()) {
					ComparisonStep step = (ComparisonStep)it.next();
					// Each step is removed before it runs, so a failing step is already out of the
					// queue, and finished clears the rest.
					it.remove();
					// The first step that returns false stops the loop and becomes the worker's
					// result for finished to report.
					if (!step.execute(ComparisonWizard.this))
						return step;
				}
			} catch (Throwable e) {
				// handed to finished() on the event thread
				return e;
			}
			return null;
		}

		@Override
		public void finished() {
			pendingSteps.clear();
			progressPanel.setIndeterminate(false);
			Object result = getResult();
			if (result instanceof ComparisonStep) {
				ComparisonStep step = (ComparisonStep)result;
				// If the failure shows a dialog, the progress panel is hidden first so it does not
				// stay visible behind the dialog.
				boolean deferredModal = step.showsDialog();
				if (deferredModal) {
					hideProgress();
				}
				step.showFailure(ComparisonWizard.this);
				if (!deferredModal) {
					hideProgress();
				}
			} else if (result instanceof Throwable) {
				FrontendApplication.handleException((Throwable)result);
				hideProgress();
			} else {
				hideProgress();
				// The deferred action, such as a step change or the base finish, runs only when
				// every step succeeded.
				onDone.run();
			}
			// Inputs and buttons come back in every outcome.
			reenableComponents(disabledComponents);
			getButtonBar().setButtonsEnabled(true);
		}

		private void reenableComponents(List<JComponent> disabledComponents) {
			if (disabledComponents != null) {
				Iterator it = disabledComponents.iterator();
				while (it.hasNext()) {
					JComponent component = (JComponent)it.next();
					component.setEnabled(true);
				}
			}
		}
	}
}
