/*
 * Callbacks for a section being added, removed, updated or selected, plus the node highlighting
 * inherited from TreeNodeHighlighter.
 */
package com.zendeno.frontend.treelegend;

public interface TreeLegendListener extends TreeNodeHighlighter {
  void onSectionAdded(LegendSection section);
  void onSectionRemoved(LegendSection section);
  void onSectionUpdated(LegendSection section);
  void onSectionSelected(LegendSection section);
}
