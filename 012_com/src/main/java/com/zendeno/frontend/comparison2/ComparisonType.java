/*
 * Describes one kind of snapshot comparison in the wizard: its texts, the wizard pages it adds,
 * and how it reads snapshots and turns them into a result tab. Pages are created through addSteps
 * the first time they are needed and are then reused. A comparison fills a parameters object,
 * creates the tab from it and runs the subclass's analysis with that tab as the reader. A plain
 * analysis run uses the type itself as the reader, so the no-op callbacks below apply unless a
 * subclass overrides them.
 */
package com.zendeno.frontend.comparison2;

import com.app.core.PlatformInfo;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotHandle;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotProcessor;
import com.zendeno.frontend.comparison.view.ComparisonParameters;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.detail.NameHolder;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class ComparisonType implements SnapshotProcessor
{
    private ComparisonWizard owner;
    private List<WizardPage> steps;
    private List<NameHolder> results;

    protected ComparisonType(ComparisonWizard owner)
    {
        this.owner = owner;
    }

    public abstract String getLabel();

    public abstract String getDescription();

    public abstract String getSummary();

    public abstract boolean requiresAnalysis();

    public abstract boolean validateSnapshots(List<File> snapshotList);

    protected abstract void addSteps(List<WizardPage> steps);

    /**
     * Replaces any earlier results with a fresh list, then makes sure the pages exist before
     * addResults runs.
     */
    public void buildResults()
    {
        results = new LinkedList<NameHolder>();
        ensureSteps();
        addResults(results);
    }

    public ComparisonWizard getWizard()
    {
        return owner;
    }

    /**
     * By default the results are the rows of a tab created from empty parameters, with no analysis
     * run.
     */
    protected void addResults(List<NameHolder> results)
    {
        ComparisonParameters model = new ComparisonParameters();
        ComparisonTab comparisonTab = createResult(model);
        results.addAll(comparisonTab.getModel().getRows());
    }

    protected abstract void runAnalysis(SnapshotProcessor reader) throws SnapshotException;

    protected abstract void fillPayload(ComparisonParameters payload);

    protected abstract ComparisonTab createResult(ComparisonParameters payload);

    public boolean isCompatible(Properties properties,                                     ExportRequest.ExportFormat exportFormat)
    {
        return true;
    }

    public void refreshSteps()
    {
        ensureSteps();
        for (WizardPage step : steps)
        {
            step.onEnter();
        }
    }

    public List<NameHolder> getResults()
    {
        return results;
    }

    public List<WizardPage> getSteps()
    {
        ensureSteps();
        return steps;
    }

    /**
     * The page list is built only once; later calls return the same pages, so page state survives
     * repeated getSteps and refreshSteps calls.
     */
    private void ensureSteps()
    {
        if (steps == null)
        {
            steps = new LinkedList<WizardPage>();
            addSteps(steps);
        }
    }

    public void releaseResources()
    {
        PlatformInfo.releaseNativeResources();
    }

    // Default implementations of the SnapshotProcessor methods.
    public void onAnalysisStep(int analysisPass, SnapshotHandle handle) throws SnapshotException
    {
    }

    public void afterAnalysis() throws SnapshotException
    {
    }

    public boolean isFirstRead()
    {
        return true;
    }

    public int getRunOrder()
    {
        return 0;
    }

    /**
     * Passes this type as the reader, so the analysis drives the callbacks declared here or
     * overridden in subclasses.
     */
    public void runAnalysisStep() throws SnapshotException
    {
        runAnalysis(this);
    }

    public ComparisonTab buildComparison() throws SnapshotException
    {
        // Numbers comparisons through the comparison window: if nextId() yields 3, the title is
        // "Comparison 3".
        final ComparisonParameters payload = new ComparisonParameters();
        payload.setTitle("Comparison " + getContext().nextId());
        payload.setIcon(getWizard().getSession().getIcon());
        payload.setLabel(getLabel());
        fillPayload(payload);
        final ComparisonTab tab = createResult(payload);
        // The tab is created before the analysis because the tab itself is the reader that
        // receives the snapshot data.
        runAnalysis(tab);
        return tab;
    }

    /**
     * Activates every step whose name exactly equals the given phase name.
     */
    public void onStepAction(String name)
    {
        for (WizardPage step : steps)
        {
            if (step.getName().equals(name))
            {
                step.activate();
            }
        }
    }

    public void onPrepare()
    {
    }

    /**
     * Prepares a status message in a ProgressPanel.
     */
    protected void showReadingStatus(ProgressPanel progressPanel, SnapshotFile snapshotFile, SnapshotProcessor reader)
    {
        // The verb depends on the reader: a first read of a.snap shows Reading snapshot "a.snap"
        // ..., and any later read shows Analyzing; the bar is also set to indeterminate.
        progressPanel.setStatus((reader.isFirstRead() ? "Reading" : "Analyzing") + " snapshot " + '"' +
                snapshotFile.getFile().getName() + '"' + " ...");
        progressPanel.setIndeterminate(true);
    }

    protected ComparisonWindow getContext()
    {
        return getWizard().getContext();
    }
}
