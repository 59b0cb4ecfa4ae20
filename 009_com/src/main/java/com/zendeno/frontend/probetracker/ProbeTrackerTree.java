/*
 * Offers a read-only hot-spot call tree as a tracking selector, with the same value-type combo
 * above it; editing, dragging, filtering, detailed tracking and expanding are all turned off. Tree
 * state changes report to the TrackingDialog whether any node is selected, and activating a node
 * accepts the selection. getSelectedTrackingInfo pairs the value type chosen in the combo with
 * createTrackingInfo.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.tree.ExtendedTree;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.calltree.node.ActionContext;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.hotspots2.ProbeHotSpotView;
import com.zendeno.frontend.ui.views.model.TableModel2;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class ProbeTrackerTree extends ProbeHotSpotView implements TrackingSelection {

  private TrackingDialog selectionListener;
  private ValueTypePanel valueTypePanel;

  public ProbeTrackerTree(TrackingDialog selectionListener, ProbePanel context) {
    super(context);
    this.selectionListener = selectionListener;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // The combo lists the value types offered by the hot-spot action, and it must exist before
    // initLayout adds it.
    valueTypePanel = new ValueTypePanel(getHotSpotAction().getValueTypes());
  }

  @Override
  protected void initLayout() {
    super.initLayout();

    JPanel mainPanel = getMainPanel();
    mainPanel.add(valueTypePanel, BorderLayout.NORTH);
    EdtRunner.initComponent(this);
    setOpaque(false);
    mainPanel.setOpaque(false);
    configureBorders();
    updateComponents();
  }

  @Override
  protected boolean isEditable() {
    return false;
  }

  @Override
  protected boolean isDragEnabled() {
    return false;
  }

  @Override
  protected boolean isDetailedTracking() {
    return false;
  }

  @Override
  protected boolean isFilterable() {
    return false;
  }

  @Override
  protected TableModel2 getTableModel2() {
    return null;
  }

  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public void onTreeStateChanged(boolean down, JTree tree) {
    // The base class handles the state change first, so the selection count is read from the
    // updated tree.
    super.onTreeStateChanged(down, tree);
    onSelectionChanged();
  }

  @Override
  public TrackingInfo getSelectedTrackingInfo() {
    return createTrackingInfo(valueTypePanel.getSelectedValueType());
  }

  @Override
  protected void updateTreeModel(ActionContext context, final CallTreeNode root, boolean confirm, List<ObjectLocation> filter) {
    ExtendedTree tree = getTreePanel().getContext().getTree();
    // Hides root handles and drops any old selection before the new root is installed, so a node
    // chosen in the previous model does not carry over.
    tree.setShowsRootHandles(false);
    tree.clearSelection();
    super.updateTreeModel(context, root, confirm, filter);
  }

  @Override
  public void onSelectionChanged() {
    if (selectionListener != null) {
      ActionContext context = getTreePanel().getContext();
      // A missing context counts as no selection, so the dialog is told the selection is empty.
      boolean enabled = context != null && context.getTree().getSelectionCount() > 0;
      selectionListener.updateSelection(this, enabled);
    }
  }

  @Override
  public void onNodeActivated(DefaultMutableTreeNode n) {
    // Any activated node accepts the current selection, whichever node it is.
    selectionListener.acceptSelection();
  }
}
