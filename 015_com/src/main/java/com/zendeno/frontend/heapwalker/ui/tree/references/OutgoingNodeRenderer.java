/*
 * Renders each row of the outgoing-reference tree, choosing a renderer by node type: field value
 * nodes go to a ReferenceRenderer, primitive array chunk nodes go to a PrimitiveArrayRenderer, and
 * all other nodes go to the base class. The three column constants set the child, size and name
 * columns, and their count is passed to the base constructor. The help content adds an
 * outgoing-reference description and icon entry before the base entries, and it leaves the
 * details, footer and hint sections empty.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.zendeno.frontend.common.ui.tree.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.heapwalker.ui.HeapWalkerPanel;
import com.zendeno.frontend.heapwalker.ui.tree.references.help.TreeHelp;

import java.awt.Component;

import javax.swing.JTree;

public class OutgoingNodeRenderer extends AbstractNodeRenderer
{
  /**
   * Passed to the base class as the column count, so the three index constants below must stay
   * within 0 to 2.
   */
  private static final int TYPE_COUNT = 3;

  private static final int TYPE_ZERO = 0;

  private static final int TYPE_ONE = 1;

  private static final int TYPE_TWO = 2;

  /**
   * Both delegate renderers are built once per instance and reused for every cell they paint.
   */
  private ReferenceRenderer referenceRenderer;

  private PrimitiveArrayRenderer arrayRenderer;

  public OutgoingNodeRenderer(HeapWalkerPanel hwPanel, ReferenceModel tableModel)
  {
    super(hwPanel, tableModel, TYPE_COUNT);

    referenceRenderer = new ReferenceRenderer(hwPanel);
    arrayRenderer = new PrimitiveArrayRenderer();
  }

  @Override
  protected int getChildColumn()
  {
    return TYPE_ZERO;
  }

  @Override
  protected int getSizeColumn()
  {
    return TYPE_ONE;
  }

  @Override
  protected int getNameColumn()
  {
    return TYPE_TWO;
  }

  @Override
  protected boolean showsValues()
  {
    return false;
  }

  @Override
  protected Component getRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                           boolean hasFocus)
  {
    // Only these two node types are diverted, and a field value node is matched before a chunk
    // node.
    if (value instanceof FieldValueNode)
    {
      return referenceRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
    else if (value instanceof PrimitiveArrayChunkNode)
    {
      return arrayRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
    else
    {
      return super.getRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
  }

  @Override
  public void addTooltipContent(HelpBuilder content)
  {
    TreeHelp.addDescription(content, "When you expand the node, you can follow <b>outgoing reference chains</b> originating from " +
        "this object.");
    // The icon field is inherited, so this entry shows the same icon the base renderer uses.
    content.add(HelpText.create(icon, "Outgoing reference", "The parent node holds a reference to the object described " +
        "after this icon. The reference mechanism is described in front of the icon."));
    // Called last so the base class's entries follow the two outgoing-specific ones.
    super.addTooltipContent(content);
  }

  /**
   * Empty overrides leave the details, footer and hint sections blank for outgoing nodes.
   */
  @Override
  public void addNodeDetails(HelpBuilder content)
  {
    // nothing
  }

  @Override
  public void addFooter(HelpBuilder content)
  {
    // nothing
  }

  @Override
  public void addHint(HelpBuilder content)
  {
    // nothing
  }



  public void setHeaderVisible(boolean headerVisible) {
    // Only the child column, at index 0, is shown or hidden, and the size and name columns are
    // untouched.
    getColumnComponent(TYPE_ZERO).setVisible(headerVisible);
  }
}
