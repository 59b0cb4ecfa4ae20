/*
 * Base for comparisons over any number of snapshots. Command-line arguments are checked in
 * validateArgs. The GUI path builds one MultiSnapshotPage in addPages, and runComparison,
 * writeParameters and isJfrInvolved all read from that page's selection. runComparison wraps the
 * per-snapshot runs between run.begin and run.end and passes each snapshot's list position as its
 * index. addPages must run before any method that reads multiPage, because that field is only set
 * there.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.session.ComparisonException;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.ComparisonRun;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MultiSnapshotComparison extends WizardStep
{
    /**
     * Returns a localized error only when JFR appears together with at least one other format. For
     * example, {JFR, X} fails, while {JFR} alone or a set without JFR passes. Null means the
     * formats may be compared.
     */
    public static String checkFormats(Set<SnapshotFormat> formats)
    {
        if (formats.contains(SnapshotFormat.JFR) && formats.size() > 1)
            return FrontendMessages.getMessage("flightrecorder.comparison.error.alert");
        return null;
    }

    /**
     * Detects each file's format into a set, so duplicates collapse. An empty list yields an empty
     * set, which checkFormats accepts.
     */
    public static Set<SnapshotFormat> collectFormats(List<File> snapshots)
    {
        Set<SnapshotFormat> result = new HashSet<>();
        for (File snapshot : snapshots)
        {
            result.add(SnapshotFormat.detect(snapshot));
        }
        return result;
    }

    private MultiSnapshotPage multiPage;

    protected MultiSnapshotComparison(ComparisonWizard wizard)
    {
        super(wizard);
    }

    @Override
    public boolean validateArgs(List<File> snapshots)
    {
        // Fewer than two files are rejected before any format is detected.
        if (snapshots.size() < 2)
        {
            System.err.println("ERROR: Please specify at least 2 snapshots.");
            return false;
        }

        String error = checkFormats(collectFormats(snapshots));
        if (error != null)
        {
            System.err.println("ERROR: " + error);
            return false;
        }

        return true;
    }

    @Override
    public void runComparison(ComparisonRun run) throws ComparisonException
    {
        run.begin();
        List<Snapshot> snapshots = getSnapshots();
        for (int i = 0; i < snapshots.size(); i++)
        {
            runSnapshot(snapshots.get(i), i, run);
        }
        run.end();
    }

    @Override
    protected void writeParameters(ParameterWriter parameters)
    {
        parameters.getParameters().addAll(getSnapshots());
    }

    @Override
    public boolean isJfrInvolved()
    {
        return multiPage.isJfrInvolved();
    }

    @Override
    protected void addPages(List<ComparisonPage> pages)
    {
        multiPage = new MultiSnapshotPage(this);
        pages.add(multiPage);
    }

    private List<Snapshot> getSnapshots()
    {
        return multiPage.getSelectedSnapshots();
    }

    /**
     * Hook for subclass-specific format rules, consulted by the page validator after the shared
     * JFR check. The base returns null and so accepts every set.
     */
    public String getFormatError(Set<SnapshotFormat> formats)
    {
        return null;
    }
}
