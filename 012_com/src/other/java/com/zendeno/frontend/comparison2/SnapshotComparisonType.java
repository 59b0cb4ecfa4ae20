/*
 * Comparison type that reads its snapshots one after another and hands each open reader, with its
 * index, to an AnalysisRun. The scope page added in addSteps decides whether only the selected
 * snapshots or all of them are used. Both runAnalysis and the payload go through getSnapshots, so
 * addSteps must run before either.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.snapshot.AnalysisException;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.frontend.comparison.AnalysisRun;
import com.zendeno.frontend.comparison.SnapshotCollection;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.view.ComparisonPayload;

import java.io.File;
import java.util.List;

public abstract class SnapshotComparisonType extends ComparisonType {
    private SnapshotScopePage scopePage;

    protected SnapshotComparisonType(ComparisonWizard wizard) {
        super(wizard);
    }

    public boolean validateSnapshots(List<File> snapshots) {
        // Argument check for a list of files: fewer than two is reported on stderr and rejected.
        if (snapshots.size() < 2) {
            System.err.println("ERROR: Please specify at least 2 snapshots.");
            return false;
        }

        return true;
    }

    public void runAnalysis(AnalysisRun analysisRun) throws AnalysisException {
        ProgressPanel progressPanel = getWizard().getProgressPanel();

        // Resources from an earlier run are released before any snapshot is opened.
        analysisRun.releaseResources();

        List<SnapshotFile> snapshots = getSnapshots();
        for (int i = 0; i < snapshots.size(); i++) {
            SnapshotFile snapshotFile = snapshots.get(i);

            showReadingStatus(progressPanel, snapshotFile, analysisRun);

            SnapshotReader reader = SnapshotReader.open(snapshotFile.getFile(), analysisRun.getRunOrder());
            try {
                // If this step throws, the reader is still closed, but the remaining snapshots are
                // skipped and afterAnalysis is not called.
                analysisRun.onAnalysisStep(i, reader);
            } finally {
                reader.close();
            }
        }

        analysisRun.afterAnalysis();
    }

    protected void fillPayload(ComparisonPayload payload) {
        payload.getSnapshots().addAll(getSnapshots());
    }

    protected void addSteps(List<WizardPage> list) {
        scopePage = new SnapshotScopePage(this);
        list.add(scopePage);
    }

    protected boolean isFiltered() {
        // Depends on scopePage, which exists only after addSteps.
        return scopePage.isSelectedOnly();
    }

    protected List<SnapshotFile> getSnapshots() {
        SnapshotCollection snapshotCollection = getWizard().getContext().getComparison().getSnapshots();
        // Selected-only scope uses the ordered snapshots; otherwise every snapshot in the
        // collection is used.
        return scopePage.isSelectedOnly() ? snapshotCollection.getOrderedSnapshots() : snapshotCollection.getAllSnapshots();
    }
}
