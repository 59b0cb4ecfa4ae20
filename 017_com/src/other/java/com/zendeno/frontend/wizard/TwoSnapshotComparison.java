package com.zendeno.frontend.wizard;

import com.zendeno.core.comparison.ComparisonSession;
import com.zendeno.core.comparison.CoreException;
import com.zendeno.frontend.comparison.ComparisonTask;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.builder.ComparisonBuilder;

import java.io.File;
import java.util.List;

/**
 * The abstract base class for two-snapshot comparisons.
 */
public abstract class TwoSnapshotComparison extends ComparisonType
{

   /**
    * Whether the comparison requires that the first and second snapshot be two different files.
    *
    * @return Whether the comparison requires two different snapshots
    */
   public abstract boolean requiresDifferentSnapshots();

   private SnapshotSelectionView snapshotSelector;

   /**
    * Create a new instance.
    *
    * @param wizard   The wizard that embeds the comparison type
    */
   protected TwoSnapshotComparison(ComparisonWizard wizard) {
      super(wizard);
   }

   @Override
   public boolean checkSnapshotFiles(List<File> parameterList) {
      // Fewer than two entries is rejected before the pair check, so indices 0 and 1 below always
      // exist. Entries beyond the second are not checked here.
      if (parameterList.size() < 2) {
         System.err.println("ERROR: Please specify 2 snapshots.");
         return false;
      }
      // File.equals compares abstract paths, so two different path strings for the same file pass
      // this check.
      if (requiresDifferentSnapshots() && parameterList.get(0).equals(parameterList.get(1))) {
         System.err.println("ERROR: Please specify two different snapshots.");
         return false;
      }
      return true;
   }

   /**
    * Return the page used to select the snapshots to be compared.
    *
    * @return The page used to select the snapshots to be compared
    */
   public SnapshotSelectionView getSnapshotSelector() {
      return snapshotSelector;
   }

   /**
    * Return the first snapshot.
    *
    * @return The first snapshot
    */
   public Snapshot getFirstSnapshot() {
      return snapshotSelector.getFirstSnapshot();
   }

   /**
    * Return the second snapshot. Might be the same object as {@link #getFirstSnapshot() the first snapshot}.
    *
    * @return The second snapshot
    */
   public Snapshot getSecondSnapshot() {
      return snapshotSelector.getSecondSnapshot();
   }

   @Override
   protected void addPages(List<ComparisonPage> pageList) {
      // The page is created here, so the snapshot getters would throw a NullPointerException if
      // called before addPages.
      snapshotSelector = new SnapshotSelectionView(this, requiresDifferentSnapshots());
      pageList.add(snapshotSelector);
   }

   @Override
   public void execute(ComparisonTask comparisonTask) throws CoreException {
      comparisonTask.start();
      // Identity comparison: the same Snapshot object chosen twice opens one session for both
      // steps instead of reading the file twice.
      if (getFirstSnapshot() == getSecondSnapshot()) {
         executeSingle(comparisonTask);
      }
      else {
         executePair(comparisonTask);
      }
      // Not reached if a step throws, so finish runs only after both steps complete.
      comparisonTask.finish();
   }

   @Override
   public void processStep(int step, ComparisonSession session) throws CoreException {
      // The superclass runs first, then the step hook. Only steps 0 and 1 are valid for a
      // two-snapshot comparison.
      super.processStep(step, session);
      switch (step) {
         case 0:
            onFirstComparison(session);
            break;
         case 1:
            onSecondComparison(session);
            break;

         default:
            // Any other step index is a programming error, not a user error.
            throw new AssertionError(step);
      }
   }

   /**
    * Overrideable, called when the first comparison is executed.
    *
    * @param session The comparison session
    */
   protected void onFirstComparison(ComparisonSession session) {
   }

   /**
    * Overrideable, called when the second comparison is executed.
    *
    * @param session The comparison session
    */
   protected void onSecondComparison(ComparisonSession session) {
   }

   @Override
   protected void fillRequest(ComparisonBuilder builder) {
      List<Snapshot> snapshots = builder.getSnapshots();
      // The order matters: index 0 is the first snapshot and index 1 the second. Both entries may
      // be the same object.
      snapshots.add(getFirstSnapshot());
      snapshots.add(getSecondSnapshot());
   }

   /**
    * Run the comparison for a single file for both snapshots.
    *
    * @param comparisonTask           The comparison task
    * @throws CoreException on error
    */
   private void executeSingle(ComparisonTask comparisonTask) throws CoreException {
      Snapshot snapshot = getFirstSnapshot();
      showReadingProgress(getWizard().getProgressPanel(), snapshot, comparisonTask);
      checkSnapshot(snapshot);
      ComparisonSession session = ComparisonSession.open(snapshot.getFile(),
                                                                  comparisonTask.getProgressMonitor(),
                                                                  this);
      try {
         // both steps run on the same session
         comparisonTask.processStep(0, session);
         comparisonTask.processStep(1, session);
      }
      finally {
         session.close();
      }
   }

   /**
    * Run the comparison for two files.
    *
    * @param comparisonTask           The comparison task
    * @throws CoreException on error
    */
   private void executePair(ComparisonTask comparisonTask) throws CoreException {
      executeSnapshot(comparisonTask, getFirstSnapshot(), 0);
      executeSnapshot(comparisonTask, getSecondSnapshot(), 1);
   }

   /**
    * Opens, processes and closes one session per snapshot, so only one snapshot file is open at a
    * time.
    */
   private void executeSnapshot(ComparisonTask comparisonTask,
                                Snapshot shot,
                                int step) throws CoreException {
      showReadingProgress(getWizard().getProgressPanel(), shot, comparisonTask);
      checkSnapshot(shot);
      ComparisonSession session = ComparisonSession.open(shot.getFile(),
                                                                  comparisonTask.getProgressMonitor(),
                                                                  this);
      try {
         comparisonTask.processStep(step, session);
      }
      finally {
         session.close();
      }
   }

}
