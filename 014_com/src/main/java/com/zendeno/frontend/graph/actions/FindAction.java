/*
 * Toolbar action that starts a text search in its bound graph, using the same accelerator key as
 * the framework's quick search.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.FrameworkIcons;
import com.welneria.framework.gui.quicksearch.QuickSearchAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FindAction extends GraphAction
{
  public FindAction (GraphComponent graph)
  {
    super(graph);
    configure();
  }

  /**
   * Leaves graph unset, so setGraph must be called before the action fires, since actionPerformed
   * dereferences it.
   */
  public FindAction()
  {
    configure();
  }

  private void configure()
  {
    putValue(Action.NAME, "Find");
    putValue(Action.SMALL_ICON, FrameworkIcons.FIND_ICON);
    putValue(Action.SHORT_DESCRIPTION, "Find text in the current graph");
    putValue(Action.ACCELERATOR_KEY, QuickSearchAction.SHORTCUT);
  }

  public void actionPerformed (ActionEvent e)
  {
    graph.startSearch();
  }
}
