/*
 * Popup for a flame graph node that adds a statistics panel below the base content and flattens
 * copied text onto one line.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameGraphPopup;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.StatsPanel;

import java.util.Arrays;
import java.util.stream.Collectors;

public class FlameGraphDetailView extends FlameGraphPopup<StackNode> {
  private StatsPanel detailView;

  public FlameGraphDetailView(FlameGraphView panel) {
    super(panel);
  }

  /**
   * Casts the base class's getScreenBounds result to the owning view; the getScreenBounds override
   * below returns this value in turn.
   */
  protected FlameGraphView hideCopyNotice() {
    return (FlameGraphView) super.getScreenBounds();
  }

  @Override
  public void showNode(StackNode tree, SearchContext context) {
    super.showNode(tree, context);
    FlameGraphView2 provider = hideCopyNotice().getProvider();
    AbstractStatsNode node = provider.getStatsModel().createStatsNode(tree, null, provider);
    // The stats view is created, made transparent and added only on the first call. Later calls
    // reuse it and just set the new node's data.
    if (detailView == null) {
      detailView = node.getView();
      SwingUtils.makeTransparentRecursive(detailView);
      getContentPane().add(detailView, "growx, spanx, gapright 5");
    }
    detailView.setData(node);
  }

  /**
   * Trims each line and joins the lines with no separator, so "a\n  b " becomes "ab".
   */
  @Override
  protected String formatCopyText(String s) {
    return Arrays.stream(s.split("\n")).map(String::trim).collect(Collectors.joining());
  }

  @Override
  protected FlameComponentBase getScreenBounds() {
    return hideCopyNotice();
  }
}
