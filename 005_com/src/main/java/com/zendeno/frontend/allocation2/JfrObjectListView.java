/*
 * All-objects view for JFR live objects with liveness switching turned off. After each refresh it
 * recomputes the tree and flat model totals in non-live mode, leaving out the host's recorded
 * classes and using an empty traced set.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewType;

import java.util.HashSet;
import java.util.Set;

public class JfrObjectListView extends AllObjectsView {
  public JfrObjectListView(MemorySection section) {
    super(section, ViewType.JFR_LIVE_OBJECTS);
  }

  @Override
  protected void onRefreshed() {
    super.onRefreshed();
    Set excluded = getHost().getRecordedClasses();
    getTreeModel5().updateTotals(false, excluded, new HashSet());
    ((ClassAllocationModel) getTableModel()).updateTotals(false, excluded, new HashSet());
  }

  @Override
  public boolean isLivenessDisabled() {
    return true;
  }
}
