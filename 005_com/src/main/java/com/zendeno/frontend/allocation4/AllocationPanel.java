/*
 * Header panel shown above the class table. It holds the instance and class totals next to a
 * backtrace action panel, the recorded-allocation description, the aggregation level and the call
 * stack of the chosen allocation spot. update fills all of these from an AllocationsView and its
 * InstanceCountList and keeps the spot. As a BacktraceContext, the panel answers the backtrace
 * panel's queries from the stored spot and from the owning AllocationClassesView.
 */
package com.zendeno.frontend.allocation4;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.ScrollableTextField;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.InstanceCountList;
import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.AggregationLevelRenderer;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.allocation3.AllocationSelectionPanel;
import com.zendeno.frontend.async.hotspots.BacktraceActionPanel;
import com.zendeno.frontend.async.hotspots.BacktraceContext;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.views.common.calltree.CallTreePaths;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationPanel extends JPanel implements BacktraceContext {

  private HtmlLabel instancesLabel;
  private JLabel aggregationLabel;
  private ScrollableTextField titleField;
  private AllocationSpotView stackView;
  private BacktraceActionPanel stackTraceView;

  private AllocationClassesView owner;
  private AllocationsView spot;

  public AllocationPanel(AllocationClassesView owner) {
    this.owner = owner;

    // The components must exist before layoutComponents adds them.
    initComponents();
    layoutComponents();
  }

  private void initComponents() {
    stackTraceView = new BacktraceActionPanel(this);
    aggregationLabel = createLabel();
    titleField = new ScrollableTextField();
    stackView = new AllocationSpotView((FrontendContext) owner.getFrontendComponent());
    instancesLabel = new HtmlLabel();
  }

  private JLabel createLabel() {
    JLabel label = new JLabel();
    label.setBorder(ThemeColors.createBorder(0));
    return label;
  }

  private void layoutComponents() {
    // MigLayout with top insets, automatic wrapping and hidemode 3, so hidden components take no
    // space. There are two columns, and the second one grows.
    setLayout(new MigLayout(
        LayoutUtil.getInsets(LayoutUtil.Side.TOP) + ", wrap, hidemode 3",
        "[][grow]"));

    add(instancesLabel, "split, spanx");
    // The instances label and the backtrace panel share the first row, and "gapleft push" pushes
    // the backtrace panel to the right edge.
    add(stackTraceView, "gapleft push, wrap");

    add(LayoutUtil.labelFor(new JLabel(AllocationSelectionPanel.RECORDED_ALLOCATIONS_LABEL), titleField));
    add(titleField, "wrap, growx, h " + ThemeColors.ROW_HEIGHT);

    add(new JLabel(FrontendMessages.getString("aggregation.level.label")));
    add(aggregationLabel, "wrap, growx, h " + ThemeColors.ROW_HEIGHT);

    add(LayoutUtil.labelFor(new JLabel(Messages2.getMessage("allocation.spot.label")), stackView));
    add(stackView, "growx, spanx, h " + ThemeColors.ROW_HEIGHT);
  }

  /**
   * Until this is first called, the spot field is null, so getSelectedRow returns null to the
   * backtrace panel.
   */
  public void update(AllocationsView spot, InstanceCountList counts) {
    this.spot = spot;

    titleField.getTextField().setText(spot.describeSession(getFrontend()));

    AggregationLevel aggregation = spot.getAggregation();
    aggregationLabel.setText(aggregation.getDisplayName());
    aggregationLabel.setIcon(AggregationLevelRenderer.getCachedLevelIcon(aggregation));

    ThreadTreeModel treeModel = (ThreadTreeModel) spot.getTreeNode();
    List path = CallTreePaths.pathEntriesOf(treeModel);
    // The path entries are copied before reversing, so the list returned by CallTreePaths stays
    // untouched. For a reversed context the displayed order is flipped.
    if (spot.getContext().isReversed()) {
      path = new ArrayList<>(path);
      Collections.reverse(path);
    }
    stackView.setPath(path, aggregation);

    // For example, three classes with 10, 5 and 0 instances pass the arguments 15 and 3 to the
    // message.
    instancesLabel.setText(Messages2.getMessage(
        "0.instances.in.1.classes.allocated.at.call.stack.label",
        sumInstances(counts.getInstances()),
        counts.getInstances().size()));
  }

  /**
   * The sum is kept as a long, and an empty list gives 0.
   */
  private long sumInstances(List<ClassData> classes) {
    long sum = 0L;
    for (ClassData data : classes) {
      sum += data.getInstanceCount();
    }
    return sum;
  }

  @Override
  public TreeNodeItem getSelectedRow() {
    return spot;
  }

  @Override
  public FrontendContext getFrontend() {
    return (FrontendContext) owner.getFrontendComponent();
  }

  @Override
  public NodeAction getTreeView() {
    return owner.getSourceAction();
  }

  @Override
  public ViewPanel getModel() {
    return owner;
  }
}
