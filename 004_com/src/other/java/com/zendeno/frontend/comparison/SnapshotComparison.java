/*
 * Base for comparisons of exactly two snapshots. The command-line path checks the files in
 * validateArgs. The GUI path creates a DualSnapshotPage in addPages, and runComparison,
 * writeParameters and isJfrInvolved read the chosen pair from that page. A comparison runs as step
 * 0 for the first snapshot and step 1 for the second, which runStep dispatches to onFirstStep and
 * onSecondStep. When one snapshot is chosen twice, a single session serves both steps.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.config.ConfigManager;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.session.ComparisonException;
import com.zendeno.core.session.ProfilingSession;
import com.zendeno.frontend.comparison.ComparisonRun;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;

import java.io.File;
import java.util.List;

/**
 * Base class for binary comparisons.
 */
public abstract class SnapshotComparison extends WizardStep
{
    public static String checkFiles(File file1, File file2)
    {
        return checkFormats(SnapshotFormat.detect(file1), SnapshotFormat.detect(file2));
    }

    /**
     * Rejects a pair only when exactly one side is JFR, so JFR with JFR and two non-JFR formats
     * both pass. A null format on either side skips the check and passes.
     */
    public static String checkFormats(SnapshotFormat format1, SnapshotFormat format2)
    {
        if (format1 != null && format2 != null)
        {
            boolean xor = (format1 == SnapshotFormat.JFR) ^ (format2 == SnapshotFormat.JFR);
            if (xor)
            {
                return format1.getDisplayName() + " and " + format2.getDisplayName() + " snapshots cannot be compared.";
            }
        }
        
        return null;
    }

    private DualSnapshotPage dualPage;

    protected SnapshotComparison(ComparisonWizard wizard)
    {
        super(wizard);
    }

    @Override
    public boolean validateArgs(List<File> snapshots)
    {
        // Entries past the second are not checked.
        if (snapshots.size() < 2)
        {
            System.err.println("ERROR: Please specify 2 snapshots.");
            return false;
        }

        File first = snapshots.get(0);
        File second = snapshots.get(1);
        // Files are compared with File.equals, that is, by abstract pathname.
        if (mustBeDifferent() && first.equals(second))
        {
            System.err.println("ERROR: Please specify two different snapshots.");
            return false;
        }

        String error = checkFiles(first, second);
        if (error != null)
        {
            System.err.println("ERROR: " + error);
            return false;
        }

        return true;
    }

    public DualSnapshotPage getDualPage()
    {
        return dualPage;
    }

    public Snapshot getFirstSnapshot()
    {
        return dualPage.getFirstSnapshot();
    }

    public Snapshot getSecondSnapshot()
    {
        return dualPage.getSecondSnapshot();
    }

    @Override
    protected void addPages(List<ComparisonPage> pages)
    {
        dualPage = new DualSnapshotPage(this, mustBeDifferent());
        pages.add(dualPage);
    }

    public abstract boolean mustBeDifferent();

    /**
     * Runs the comparison. If the two snapshots are different, it calls {@link #runDifferentSnapshots}. If the two
     * snapshots are the same, it calls {@link #runSameSnapshot}.
     */
    @Override
    public void runComparison(ComparisonRun run) throws ComparisonException
    {
        run.begin();
        // The identity of the two chosen Snapshot objects decides which path runs.
        if (getFirstSnapshot() == getSecondSnapshot())
            runSameSnapshot(run);
        else
            runDifferentSnapshots(run);
        run.end();
    }

    @Override
    public void runStep(int index, ProfilingSession session) throws ComparisonException
    {
        super.runStep(index, session);

        // Only indices 0 and 1 are valid; any other index throws an AssertionError after the base
        // step has already run.
        switch (index)
        {
            case 0:
                onFirstStep(session);
                break;
            case 1:
                onSecondStep(session);
                break;
            default:
                throw new AssertionError(index);
        }
    }

    protected void onFirstStep(ProfilingSession session)
    {
    }

    protected void onSecondStep(ProfilingSession session)
    {
    }

    @Override
    protected void writeParameters(ParameterWriter parameters)
    {
        List objectParams = parameters.getParameters();
        objectParams.add(getFirstSnapshot());
        objectParams.add(getSecondSnapshot());
    }

    @Override
    public boolean isJfrInvolved()
    {
        return dualPage.isJfrInvolved();
    }

    /**
     * Runs this comparison when the same snapshot is selected twice. The snapshot is opened once and both steps
     * run on that session, which is closed afterwards.
     */
    private void runSameSnapshot(ComparisonRun run) throws ComparisonException
    {
        Snapshot snapshot = getFirstSnapshot();
        // The snapshot goes through runSnapshot once, with the owner's profiling config, before a
        // session is opened for the two steps.
        runSnapshot(getOwner().getProfilingConfig(), snapshot, run);

        applySnapshot(snapshot);
        // A single session is opened on the file using the run's heap and JFR sections and this
        // comparison's recording depth.
        ProfilingSession session = ProfilingSession.open(snapshot.getFile(), new RecordingOptions(run.getHeap(), getRecordingDepth(),
                run.getJfrSections()), false, MappingSource.NONE, null, ConfigManager.getInstance().getSettings().getSnapshotSettings(), this);
        // The finally block closes the shared session even when either step throws.
        try
        {
            run.runStep(0, session);
            run.runStep(1, session);
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Runs this comparison on two different snapshots, the first one as step 0 and the second one as step 1.
     */
    private void runDifferentSnapshots(ComparisonRun run) throws ComparisonException
    {
        // Step indices 0 and 1 tie each snapshot to onFirstStep and onSecondStep through runStep.
        runSnapshot(getFirstSnapshot(), 0, run);
        runSnapshot(getSecondSnapshot(), 1, run);
    }
}
