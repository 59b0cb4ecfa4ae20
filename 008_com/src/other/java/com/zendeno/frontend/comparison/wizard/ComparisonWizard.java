/*
 * Swing wizard dialog that lets the user choose a comparison type and step through that
 * comparison's pages. A comparison is committed from the chooser when the "defineRest" step is
 * reached, when the last step is left, or through selectComparison. Each commit updates the title
 * and refreshes the pages. onShow runs the chosen comparison's analysis as a wizard task and adds
 * the resulting panel to the main window's model on the event thread. The finished flag lets a
 * wizard that was preconfigured in code start its analysis as soon as it becomes visible.
 */
package com.zendeno.frontend.comparison.wizard;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.config.ComparisonConfig;
import com.zendeno.frontend.comparison.ui.ComparisonException;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.sylanex.gui.util.Flags;
import com.welneria.framework.gui.YesNo;
import com.sylanex.gui.wizard.WizardDialog;
import com.sylanex.gui.wizard.WizardListener;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

public abstract class ComparisonWizard extends WizardDialog implements WizardListener {

    public static final String CHOOSE_COMPARISON_STEP = "chooseComparison"; //$NON-NLS-1$
    private static final int DEFAULT_WIDTH = 650;
    private static final int DEFAULT_HEIGHT = 450;

    private Comparison comparison;
    private ComparisonChooser chooser;

    private String title;
    private SnapshotComparisonFrame mainWindow;
    private ComparisonConfig config;
    /**
     * Set by markFinished. While true, returning to the chooser keeps the chosen comparison, and
     * showing the dialog starts analysis.
     */
    private boolean finished = false;

    public ComparisonWizard(String title, SnapshotComparisonFrame mainWindow, ComparisonConfig config) {
        // The dialog has no parent and starts with an empty title, which updateTitle fills in.
        super(null, ""); //$NON-NLS-1$
        this.title = title;
        this.mainWindow = mainWindow;
        this.config = config;

        buildLayout();
        updateTitle();
    }

    @Override
    protected void handleError(Throwable t) {
        if (t instanceof ComparisonException) {
            GuiHelper.showMessage(this, t.getMessage(), 0);
        } else {
            super.handleError(t);
        }
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    /**
     * Example: a title "Memory" with the comparison "Allocation Hot Spot" gives "Memory Comparison
     * Wizard - Allocation Hot Spot".
     */
    private void updateTitle() {
        StringBuilder sb = new StringBuilder(title);
        sb.append(" Comparison Wizard"); //$NON-NLS-1$
        if (comparison != null) {
            sb.append(" - "); //$NON-NLS-1$
            sb.append(comparison.getTitle());
        }
        setTitle(sb.toString());
    }

    public String getTitle() {
        return title;
    }

    protected abstract List<Comparison> getComparisons();

    protected abstract String getChooserTitle();

    public SnapshotComparisonFrame getMainWindow() {
        return mainWindow;
    }

    @Override
    protected boolean isInteractive() {
        return !FrontendApplication.getInstance().isNoGui();
    }

    public ComparisonConfig getConfig() {
        return config;
    }

    public Comparison getComparison() {
        return comparison;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && finished) {
            // The listener removes itself after the first open, so onShow is triggered by this
            // path only once per setVisible call.
            getWindow().addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    onShow();
                    getWindow().removeWindowListener(this);
                }
            });
        }

        super.setVisible(visible);
    }

    @Override
    public void onShow() {
        runTask(new WizardTask() {
            @Override
            public boolean perform(WizardDialog o) {
                try {
                    // getComparison is read when the task runs, so it uses whichever comparison
                    // was last committed.
                    analyzeComparison(getComparison());
                } catch (SnapshotException e) {
                    showError("Error analyzing snapshots: " + e.getMessage());
                    return false;
                }
                return true;
            }
        });
        super.onShow();
    }

    public ComparisonPanel analyzeComparison(Comparison comparison) throws SnapshotException {
        final ComparisonPanel panel = comparison.analyzeSnapshots();
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // The panel is added to the main window's model on the event thread, because the
                // analysis may run on a worker thread.
                getMainWindow().getComparisonModel().addComparison(panel);
            }
        });
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The chooser must exist before createPages, which adds it as the first step.
        chooser = new ComparisonChooser(this, getComparisons(), getChooserTitle());
    }

    @Override
    protected void createPages() {
        // Pages of the chosen comparison are added after the chooser only when isLastStep reports
        // false; each page is registered under its name and refreshed.
        setFirstStep(comparison == null);
        addStep(CHOOSE_COMPARISON_STEP, "Choose comparison type", chooser);
        if (!isLastStep()) {
            for (ComparisonPage p : comparison.getPages()) {
                addStep(p.getName(), p.getLabel(), p);
                registerPage(p, p.getName());
                p.refresh();
            }
        }
    }

    @Override
    public void onPageChanged(String nextPage) {
        if (nextPage.equals(CHOOSE_COMPARISON_STEP)) {
            // Going back to the chooser drops the chosen comparison unless the wizard was
            // preconfigured and marked finished. The chooser is reset and the flag cleared either
            // way.
            if (comparison != null && !finished) {
                comparison = null;
                updateTitle();
                refreshPages();
            }
            chooser.reset();
            finished = false;
        } else if (nextPage.equals("defineRest")) {
            // Reaching the "defineRest" step commits the chooser's current choice, then moves
            // straight on to the following step.
            updateComparison();
            showNextStep();
        } else if (comparison != null) {
            comparison.activatePage(nextPage);
        }
    }

    @Override
    public boolean onPageLeave(String page) {
        // Leaving the last step commits the current choice, so a selection changed there is not
        // lost.
        if (isLastStep()) {
            updateComparison();
        }

        return super.onPageLeave(page);
    }

    @Override
    public void finish() {
        // Finishing at the last step proceeds directly. From any other step it acts as a cancel
        // and needs a Yes from the user.
        if (isLastStep() || confirmCancel()) {
            // When the slow flag is set, finishing is delayed by 300 ms; an interrupt only cuts
            // the delay short.
            if (Flags.isSlow()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }

            super.finish();
        }
    }

    private boolean confirmCancel() {
        return GuiHelper.selectEnum(getParentFrame(), "Do you really want to cancel the wizard?",
                YesNo.YES, YesNo.NO, 3).isYes();
    }

    @Override
    protected boolean isCancelable() {
        return true;
    }

    private void updateComparison() {
        comparison = chooser.getSelectedComparison();
        updateTitle();
        refreshPages();
    }

    public void resetChooser() {
        chooser.clear();
    }

    public void selectComparison(Comparison c) {
        // The chooser page is shown before selecting, and the choice is then committed as if the
        // user had picked it.
        showPage(CHOOSE_COMPARISON_STEP);
        chooser.select(c);
        updateComparison();
    }

    public <T extends Comparison> T findStepOfType(Class<T> type) {
        return chooser.findOfType(type);
    }

    public void markFinished() {
        finished = true;
    }

}
