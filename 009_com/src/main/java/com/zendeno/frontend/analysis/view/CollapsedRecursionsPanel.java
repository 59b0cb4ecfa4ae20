/*
 * Panel for the collapsed-recursion result: it reports how many recursions were collapsed,
 * supplies an explanatory description with a default text, and places a recursion icon ahead of
 * the inherited layout.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.CollapsedRecursions;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.common.view.component.Icons;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;

import javax.swing.JLabel;

public class CollapsedRecursionsPanel extends AnalysisPanel<CollapsedRecursions.Result>
{

  public CollapsedRecursionsPanel(FrontendFrame frame, ProfileModel model, CollapsedRecursionsAnalysis analysisView)
  {
    super(frame, model, analysisView);
  }

  @Override
  protected String createDescription(CollapsedRecursions.Result result)
  {
    // The collapse count from the result is inserted as a bold argument of the message.
    return CommonViewsMessages.getBoldArgumentsHtml("0.recursions.were.collapsed", result.getCount());
  }

  @Override
  protected String getDescriptionText()
  {
    return CommonViewsMessages.getHtml("collapsed.recursions.description",
          "If a node is found that has already been called in the same call stack, "
          + "the descendant nodes of the call tree are merged into that parent node. "
          + "Nodes with recursive calls and merged nodes are indicated separately."
          + "<p>It is not necessary that the intermediate nodes form a repeating sequence.</p>");
  }

  @Override
  protected void layoutComponents()
  {
    // Added before super.layoutComponents() so the icon precedes the inherited components in the
    // panel.
    add(new JLabel(Icons.RECURSION), "spanx, split");
    super.layoutComponents();
  }
}
