/*
 * Renders a row of the reference tree with four labels: retained size with a bar icon, name, icon
 * and description. For each node, updateText fills the first column before the superclass fills
 * the rest. The shared ProportionScale is pointed at the row's object, so the bar matches the
 * text. Sizes appear only for single-path references while the retained-size bar setting is on,
 * and the percentage base is either the top-level object or the whole snapshot.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references3.AbstractReferenceRenderer;
import com.zendeno.frontend.heapwalker.references3.ReferenceNode;
import com.zendeno.frontend.heapwalker.references3.ReferenceViewContext;
import com.zendeno.session.view.ReferencesView;
import com.zendeno.chart.options.HeapSummaryMode;

import java.text.DecimalFormat;

public class PercentColumnModel extends AbstractReferenceRenderer {
  /**
   * One decimal with a leading zero, e.g. 25 shows as "25.0"; HeapPercentFooter uses this format
   * too.
   */
  public static final DecimalFormat percentFormat = new DecimalFormat("#0.0");

  private static final int COLUMN_COUNT = 4;
  private static final int FIRST_COLUMN = 0;
  private static final int SECOND_COLUMN = 1;
  private static final int THIRD_COLUMN = 2;
  private static final int FOURTH_COLUMN = 3;

  private ProportionScale sizeModel;

  public PercentColumnModel(HeapWalkerView owner, ReferenceViewContext context) {
    super(owner, context, COLUMN_COUNT);
    // One scale instance serves every row, so it is set again for every node before painting.
    sizeModel = new ProportionScale();
    // The bar is the icon of the first (retained size) label.
    getLabels()[FIRST_COLUMN].setIcon(sizeModel);
  }
  
  @Override
  protected int getNameIndex() {
    return SECOND_COLUMN;
  }

  @Override
  protected int getIconIndex() {
    return THIRD_COLUMN;
  }

  @Override
  protected int getDescriptionIndex() {
    return FOURTH_COLUMN;
  }

  @Override
  protected void updateNode(ReferenceNode node) {
    updateText(node);
    super.updateNode(node);
  }

  private void updateText(ReferenceNode node) {
    HeapItemDump io = node.getObject();
    ReferencesView summary = getSettings();
    // Only dominating (single path) references carry a retained size within the top object.
    if (summary.isRetainedSizeBar() && node.isSinglePath()) {
      long totalSize;
      if (summary.getPercentageBase() == HeapSummaryMode.TOP_LEVEL_OBJECT)
        totalSize = getParentObject(node).getRetainedOffset();
      else {
        HeapWalkerView tree = getOwner();
        totalSize = tree.getSnapshotSet().getTotalSize();
      }

      sizeModel.setObject(io);
      sizeModel.setTotalSize(totalSize);

      StringBuilder buf = new StringBuilder();
      long s = io.getRetainedOffset();
      ValueFormatter.appendValue(buf, s, CallTree.SIZE, summary.getUnit());
      // The percentage is skipped when the base is zero; e.g. 250 of 1000 bytes gives " (25.0%)".
      if (totalSize > 0)
        buf.append(" (").append(percentFormat.format((100.0 * s)/totalSize)).append("%)");
      buf.append(' ');
      getTexts()[FIRST_COLUMN] = buf.toString();
    }
    else {
      // Clearing the object makes the bar report no value for this row.
      sizeModel.setObject(null);
      getTexts()[FIRST_COLUMN] = "";
    }
  }

  private HeapItemDump getParentObject(ReferenceNode node) {
    // Index 1 of the path is the top-level object node directly below the root, and it must be an
    // ObjectTreeNode.
    ObjectTreeNode parentNode = (ObjectTreeNode) node.getPath()[1];
    return parentNode.getObject();
  }
  
  private ReferencesView getSettings() {
    return ((FrontendFrame) getOwner().getSession()).getSession2().getReferencesView();
  }

  @Override
  protected boolean isReversed() {
    return true;
  }
}
