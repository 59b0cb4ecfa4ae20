/*
 * Draws inspection tree nodes with their labels. Leaves show the inspection icon and categories
 * show folder icons, while a node whose parameter panel reports CALCULATED shows the calculated
 * icon instead.
 */
package com.zendeno.frontend.inspection;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;
import javax.swing.JTree;

public class InspectionTreeCellRenderer
  extends HighlightTreeCellRenderer
{
  private static final Icon INSPECTION_ICON = FrontendUtil.loadImage("inspection_16.png");
  private static final Icon CALCULATED_ICON = FrontendUtil.loadImage("inspection_calculated_16.png");
  
  public InspectionTreeCellRenderer()
  {
    setLeafIcon(INSPECTION_ICON);
    setClosedIcon(IconLoader.folderClosedIcon16);
    setOpenIcon(IconLoader.folderOpenIcon16);
  }
  
  @Override
  protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    StyledLabelBuilder sb = new StyledLabelBuilder();
    String text = value.toString();
    // A null label leaves the builder empty rather than appending text.
    if (text != null) {
      sb.add(text);
    }
    // Only InspectionNode has a handler; category nodes and uncalculated inspections keep the
    // icons set up in the constructor.
    if (((value instanceof InspectionNode)) && (((InspectionNode)value).getHandler().getStatus() == InspectionStatus.CALCULATED)) {
      setIcon(CALCULATED_ICON);
    }
    // Clears earlier style ranges before applying the new text, so styles from a previously
    // rendered row do not carry over.
    clearStyleRanges();
    sb.configure(this);
  }
}
