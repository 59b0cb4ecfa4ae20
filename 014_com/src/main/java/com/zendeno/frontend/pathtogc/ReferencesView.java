/*
 * Contract for a references view: expanding and collapsing, filtering by heap walker state
 * snapshots, grouping, toolbar and popup-menu entries, refresh and clearing. Extending
 * ObjectInfoProvider, every view also reports the ClassData of its current object.
 */
package com.zendeno.frontend.pathtogc;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.modules.heapwalker.state.StateSnapshot;
import com.zendeno.frontend.widgets.AutoUpdatable;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPopupMenu;

public interface ReferencesView extends ObjectInfoProvider {
  void setExpanded(boolean expanded);
  void setFilter(StateSnapshot snapshot);
  void removeFilter(StateSnapshot snapshot);
  void expandAll();
  void collapseAll();
  Action getCopyAction();
  void populateMenu(JPopupMenu menu);
  String getTitle();
  void setGrouped(boolean grouped);
  boolean isGrouped();
  void addToolBar(Box box);
  void removeToolBar(Box box);
  void refresh();
  void clearContent();
  AutoUpdatable<SessionFrame> getSession();

  /**
   * Does nothing by default; implementations override it to react when the view is activated.
   */
  default void activated() {
  }
}
