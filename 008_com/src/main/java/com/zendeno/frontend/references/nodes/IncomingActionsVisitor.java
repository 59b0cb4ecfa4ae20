/*
 * Adds menu entries for the incoming-references view. After the base visitor's entries, visit
 * appends the view's detail and restrict actions at normal priority, then a separator. It casts
 * getView() back to IncomingReferencesView to reach those actions.
 */
package com.zendeno.frontend.references.nodes;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class IncomingActionsVisitor extends AbstractActionsVisitor
{
  public IncomingActionsVisitor(IncomingReferencesView view)
  {
    super(view);
  }
  
  public void visit(MenuBuilder builder)
  {
    super.visit(builder);
    IncomingReferencesView incomingView = (IncomingReferencesView) getView();

    builder.addAction(incomingView.getDetailAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(incomingView.getRestrictAction(), MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
  }
}
