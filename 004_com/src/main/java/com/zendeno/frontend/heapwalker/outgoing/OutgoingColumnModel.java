/*
 * Adds the view's restrict and snippet menus and a separator to the header actions, after the base
 * columns, all in the default section.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.actions.ActionGroup;

public class OutgoingColumnModel extends ColumnModelBase {

  public OutgoingColumnModel(OutgoingReferencesView view) {
    super(view);
  }

  @Override
  public void addHeaderColumns(ActionGroup view) {
    super.addHeaderColumns(view);
    // The cast holds because the constructor accepts only an OutgoingReferencesView.
    OutgoingReferencesView outView = (OutgoingReferencesView) getView();
    view.add(outView.getRestrictMenu(), ActionGroup.DEFAULT_SECTION);
    view.add(outView.getSnippetMenu(), ActionGroup.DEFAULT_SECTION);
    view.addSeparator(ActionGroup.DEFAULT_SECTION);
  }
}
