/*
 * Base for heap walker views that show the object graph. It supplies the graph title, a one-column
 * MigLayout with a top-aligned header row and a growing second row, and a header holding the
 * title, a header component and an explanatory wrapped label. Subclasses get an empty prepareView,
 * and isGraphVisible returns true.
 */
package com.zendeno.frontend.heap.view;

import com.welneria.framework.gui.WrappedLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.base.NoticeOwner;
import com.zendeno.frontend.views.heapwalker.base.ViewContext;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ObjectGraphPanel extends ViewContext 
{
  protected ObjectGraphPanel(NoticeOwner owner, boolean restorePreviousView)
  {
    super(owner, restorePreviousView);
  }

  @Override
  protected String getTitle()
  {
    return FrontendMessages.getMessage("heap.walker.object.graph.title");
  }

  @Override
  protected String getColumnConstraints()
  {
    return "[grow]";
  }

  @Override
  protected String getRowConstraints()
  {
    return "[align top]unrel[grow]";
  }

  @Override
  protected void addHeader(JPanel headerPanel, JLabel titleLabel)
  {
    headerPanel.add(titleLabel, "split 2, gaptop 2");
    headerPanel.add(getHeaderComponent(), "gapleft 5");
    headerPanel.add(new WrappedLabel(
        FrontendMessages.getText(
            "heap.walker.graph.label",
            "The object graph is not cleared when the current object set is changed. "+
            "You can add objects from different object sets and explore their relationships "+
            "and connections.")), 
        "newline, grow, aligny top, gapbottom para");
  }

  @Override
  public void prepareView()
  {
  }

  @Override
  protected boolean isGraphVisible()
  {
    return true;
  }
  
}
