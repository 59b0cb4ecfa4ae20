/*
 * Shared base for allocation tree renderers that turns off the time column, turns on the size
 * column, marks allocation nodes as live and supplies the count label and its help text. Loading
 * messages, the indexer and size help are left to subclasses.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.config.monitor.AllocationMonitorSettings;
import com.zendeno.config.monitor.SettingsBase;
import com.zendeno.frontend.ui.controls.treetable.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.calltree.tracking.CallTreeRenderer;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AllocationNodeBase extends CallTreeRenderer {
  protected AllocationNodeBase(ThreadTreeView action) {
    super(action);
  }

  /**
   * A node counts as live when allocation recording is running or when the node is no longer
   * pending, so a pending node in a stopped recording is not live. Nodes that are not
   * AllocationTreeNode are left untouched.
   */
  @Override
  protected void configureNode(ThreadTreeNode node) {
    boolean isLive = isLiveRecording(getView()) || !node.isPending();
    if (node instanceof AllocationTreeNode)
      ((AllocationTreeNode) node).setLive(isLive);
  }

  /**
   * Any settings object that is not AllocationMonitorSettings, null included, yields false.
   */
  protected boolean isLiveRecording(ThreadTreeView action) {
    SettingsBase settings = action.getSettings();
    return settings instanceof AllocationMonitorSettings
        && ((AllocationMonitorSettings) settings).isRecording();
  }

  @Override
  protected boolean showsTimeColumn() {
    return false;
  }

  @Override
  protected boolean showsSizeColumn() {
    return true;
  }

  @Override
  public void addCountHelp(HelpBuilder builder) {
    String countLabelPrefix = getCountLabelPrefix();
    boolean hotSpot = getView().isHotSpots();

    String countHotSpotText = hotSpot ? "<p>The count does not refer to this node, but to the contribution of this call"
        + " stack to the measurement displayed on the top-level hot spot." : "";
    builder.add(HelpText.create(countLabelPrefix, hotSpot ? "Hot spot allocations" : "Allocations",
        "The number of allocations associated with the current node." + countHotSpotText));

  }

  /**
   * Used both as the help entry key and as the collected label, so the two stay in step when the
   * hot spot mode changes.
   */
  protected String getCountLabelPrefix() {
    return getView().isHotSpots() ? "hot spot alloc." : "alloc.";
  }

  @Override
  public void collectLabels(DefaultMutableTreeNode treeNode, Set<Object> reusedObjects) {
    super.collectLabels(treeNode, reusedObjects);
    addLabel(getCountLabelPrefix(), reusedObjects);
  }
}
