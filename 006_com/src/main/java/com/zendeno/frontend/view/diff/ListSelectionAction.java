package com.zendeno.frontend.view.diff;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.export.PackageFilterPanel;
import com.zendeno.frontend.export.TokenFilter;
import com.zendeno.session.ConfigStore;

import java.util.List;

import javax.swing.JComponent;

/**
 * Package filter panel for a comparison frame; a newly chosen filter is applied to the owning
 * frame.
 */
public class ListSelectionAction extends PackageFilterPanel {
  public ListSelectionAction(SnapshotComparisonFrame frame, JComponent parent) {
    super(frame, parent);
  }
  
  @Override
  protected void applyPackageFilter(TokenFilter newFilter) {
    ((SnapshotComparisonFrame) getProfiledJvm()).setFilter(newFilter);
  }

  /**
   * Persists the names in the global config store's view filters, under the current filter key.
   */
  @Override
  protected boolean applyFilters(List packageNames) {
    // ExtraSettings' one ViewFilters (named getMemory); updateFilters as GlobalFilterPanel does for the session's filters.
    return ConfigStore.getInstance().getExtraStore().getMemory().updateFilters(getCurrentKey(), packageNames);
  }
}
