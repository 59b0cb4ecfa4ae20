/*
 * Menu action for choosing a graph layout. It holds an integer layout type, takes its name from
 * that type, and reports itself to a LayoutListener when fired.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LayoutAction extends AbstractAction
{
  private LayoutListener listener;
  private int layoutType;

  public interface LayoutListener
  {
    public void onLayoutSelected(LayoutAction layout);
  }

  public LayoutAction(LayoutListener listener, int layoutType)
  {
    this.listener = listener;
    this.layoutType = layoutType;

    // Any type outside 1 to 4 leaves the name empty; for example, type 2 gives "Organic Layout".
    String s = "";
    switch (layoutType)
    {
      case 1:
      {
        s = "Hierarchic Layout";
        break;
      }

      case 2:
      {
        s = "Organic Layout";
        break;
      }

      case 3:
      {
        s = "Orthogonal Layout";
        break;
      }

      case 4:
      {
        s = "Hierarchic Layout (Top To Bottom)";
        break;
      }

    }

    putValue(Action.NAME, s);

    putValue(Action.SMALL_ICON, IconLoader.LAYOUT_ICON);
  }

  public int getLayoutType()
  {
    return layoutType;
  }

  public void actionPerformed(ActionEvent e)
  {
    // Passes this action so the listener can read the chosen type through getLayoutType.
    listener.onLayoutSelected(this);
  }
}
