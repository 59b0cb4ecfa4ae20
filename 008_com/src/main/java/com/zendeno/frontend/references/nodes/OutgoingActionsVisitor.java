/*
 * Adds menu entries for the outgoing-references view. After the base visitor's entries, visit
 * appends the view's restrict and snippet actions at normal priority, then a separator. It casts
 * getView() back to OutgoingReferencesView to reach those actions.
 */
package com.zendeno.frontend.references.nodes;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class OutgoingActionsVisitor extends AbstractActionsVisitor
{
  public OutgoingActionsVisitor(OutgoingReferencesView view)
  {
    super(view);
  }

  public void visit(MenuBuilder builder)
  {
    super.visit(builder);
    OutgoingReferencesView outgoingView = (OutgoingReferencesView) getView();

    builder.addAction(outgoingView.getRestrictAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(outgoingView.getSnippetAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
  }
}
