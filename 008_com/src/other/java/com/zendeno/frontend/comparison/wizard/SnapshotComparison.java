package com.zendeno.frontend.comparison.wizard;

import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonRunner;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;

import java.io.File;
import java.util.List;

/**
 * Generic base class for comparisons between two snapshots.
 */
public abstract class SnapshotComparison extends Comparison
{
  private SnapshotSelectionPage page;

  protected SnapshotComparison(ComparisonWizard wizard)
  {
    super(wizard);
  }

  @Override
  public boolean acceptsFiles(List<File> files)
  {
    // Only the count is checked here. More than two files pass, and only the first two are
    // compared with each other.
    if (files.size() < 2)
    {
      System.err.println("ERROR: Please specify 2 snapshots.");
      return false;
    }
    // File.equals compares abstract pathnames, so two different paths to the same file pass this
    // check.
    if (requiresDistinctSnapshots() && files.get(0).equals(files.get(1)))
    {
      System.err.println("ERROR: Please specify two different snapshots.");
      return false;
    }
    return true;
  }

  /**
   * Returns the wizard page for snapshot selection.
   */
  public SnapshotSelectionPage getPage()
  {
    return page;
  }

  /**
   * Returns the first snapshot selected on the wizard page.
   */
  public SnapshotFile getFirstSnapshot()
  {
    return page.getFirstSnapshot();
  }

  /**
   * Returns the second snapshot selected on the wizard page.
   */
  public SnapshotFile getSecondSnapshot()
  {
    return page.getSecondSnapshot();
  }

  @Override
  protected void createPages(List<ComparisonPage> pages)
  {
    // The page is created here, so getPage, getFirstSnapshot and getSecondSnapshot need
    // createPages to have run first.
    page = new SnapshotSelectionPage(this, requiresDistinctSnapshots());
    pages.add(page);
  }

  /**
   * Returns true if this comparison requires two distinct snapshots on the snapshot selection
   * wizard page.
   */
  public abstract boolean requiresDistinctSnapshots();

  @Override
  public void runComparison(ComparisonRunner runner) throws SnapshotException
  {
    runner.begin();
    // This is an identity check. When the same SnapshotFile object is picked twice, its file is opened
    // once and serves as both index 0 and index 1.
    if (getFirstSnapshot() == getSecondSnapshot())
      runPairedComparison(runner);
    else
      runSeparateComparisons(runner);
    runner.end();
  }

  @Override
  public void processSnapshot(int index, SnapshotSession session) throws SnapshotException
  {
    // The base class processes the snapshot before the per-index hook runs.
    super.processSnapshot(index, session);
    switch (index)
    {
      case 0:
        onFirstSnapshot(session);
        break;
      case 1:
        onSecondSnapshot(session);
        break;
      default:
        // A two-snapshot comparison only has indices 0 and 1. Any other index fails at once.
        throw new AssertionError(index);
    }
  }

  /**
   * Called after the first snapshot of the comparison has been processed. Override this method
   * to perform custom processing.
   */
  protected void onFirstSnapshot(SnapshotSession session)
  {
  }

  /**
   * Called after the second snapshot of the comparison has been processed. Override this method
   * to perform custom processing.
   */
  protected void onSecondSnapshot(SnapshotSession session)
  {
  }

  @Override
  protected void configureSnapshots(ComparisonInfo comparisonInfo)
  {
    // The order matters: the first snapshot goes in before the second, matching indices 0 and 1.
    List<SnapshotFile> snapshots = comparisonInfo.getSnapshots();
    snapshots.add(getFirstSnapshot());
    snapshots.add(getSecondSnapshot());
  }

  private void runPairedComparison(ComparisonRunner runner) throws SnapshotException
  {
    SnapshotFile snapshot = getFirstSnapshot();
    showProgress(getWizard().getProgressMonitor(), snapshot, runner);
    checkSnapshot(snapshot);
    SnapshotSession session = SnapshotSession.openWith(snapshot.getFile(), runner.getOpenFlags(), CommandSink.NONE, this);
    try
    {
      // One session is passed for both indices, so both passes read the same opened file.
      runner.processSnapshot(0, session);
      runner.processSnapshot(1, session);
    }
    finally
    {
      // The index is saved even when processing throws.
      session.saveIndex();
    }
  }

  private void runSeparateComparisons(ComparisonRunner runner) throws SnapshotException
  {
    // Each snapshot gets its own session. The second is opened only after the first has been
    // processed and its index saved.
    runSingleComparison(runner, getFirstSnapshot(), 0);
    runSingleComparison(runner, getSecondSnapshot(), 1);
  }

  private void runSingleComparison(ComparisonRunner runner, SnapshotFile snapshot, int index)
    throws SnapshotException
  {
    showProgress(getWizard().getProgressMonitor(), snapshot, runner);
    checkSnapshot(snapshot);
    SnapshotSession session = SnapshotSession.openWith(snapshot.getFile(), runner.getOpenFlags(), CommandSink.NONE, this);
    try
    {
      runner.processSnapshot(index, session);
    }
    finally
    {
      session.saveIndex();
    }
  }
}
