/*
 * Comparison type that works on one pair of snapshots, both chosen on the single selection page it
 * adds. Analysis calls the reader with pass 0 for the first snapshot and pass 1 for the second.
 * When the same snapshot is chosen twice, one file is opened once for both passes; otherwise the
 * two files are opened one after the other. afterAnalysis follows once both passes are done.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotHandle;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotProcessor;
import com.zendeno.frontend.comparison.view.ComparisonParameters;

import java.io.File;
import java.util.List;

public abstract class TwoSnapshotComparisonType extends ComparisonType
{
    private SnapshotSelectionPage snapshotSelector;

    protected TwoSnapshotComparisonType(ComparisonWizard wizard)
    {
        super(wizard);
    }

    /**
     * Fewer than two entries fail, and entries after the first two are not examined; for example,
     * [a, a] fails only when requiresDistinct() is true. Errors are printed to standard error.
     */
    public boolean validateSnapshots(List<File> snapshotList)
    {
        if (snapshotList.size() < 2)
        {
            System.err.println("ERROR: Please specify 2 snapshots.");
            return false;
        }
        if (requiresDistinct() && snapshotList.get(0).equals(snapshotList.get(1)))
        {
            System.err.println("ERROR: Please specify two different snapshots.");
            return false;
        }
        return true;
    }

    /**
     * Read from the selection page, which exists only after the steps have been built through
     * getSteps, refreshSteps or buildResults.
     */
    public SnapshotFile getFirstSnapshot()
    {
        return snapshotSelector.getFirstSnapshot();
    }

    public SnapshotFile getSecondSnapshot()
    {
        return snapshotSelector.getSecondSnapshot();
    }

    protected void addSteps(List<WizardPage> steps)
    {
        snapshotSelector = new SnapshotSelectionPage(this, requiresDistinct());
        steps.add(snapshotSelector);
    }

    public abstract boolean requiresDistinct();

    /**
     * Runs a comparison of either a single snapshot with itself or of two snapshots with each other,
     * depending on which snapshots are currently configured.
     */
    public void runAnalysis(SnapshotProcessor reader) throws SnapshotException
    {
        // The reader releases its resources before any snapshot is opened.
        reader.releaseResources();
        // This compares references: the single-file path is taken only when the page returns the
        // very same SnapshotFile object for both choices.
        if (getFirstSnapshot() == getSecondSnapshot())
        {
            analyzeSingleSnapshot(reader);
        }
        else
        {
            analyzeSnapshotsSeparately(reader);
        }
        reader.afterAnalysis();
    }

    public void onAnalysisStep(int analysisPass, SnapshotHandle handle) throws SnapshotException
    {
        super.onAnalysisStep(analysisPass, handle);
        if (analysisPass == 0)
        {
            onFirstSnapshot(handle);
        }
        else if (analysisPass == 1)
        {
            onSecondSnapshot(handle);
        }
        else
        {
            // Only passes 0 and 1 exist; any other value raises an AssertionError carrying that
            // number.
            throw new AssertionError(analysisPass);
        }
    }

    protected void onFirstSnapshot(SnapshotHandle handle)
    {
    }

    protected void onSecondSnapshot(SnapshotHandle handle)
    {
    }

    @Override
    protected void fillPayload(ComparisonParameters payload)
    {
        List items = payload.getItems();
        // Adds the first snapshot, then the second, matching the pass order used in the analysis.
        items.add(getFirstSnapshot());
        items.add(getSecondSnapshot());
    }

    /**
     * Analyzes a single snapshot file, opened once for both passes.
     */
    private void analyzeSingleSnapshot(SnapshotProcessor reader) throws SnapshotException
    {
        SnapshotFile snapshotFile = getFirstSnapshot();
        showReadingStatus(getWizard().getProgressPanel(), snapshotFile, reader);
        // The reader's run order is passed when opening, and the handle is closed in finally even
        // if a pass throws.
        SnapshotHandle handle = SnapshotHandle.open(snapshotFile.getFile(), reader.getRunOrder());
        try
        {
            // Both passes share the one handle, in the order 0 then 1.
            reader.onAnalysisStep(0, handle);
            reader.onAnalysisStep(1, handle);
        }
        finally
        {
            handle.close();
        }
    }

    /**
     * Analyzes two snapshot files.
     */
    private void analyzeSnapshotsSeparately(SnapshotProcessor reader) throws SnapshotException
    {
        analyzeSnapshot(reader, getFirstSnapshot(), 0);
        analyzeSnapshot(reader, getSecondSnapshot(), 1);
    }

    private void analyzeSnapshot(SnapshotProcessor reader, SnapshotFile snapshotFile, int analysisPass) throws SnapshotException
    {
        showReadingStatus(getWizard().getProgressPanel(), snapshotFile, reader);
        SnapshotHandle handle = SnapshotHandle.open(snapshotFile.getFile(), reader.getRunOrder());
        try
        {
            reader.onAnalysisStep(analysisPass, handle);
        }
        finally
        {
            handle.close();
        }
    }
}
