/*
 * Renders cells of the outgoing references tree and fills its legend. Each cell is dispatched by
 * node type: field rows and primitive element rows have their own renderers, and all other rows
 * use the base rendering. Legend entries are added in this order: two expand hints, then the
 * outgoing reference icon entry, then the base class entries.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import java.awt.Component;

import javax.swing.JTree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.tree.legend.entries.ModelList;
import com.zendeno.frontend.ui.tree.legend.entries.TreeHelper;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.treeview.NodeUtils;

public class LegendRenderer extends TreeBaseRenderer {

  /**
   * Three icon slots are passed to the base constructor. The three index getters map the first,
   * second and third slots to 0, 1 and 2.
   */
  private static final int LEGEND_ICON_COUNT = 3;
  private static final int FIRST_ICON_INDEX = 0;
  private static final int SECOND_ICON_INDEX = 1;
  private static final int THIRD_ICON_INDEX = 2;

  private FieldNodeRenderer fieldRenderer;
  private PrimitiveChunkRenderer elementRenderer;

  public LegendRenderer(HeapWalkerView context, ChildDataModel dataModel) {
    super(context, dataModel, LEGEND_ICON_COUNT);
    fieldRenderer = new FieldNodeRenderer(context);
    elementRenderer = new PrimitiveChunkRenderer();
  }

  @Override
  protected int getFirstIconIndex() {
    return FIRST_ICON_INDEX;
  }

  @Override
  protected int getSecondIconIndex() {
    return SECOND_ICON_INDEX;
  }

  @Override
  protected int getThirdIconIndex() {
    return THIRD_ICON_INDEX;
  }

  @Override
  protected boolean allowsSelection() {
    return false;
  }

  @Override
  protected Component renderCell(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus) {
    // FieldNode and PrimitiveChunkNode rows bypass the base rendering entirely. Any other value,
    // including TextNode rows, falls through to super.renderCell.
    if (value instanceof FieldNode) {
      return fieldRenderer.getTreeCellRendererComponent(
          tree, value, sel, expanded, leaf, row, hasFocus);
    }
    if (value instanceof PrimitiveChunkNode) {
      return elementRenderer.getTreeCellRendererComponent(
          tree, value, sel, expanded, leaf, row, hasFocus);
    }
    return super.renderCell(tree, value, sel, expanded, leaf, row, hasFocus);
  }

  @Override
  public void addLegendEntries(ModelList model) {
    // The expand hints go in before the reference entry and before everything the base class adds,
    // which fixes their position at the top of the legend.
    NodeUtils.addExpandHints(model, getExpandHint(0), getExpandHint(1));
    model.add(
        TreeHelper.createEntry(
            referenceIcon,
            FrontendMessages.getMessage("legend.outgoing.reference"),
            "The parent node holds a reference to the object described after this icon. The reference mechanism is described in front of the icon."));
    super.addLegendEntries(model);
  }

  /**
   * sizeIndex feeds the {0,choice} pattern: 0 selects the object wording and 1 selects the class
   * wording. That is why the two hints are built with 0 and 1.
   */
  private String getExpandHint(int sizeIndex) {
    return FrontendMessages.buildHtml(
            "legend.expand.outgoing.reference",
            "When you expand the node, you can follow <b>outgoing reference chains</b> originating from this {0,choice,0#object|1#class}.")
        .format(sizeIndex);
  }

  /**
   * No legend work is needed at begin, end or refresh for this renderer.
   */
  @Override
  public void onLegendBegin(ModelList model) {}

  @Override
  public void onLegendEnd(ModelList model) {}

  @Override
  public void onLegendRefresh(ModelList model) {}

  /**
   * Shows or hides legend component 0 of the base renderer, leaving the other entries visible.
   */
  public void setExpandHintVisible(boolean visible) {
    getLegendComponent(0).setVisible(visible);
  }
}
