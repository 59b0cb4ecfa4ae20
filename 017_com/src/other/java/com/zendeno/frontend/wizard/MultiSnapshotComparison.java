package com.zendeno.frontend.wizard;

import com.zendeno.core.comparison.ComparisonSession;
import com.zendeno.core.comparison.CoreException;
import com.zendeno.frontend.comparison.ComparisonData;
import com.zendeno.frontend.comparison.ComparisonTask;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.builder.ComparisonBuilder;

import java.io.File;
import java.util.List;

/**
 * The abstract base class for comparisons that operate on two or more snapshot files.
 */
public abstract class MultiSnapshotComparison extends ComparisonType
{

   private SelectSnapshotsPage selector;

   /**
    * Initialize a new instance.
    *
    * @param wizard The comparison wizard object
    */
   protected MultiSnapshotComparison(ComparisonWizard wizard) {
      super(wizard);
   }

   @Override
   public boolean checkSnapshotFiles(List<File> parameterList) {
      // Only the count is checked here. Duplicates are allowed, unlike in the two-snapshot
      // comparison.
      if (parameterList.size() < 2) {
         System.err.println("ERROR: Please specify at least 2 snapshots.");
         return false;
      }
      return true;
   }

   @Override
   public void execute(ComparisonTask comparisonTask) throws CoreException {
      WizardProgressPanel progressPanel = getWizard().getProgressPanel();
      comparisonTask.start();
      List<Snapshot> snapshots = getSnapshots();
      // The loop index is the step number, so step i matches the i-th snapshot in getSnapshots
      // order.
      for (int i = 0; i < snapshots.size(); i++) {
         Snapshot snapshot = snapshots.get(i);
         showReadingProgress(progressPanel, snapshot, comparisonTask);
         checkSnapshot(snapshot);
         ComparisonSession session = ComparisonSession.open(snapshot.getFile(),
                                                                     comparisonTask.getProgressMonitor(),
                                                                     this);
         try {
            // Each session is closed before the next file is opened. A failure stops the loop and
            // skips finish.
            comparisonTask.processStep(i, session);
         }
         finally {
            session.close();
         }
      }
      comparisonTask.finish();
   }

   @Override
   protected void fillRequest(ComparisonBuilder builder) {
      builder.getSnapshots().addAll(getSnapshots());
   }

   @Override
   protected void addPages(List<ComparisonPage> pageList) {
      this.selector = new SelectSnapshotsPage(this);
      pageList.add(this.selector);
   }

   /**
    * Return whether the selection of snapshots to be used for the comparison
    * is enabled.
    *
    * @return Whether the selection of snapshots to be used for the comparison is enabled
    */
   protected boolean isSelectionEnabled() {
      // Throws a NullPointerException if called before addPages has created the selector.
      return this.selector.isSelectedOnly();
   }

   /**
    * Return a list of snapshots to be used for the comparison. If selection
    * is enabled, this returns the current selection, otherwise all loaded snapshots.
    *
    * @return A list of snapshots to be used for the comparison
    */
   protected List<Snapshot> getSnapshots() {
      ComparisonData data = getWizard().getMainWindow().getSnapshotManager().getComparisonData();
      // The list is read again on every call, so execute and fillRequest see the main window's
      // data as it is at that moment.
      return this.selector.isSelectedOnly() ? data.getSelectedSnapshots() : data.getSnapshots();
   }

}
