/*
 * Base for comparisons of two snapshots that add a thread selection page and a call time parameter
 * page to the pages from TwoSnapshotComparison. When each snapshot is loaded, its threads are
 * collected and handed to the selection page as the first or second value list. fillData,
 * addFeatures and checkProperties first delegate to the superclass and then to both pages, so data
 * entries, export options and property checks come in the same page order. Subclasses provide the
 * parameter page through createOptions and can add pages through addExtraOptions.
 */
package com.zendeno.frontend.comparison.threads;

import com.zendeno.core.model2.ThreadHistoryEntry;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.TwoSnapshotComparison;
import com.zendeno.frontend.comparison2.ViewParametersPage;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.threads.selector.ThreadCellRenderer;
import com.zendeno.frontend.threads.selector.ThreadSelection;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class ThreadSelectionComparison extends TwoSnapshotComparison {
  public static final String FIRST_THREAD_SELECTION_KEY = "firstThreadSelection";
  public static final String SECOND_THREAD_SELECTION_KEY = "secondThreadSelection";

  /**
   * Holds the thread selections for both snapshots, despite its name.
   */
  private ThreadSelectionSpec firstThreadSelection;
  private ViewParametersPage callTimeOptions;

  protected ThreadSelectionComparison(ComparisonWizard wizard) {
    super(wizard);
  }

  @Override
  protected void createPages(List pages) {
    super.createPages(pages);

    // Extra pages from subclasses are added before the thread selection and parameter pages.
    addExtraOptions(pages);

    firstThreadSelection = new ThreadSelectionSpec(this, false);
    callTimeOptions = createOptions();

    pages.add(firstThreadSelection);
    pages.add(callTimeOptions);
  }

  protected void addExtraOptions(List pages) {
  }

  @Override
  protected void fillData(ComparisonData data) {
    super.fillData(data);

    // When isUsingCustom is true, one entry with no suffix is written; otherwise each snapshot
    // gets its own entry.
    boolean allCustomizedSelected = firstThreadSelection.isUsingCustom();
    addThreadSelectionEntry(data, FIRST_THREAD_SELECTION_KEY, (ThreadSelection) firstThreadSelection.getFirstSelection(),
                            allCustomizedSelected ? "" : " for snapshot 1");
    if (!allCustomizedSelected) {
      addThreadSelectionEntry(data, SECOND_THREAD_SELECTION_KEY, (ThreadSelection) firstThreadSelection.getSecondSelection(),
                              " for snapshot 2");
    }
    // The parameter page adds its own entries after the thread selections.
    callTimeOptions.compare(data);
  }

  @Override
  public int count() {
    // Sets the bit with value 2 in the superclass count, so 1 becomes 3 while 2 and 3 stay the
    // same.
    return 2 | super.count();
  }

  @Override
  protected void addFeatures(List items) {
    super.addFeatures(items);

    firstThreadSelection.addOptions(items);
    callTimeOptions.addExtraPages(items);
  }

  @Override
  public boolean checkProperties(Properties properties, ReportFormat reportFormat) {
    // Short-circuit order: the thread selection is loaded only if the superclass check passed, and
    // parameters are checked only if that load succeeded.
    return super.checkProperties(properties, reportFormat) &&
           firstThreadSelection.loadSettings(properties) &&
           callTimeOptions.validateParameters(properties, reportFormat);
  }

  private void addThreadSelectionEntry(ComparisonData data, String key, ThreadSelection threadSelection, String suffix) {
    // The selection must not be null, since its value is read for the icon.
    data.getEntries().put(key, new ComparisonEntry("Thread selection" + suffix, threadSelection,
                                                   ThreadCellRenderer.getIcon(threadSelection.getValue())));
  }

  protected abstract CallTimeComparisonPage createOptions();

  @Override
  public boolean canAnalyze() {
    return true;
  }

  @Override
  protected void onFirstResult(SnapshotLoader result) {
    super.onFirstResult(result);

    // Threads of the first snapshot become the first value list of the selection page;
    // onSecondResult does the same for the second snapshot.
    firstThreadSelection.setFirstValue(collectThreadNames(result));
  }

  @Override
  protected void onSecondResult(SnapshotLoader result) {
    super.onSecondResult(result);

    firstThreadSelection.setSecondValue(collectThreadNames(result));
  }

  private List collectThreadNames(SnapshotLoader result) {
    List threadNames = new LinkedList();

    // Threads are loaded into the snapshot's data store before its thread statistics are read.
    result.loadThreads();
    Iterator threadHistory = result.getDataStore().getThreadStats().iterator();
    while (threadHistory.hasNext()) {
      ThreadHistoryEntry entry = (ThreadHistoryEntry) threadHistory.next();
      // Collects the getThreadInfo value of each thread history entry, in iteration order.
      threadNames.add(entry.getThreadInfo());
    }

    return threadNames;
  }

}
