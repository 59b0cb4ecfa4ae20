/*
 * Toolbar action that asks its bound graph to fit its content into view. Its small and large zoom
 * icons are loaded once per class.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FitContentAction extends GraphAction
{
  private static final Icon largeIcon = IconLoader.load("zoom_fit_24.png");
  private static final Icon smallIcon = IconLoader.load("zoom_fit_16.png");

  public FitContentAction (GraphComponent graph)
  {
    super(graph);
    configure();
  }

  public FitContentAction()
  {
    configure();
  }

  private void configure()
  {
    putValue(Action.NAME, "Fit Content");
    putValue(Action.SHORT_DESCRIPTION, "Fit Content");
    putValue(Action.SMALL_ICON, smallIcon);
    // Stored under a custom "largeIcon" key instead of a standard Action key, so only code that
    // reads that key picks it up.
    putValue("largeIcon",largeIcon);
  }

  public void actionPerformed (ActionEvent e)
  {
    graph.fitContent();
  }
}
