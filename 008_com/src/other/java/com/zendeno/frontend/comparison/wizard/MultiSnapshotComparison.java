/*
 * Runs a comparison over the snapshots picked on a SelectSnapshotsPage that it adds to the wizard.
 * The page's selected-only flag decides whether the project's selected or all snapshots are used,
 * both for the run and for filling ComparisonInfo. Each snapshot is opened in turn and passed to
 * the runner with its list position as index.
 */
package com.zendeno.frontend.comparison.wizard;

import com.sylanex.core.wizard.ProgressMonitor;
import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonRunner;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotSelection;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;

import java.io.File;
import java.util.List;

/**
 * Base class for comparisons that operate on any number of snapshots. The snapshots that are used for
 * the comparison are selected on a wizard page.
 */
public abstract class MultiSnapshotComparison extends Comparison
{
  private SelectSnapshotsPage listPage;

  protected MultiSnapshotComparison(ComparisonWizard wizard)
  {
    super(wizard);
  }

  @Override
  public boolean acceptsFiles(List<File> files)
  {
    // Fewer than two files are refused with a message on standard error, and any count from two
    // upward is accepted.
    if (files.size() < 2)
    {
      System.err.println("ERROR: Please specify at least 2 snapshots.");
      return false;
    }
    return true;
  }

  @Override
  public void runComparison(ComparisonRunner runner) throws SnapshotException
  {
    ProgressMonitor progressMonitor = getWizard().getProgressMonitor();
    runner.begin();
    List<SnapshotFile> snapshots = getSnapshots();
    // Snapshots are handled one at a time in list order, so for three snapshots the runner sees
    // indexes 0, 1 and 2 between begin and end.
    for (int i = 0; i < snapshots.size(); i++)
    {
      SnapshotFile snapshot = snapshots.get(i);
      showProgress(progressMonitor, snapshot, runner);
      checkSnapshot(snapshot);
      SnapshotSession session = SnapshotSession.openWith(snapshot.getFile(), runner.getOpenFlags(), CommandSink.NONE, this);
      try
      {
        runner.processSnapshot(i, session);
      }
      finally
      {
        // The index is saved even when processSnapshot throws, and the exception then leaves the
        // loop before end is called.
        session.saveIndex();
      }
    }
    runner.end();
  }

  @Override
  protected void configureSnapshots(ComparisonInfo comparisonInfo)
  {
    comparisonInfo.getSnapshots().addAll(getSnapshots());
  }

  @Override
  protected void createPages(List<ComparisonPage> pages)
  {
    listPage = new SelectSnapshotsPage(this);
    pages.add(listPage);
  }

  /**
   * Reads listPage, which is set only once createPages has run; getSnapshots has the same
   * precondition.
   */
  protected boolean isSelectionRestricted()
  {
    return listPage.isSelectedOnly();
  }

  /**
   * Returns the list of snapshots selected on the wizard page of this wizard.
   *
   * @return the list of snapshots.
   */
  protected List<SnapshotFile> getSnapshots()
  {
    SnapshotSelection snapshotSelection = getWizard().getMainWindow().getProject().getSnapshotSelection();
    return listPage.isSelectedOnly() ? snapshotSelection.getSelectedSnapshots() : snapshotSelection.getAllSnapshots();
  }
}
