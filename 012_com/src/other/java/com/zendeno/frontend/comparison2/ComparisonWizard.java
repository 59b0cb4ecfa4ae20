/*
 * Wizard that first lets the user pick a comparison type and then shows that type's pages,
 * rebuilding its phases whenever the choice changes. Work that must wait is queued as checks, and
 * navigation and finishing both go through runAfterChecks. If nothing is queued, it continues at
 * once; otherwise it disables the page inputs, shows a progress overlay and drains the queue in a
 * background task. The task stops at the first failing check and reports it, or runs the held
 * continuation when every check passes. Finishing always queues the comparison itself as a check,
 * so the result tab is built inside that task and then added on the event thread.
 */
package com.zendeno.frontend.comparison2;

import com.app.ui.BackgroundTask;
import com.app.ui.MessageDialogs;
import com.app.core.PlatformInfo;
import com.quavofen.ui.PhaseListener;
import com.quavofen.ui.Wizard;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison4.ComparisonAction;
import com.zendeno.frontend.comparison.view.ComparisonTab;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public abstract class ComparisonWizard extends Wizard implements PhaseListener
{
    public static final String COMPARISON_CHOICE_ID = "chooseComparison";
    private static final int WIDTH3 = 650;
    private static final int HEIGHT3 = 450;

    private ComparisonType selectedType;
    private ComparisonTypeChooser typeChooser;
    private String title2;
    private ComparisonWindow context;
    private ComparisonAction session;
    private ProgressPanel progressPanel;
    /**
     * Holds the checks waiting to run; addCheck fills it, and ComparisonWorker drains it, removing
     * each check before running it.
     */
    private LinkedList<StepValidator> pendingChecks = new LinkedList<StepValidator>();
    private Rectangle progressBounds = new Rectangle();

    public ComparisonWizard(String title, ComparisonWindow context, ComparisonAction session)
    {
        super(null, "");
        this.title2 = title;
        this.context = context;
        this.session = session;
        updateTitle();
    }

    /**
     * For example, a title of "Heap" with a type labelled "Diff" gives "Heap Comparison Wizard -
     * Diff"; with no type selected, the suffix is left off.
     */
    private void updateTitle()
    {
        StringBuffer buffer = new StringBuffer(title2);
        buffer.append(" Comparison Wizard");
        if (selectedType != null)
        {
            buffer.append(" - ");
            buffer.append(selectedType.getLabel());
        }
        setTitle(buffer.toString());
    }

    public abstract String getDisplayName();

    protected abstract List<ComparisonType> getComparisonTypes();

    protected abstract String getChooserLabel();

    public ComparisonWindow getContext()
    {
        return context;
    }

    public ComparisonAction getSession()
    {
        return session;
    }

    public ComparisonType getSelectedType()
    {
        return selectedType;
    }

    public void addCheck(StepValidator check)
    {
        pendingChecks.add(check);
    }

    @Override
    public void selectPhase(final String phase)
    {
        // A phase change waits for the queued checks, so a page's queued validation decides
        // whether the move happens.
        runAfterChecks(new Runnable() {
            public void run()
            {
                ComparisonWizard.super.selectPhase(phase);
            }
        });
    }

    @Override
    public void finish()
    {
        // Because this check is queued just before the call below, runAfterChecks always takes the
        // background path here, and the wizard closes only if every queued check passes, this one
        // included.
        addCheck(new SilentValidator() {
            public boolean validate(ComparisonWizard wizard)
            {
                ComparisonType selectedType = getSelectedType();
                try
                {
                    ComparisonWizard.this.runComparison(selectedType);
                    return true;
                }
                catch (SnapshotException e)
                {
                    setMessage("Error analyzing snapshots: " + e.getMessage());
                    return false;
                }
            }
        });
        runAfterChecks(new Runnable() {
            public void run()
            {
                ComparisonWizard.super.finish();
            }
        });
    }

    public ComparisonTab runComparison(ComparisonType selectedType) throws SnapshotException
    {
        final ComparisonTab tab = selectedType.buildComparison();
        // The tab is built on the caller's thread, which may be the background task, but it is
        // added to the window's model on the event thread.
        FrontendApplication.runOnEdt(new Runnable() {
            public void run()
            {
                getContext().getModel().addTab(tab);
            }
        });
        return tab;
    }

    public void runAfterChecks(Runnable runnable)
    {
        // The last page's content bounds are recorded only when a display exists, because
        // measuring them needs a root pane; otherwise the earlier bounds are kept.
        WizardPage page = (WizardPage) getLastPage();
        if (page != null && !FrontendApplication.getInstance().isHeadless())
        {
            progressBounds = page.getContentBounds();
        }
        if (pendingChecks.size() == 0)
        {
            // With nothing queued, the continuation runs at once on the caller's thread.
            runnable.run();
        }
        else
        {
            LinkedList<JComponent> list;
            if (page != null)
            {
                list = new LinkedList<JComponent>();
                page.disableInputs(list);
            }
            else
            {
                list = null;
            }
            getTree().setTreeActive(false);
            showProgress();
            new ComparisonWorker(runnable, list).start();
        }
    }

    protected int getDefaultWidth()
    {
        return WIDTH3;
    }

    protected int getDefaultHeight()
    {
        return HEIGHT3;
    }

    public ProgressPanel getProgressPanel()
    {
        return progressPanel;
    }

    protected void onInit()
    {
        typeChooser = new ComparisonTypeChooser(this, getComparisonTypes(), getChooserLabel());
        progressPanel = new ProgressPanel();
    }

    protected void definePhases()
    {
        // Rest mode means no type is chosen yet; then only the chooser page is added.
        setRestMode(selectedType == null);
        addPage(COMPARISON_CHOICE_ID, "Choose comparison type", typeChooser);
        if (!isRest())
        {
            List<WizardPage> steps = selectedType.getSteps();
            for (WizardPage step : steps)
            {
                // Each step is added as a page, registered under its name and told it was entered,
                // so pages refresh their state on every rebuild.
                addPage(step.getName(), step.getPageName(), step);
                registerPage(step, step.getName());
                step.onEnter();
            }
        }
    }

    public void onPhaseChanged(String name)
    {
        // Going back to the chooser drops the current type and rebuilds, so only the chooser page
        // remains.
        if (name.equals(COMPARISON_CHOICE_ID))
        {
            if (selectedType != null)
            {
                selectedType = null;
                updateTitle();
                rebuild();
            }
            typeChooser.onShow();
        }
        else if (name.equals("defineRest"))
        {
            // Leaving rest mode takes the chooser's selection, rebuilds with that type's pages and
            // moves to the next page.
            refreshSelectedType();
            selectNext();
        }
        else if (selectedType != null)
        {
            // Any other phase is passed to the type, which activates the step with that name.
            selectedType.onStepAction(name);
        }
    }

    @Override
    public boolean canGoTo(String phase)
    {
        // In rest mode the chooser's current choice is taken first, so the target phase exists
        // when the base class checks it.
        if (isRest())
        {
            refreshSelectedType();
        }
        return super.canGoTo(phase);
    }

    @Override
    public void onCancel()
    {
        if (isRest() || confirmCancel())
        {
            // Under the Aqua look and feel, closing is delayed by 300 ms; an interrupt only ends
            // the wait early.
            if (PlatformInfo.isAquaLookAndFeel())
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    /* ignore */
                }
            }
            super.onCancel();
        }
    }

    private void showProgress()
    {
        // Places the overlay directly above the last page's content, using the bounds recorded by
        // runAfterChecks.
        progressPanel.positionAbove(progressBounds);
        progressPanel.setProgress(0);
        progressPanel.setStatus(" ");
        getRootLayeredPane().add(progressPanel, JLayeredPane.PALETTE_LAYER);
    }

    private JLayeredPane getRootLayeredPane()
    {
        JRootPane rootPane = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, this);
        return rootPane.getLayeredPane();
    }

    private void hideProgress()
    {
        JLayeredPane layeredPane = getRootLayeredPane();
        layeredPane.remove(progressPanel);
        // Repainting the freed area at once clears the overlay's image without waiting for a later
        // repaint.
        layeredPane.paintImmediately(progressPanel.getBounds());
        progressPanel.setIndeterminate(false);
    }

    private boolean confirmCancel()
    {
        return FrontendApplication.showOptions(getWindow(), "Do you really want to cancel the wizard?",
                MessageDialogs.YES_NO_OPTIONS, 3) == 0;
    }

    protected boolean isTreeEnabled()
    {
        return true;
    }

    private void refreshSelectedType()
    {
        selectedType = typeChooser.getSelectedComparison();
        updateTitle();
        rebuild();
    }

    public boolean hasPendingChecks()
    {
        return pendingChecks.size() > 0;
    }

    public void resetChooser()
    {
        typeChooser.applyComparisons();
    }

    public void selectComparisonType(ComparisonType comparisonType)
    {
        typeChooser.selectComparison(comparisonType);
        refreshSelectedType();
    }

    private class ComparisonWorker extends BackgroundTask
    {
        private final Runnable onFinish;

        private final List<JComponent> disabledComponents;

        public ComparisonWorker(Runnable onFinish, List<JComponent> disabledComponents)
        {
            this.onFinish = onFinish;
            this.disabledComponents = disabledComponents;
        }

        public Object compute()
        {
            // Because each check is removed before it runs, a failure leaves only the later checks
            // in the list, and onFinished then clears them.
            Iterator<StepValidator> it = pendingChecks.iterator();
            try
            {
                while (it.hasNext())
                {
                    StepValidator pendingCheck = it.next();
                    it.remove();
                    if (!pendingCheck.validate(ComparisonWizard.this))
                    {
                        // The first failing check stops the loop and is handed to onFinished; a
                        // thrown Throwable is returned the same way instead of propagating.
                        return pendingCheck;
                    }
                }
                return null;
            }
            catch (Throwable t)
            {
                return t;
            }
        }

        public void onFinished()
        {
            pendingChecks.clear();
            progressPanel.setIndeterminate(false);
            Object result = getResult();
            if (result instanceof StepValidator)
            {
                StepValidator pendingCheck = (StepValidator) result;
                // A deferred check hides the overlay before its message is applied; any other
                // check hides it afterwards.
                boolean deferred = pendingCheck.isDeferred();
                if (deferred)
                {
                    hideProgress();
                }
                pendingCheck.applyTo(ComparisonWizard.this);
                if (!deferred)
                {
                    hideProgress();
                }
            }
            else if (result instanceof Throwable)
            {
                Throwable t = (Throwable) result;
                FrontendApplication.reportError(t);
                hideProgress();
            }
            else
            {
                // Every check passed, so the overlay is removed and the held navigation or finish
                // continues.
                hideProgress();
                onFinish.run();
            }
            // Reached after each of the three outcomes, so the inputs disabled in runAfterChecks
            // and the tree are restored.
            enableComponents(disabledComponents);
            getTree().setTreeActive(true);
        }

        private void enableComponents(List<JComponent> list)
        {
            if (list != null)
            {
                for (JComponent component : list)
                {
                    component.setEnabled(true);
                }
            }
        }
    }
}
