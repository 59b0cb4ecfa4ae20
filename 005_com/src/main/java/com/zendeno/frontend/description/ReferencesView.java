/*
 * Specializes the reference-chain description section for the plain references view; it passes the
 * nodes, context, view type and root selection straight to the superclass and only supplies the
 * title prefix and kind key.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.views.heapwalker.panels.references.ReferenceViewType;
import com.zendeno.frontend.references.view.RootSelectionModel;
import com.zendeno.frontend.references.view.SelectedNode;

import java.util.List;

public class ReferencesView extends ReferenceChainSection {
  public ReferencesView(List<SelectedNode> nodes, DescriptionContext context, ReferenceViewType viewType, RootSelectionModel rootSelection) {
    super(nodes, context, viewType, rootSelection);
  }

  @Override
  protected String titlePrefix() {
    // An empty string adds nothing in front of the title.
    return "";
  }

  @Override
  public String getKind() {
    return "references";
  }
}
