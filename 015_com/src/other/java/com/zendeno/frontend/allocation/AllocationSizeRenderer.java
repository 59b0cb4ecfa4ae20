/*
 * Size renderer for allocation hot spot views that shows differences, taking the diff text from
 * the view's formatDifference and the base value from its getPreviousTotal.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.painter.BarPainter;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.views.calltree.tracking.SizeDiffRenderer;

import javax.swing.tree.TreeCellRenderer;

public class AllocationSizeRenderer extends SizeDiffRenderer {
  /**
   * The same view that is passed to the base constructor, kept here with the hot spot view type
   * for the two delegating methods.
   */
  private AllocationHotSpotView sizeProvider;

  public AllocationSizeRenderer(AllocationHotSpotView action, BarPainter sizeInfoProvider,
      TreeCellRenderer listener) {
    super(action, sizeInfoProvider, listener);

    sizeProvider = action;
  }

  @Override
  protected String getDiffText(CallTree node) {
    return sizeProvider.formatDifference(node);
  }

  @Override
  protected long getBaseValue(CallTree node) {
    return sizeProvider.getPreviousTotal(node);
  }
}
