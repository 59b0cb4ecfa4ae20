/*
 * Keeps a comparison window's comparison views in a local list and also as tabs of the inherited
 * view context, which shows the empty-state placeholder while none exist. Adding a view registers
 * it under its builder's name and description, selects it and refreshes. Removing a view, either
 * directly or by closing its item, drops the tab first, then the list entry, and then refreshes.
 * Lookups either read the selected view or scan every view for a given snapshot.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.comparison.ui.ComparisonBuilder;
import com.zendeno.frontend.comparison.ui.ComparisonView;
import com.zendeno.frontend.frame.view.ViewContext;
import com.zendeno.frontend.frame.view.ViewPanel;

import java.util.LinkedList;
import java.util.List;

public class ComparisonList extends ViewContext<TreeContext> {

  /**
   * One shared placeholder instance is passed to the super constructor of each list.
   */
  public static final EmptyStateProvider EMPTY_STATE =
    new EmptyStateProvider();

  private List<ComparisonView> comparisons = new LinkedList<ComparisonView>();

  public ComparisonList(TreeContext controller) {
    super(controller, EMPTY_STATE);
    // initialize runs only after the super constructor has received the controller and the
    // placeholder.
    initialize();
  }

  @Override
  public String getSettingsKey() {
    return TreeContext.SETTINGS_KEY;
  }

  public void addComparison(ComparisonView comparison) {
    comparisons.add(comparison);

    ComparisonBuilder comparisonContent = comparison.getComparison();
    addView(comparisonContent.getName(),
        comparisonContent.getDescription(), comparison);
    // Selecting the new view makes it the one that indexInComparison reads.
    selectView(comparison);

    update();
  }

  public void removeComparison(ComparisonView comparison) {
    removeView(comparison);

    comparisons.remove(comparison);
    
    update();
  }

  public List<ComparisonView> getComparisons() {
    return comparisons;
  }

  public void updateComparison(ComparisonView comparison) {
    renameView(comparison.getComparison().getName(),
        comparison);
  }

  @Override
  protected void onItemClosed(ViewPanel<TreeContext> item) {
    ComparisonView comparison = (ComparisonView)item;
    removeComparison(comparison);
  }

  /**
   * Returns the zero-based position of snap in the selected comparison. It returns -1 when nothing
   * is selected or the snapshot is not part of that comparison.
   */
  public int indexInComparison(Snapshot snap) {
    ComparisonView comp = getSelectedComparison();
    if (comp == null)
      return -1;
    return comp.getComparison().getSnapshots().indexOf(snap);
  }

  public ComparisonView getSelectedComparison() {
    return (ComparisonView)getSelectedView();
  }

  /**
   * Builds a fresh list each call, kept in the order the comparisons were added.
   */
  public List<ComparisonView> getComparisonsContaining(Snapshot snap) {
    List<ComparisonView> list = new LinkedList<ComparisonView>();
    for (ComparisonView comparison : comparisons) {
      if (comparison.getComparison().getSnapshots().contains(snap))
        list.add(comparison);
    }
    return list;
  }
}
