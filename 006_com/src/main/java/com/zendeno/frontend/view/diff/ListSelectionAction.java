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
    ((SnapshotComparisonFrame) getOwner()).setFilter(newFilter);
  }

  /**
   * Persists the names through the global config store, using the parent component for any dialog.
   */
  @Override
  protected boolean storePackageNames(List packageNames) {
    return ConfigStore.getInstance().getExtraStore().getPackageFilters().storePackageNames(getParentComponent(), packageNames);
  }
}
