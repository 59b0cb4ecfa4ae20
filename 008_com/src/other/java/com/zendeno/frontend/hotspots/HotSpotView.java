/*
 * Abstract thread-tree panel whose root children are hot spot entries, built as HotSpotLabelNode
 * and drawn through BacktraceCalculatingNode and HotSpotRowNode. The rootTime field is shared:
 * updateWithTime or setRootTime store it, and onTreeCreated lowers it by the builder's filtered
 * time, passes it to the tree model and derives the maximum total and its average for scaling.
 * Subclasses decide how sampling is switched and which properties are valid. stopSampling,
 * refreshHotSpots and applyProperties can each switch sampling off through
 * setSamplingActive(false).
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.common.view.ExportContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.common.view.SessionListener;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.calltree.CallTreeBuilder;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.views.data.calltree.CallTreeSettings;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.views.data.threadtree.ThreadTreeStateWriter;
import com.zendeno.frontend.threadtree.ThreadTreeTimePanel;
import com.zendeno.frontend.threadtree.TimeTreeNode;
import com.sylanex.ui.widgets.treetable.TreeTable;
import com.sylanex.ui.widgets.treetable.TreeTableRows;

import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class HotSpotView extends ThreadTreeTimePanel implements SessionListener
{
  /**
   * Root time handed to the tree model. onTreeCreated lowers it in place, so it must be stored
   * again before each tree is created.
   */
  private long rootTime;

  protected HotSpotView(AbstractView view)
  {
    super(view);
  }

  public abstract void setSamplingActive(boolean active);

  protected abstract boolean validateProperties(Properties properties);

  @Override
  public void stopSampling()
  {
    setSamplingActive(false);
  }

  @Override
  public ProfileTreeNode createTreeNode(CallTreeData.CallTreeEntry entry, CallTreeModel tree)
  {
    return new HotSpotLabelNode(entry, tree);
  }

  @Override
  public void refreshAll()
  {
    super.refreshAll();
    refreshHotSpots();
  }

  public void refreshHotSpots()
  {
    getTreePanel().reset();
    // The tree panel is always reset. Tracking is reset and sampling turned off only when the
    // window settings are enabled and the status string is exactly "enabled".
    if (getWindow().getSettings().isEnabled() && getStatus().equals("enabled"))
    {
      resetTracking();
      setSamplingActive(false);
    }
  }

  @Override
  public boolean isRelevantTo(String key)
  {
    // Keys other than "threads" are ignored, as is any key while the panel is not showing;
    // subclasses may override isThreadsKey to match other keys.
    return isThreadsKey(key) && isShowing();
  }

  protected boolean isThreadsKey(String key)
  {
    return key.equals("threads");
  }

  /**
   * Synchronized on the view, so two updates cannot interleave storing rootTime with the rebuild
   * that follows.
   */
  public synchronized void updateWithTime(CallTreeData data, long currentTime, boolean nodesRemoved)
  {
    this.rootTime = currentTime;
    super.rebuildTreeView(data, nodesRemoved, null);
  }

  protected void setRootTime(long rootTime)
  {
    this.rootTime = rootTime;
  }

  // only direct children of the root can be selected
  @Override
  public boolean isSelectableNode(DefaultMutableTreeNode node)
  {
    // A node passes when its grandparent is null, meaning its parent is the root; any node deeper
    // in a backtrace fails.
    return super.isSelectableNode(node) && node.getParent().getParent() == null;
  }

  @Override
  protected boolean isFilterable()
  {
    return true;
  }

  @Override
  public boolean isMultiSelectAllowed()
  {
    return false;
  }

  @Override
  public boolean showsSummaryRow()
  {
    return true;
  }

  @Override
  public TreeCellRenderer createCellRenderer()
  {
    return new BacktraceCalculatingNode(this);
  }

  @Override
  public TreeTableRows createRowRenderer(TreeTable treeTable, TreeCellRenderer cellRenderer)
  {
    return new HotSpotRowNode(this, treeTable, cellRenderer);
  }

  @Override
  protected AbstractPopupMenuBuilder createDataModel()
  {
    return new ThreadTreeStateWriter(this);
  }

  @Override
  protected boolean hasAverageColumn()
  {
    return true;
  }

  @Override
  public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings)
  {
    // Each check returns false before the next one runs: first the base class's properties, then
    // the subclass's validation. Sampling is turned off and settings saved only when both pass.
    if (!super.applyProperties(properties, exportSettings))
    {
      return false;
    }

    if (!validateProperties(properties))
    {
      return false;
    }

    setSamplingActive(false);
    getWindow().getSettings().save();

    applyExpandBacktraces(exportSettings, properties);
    return true;
  }

  @Override
  protected void addActions(List<CliOption> actions)
  {
    super.addActions(actions);
    // Adds the backtrace expansion option to the inherited command-line options.
    actions.add(expandBacktracesOption);
  }

  @Override
  protected void onDetach()
  {
    super.onDetach();
    // Removes this view from the registry after the base class has detached.
    getRegistry().unregister(this);
  }

  @Override
  protected CallTreeSettings.NodeComparator createSettings()
  {
    return new CallTreeSettings.NodeComparator();
  }

  @Override
  protected String getTitle()
  {
    return "Hot Spots";
  }

  @Override
  protected void onTreeCreated(CallTreeModel tree, CallTreeBuilder builder)
  {
    if (builder != null)
    {
      // The builder's filtered time is subtracted from the stored root time; without a builder the
      // stored time is used as is.
      rootTime -= builder.getFilteredTime();
    }

    tree.setRootTime(rootTime);

    long maxInclusive = 0;
    long maxAverage = 0;

    // the average is taken from the hot spot with the largest total time
    DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) tree.getRoot();
    // Example: children (total 500, count 4), (800, 0), (800, 2) give maxInclusive 800 and
    // maxAverage 800. The third total is not strictly larger, so the average stays tied to the
    // first child that reached the maximum.
    for (int i = 0; i < rootTreeNode.getChildCount(); i++)
    {
      // Every direct child of the root must be a TimeTreeNode for this cast to succeed.
      CallTreeData.CallTreeEntry entry = ((TimeTreeNode) rootTreeNode.getChildAt(i)).getData();
      long total = entry.getTotal();
      if (total > maxInclusive)
      {
        maxInclusive = total;

        int count = entry.getCount();
        if (count > 0)
        {
          // Integer division truncates; for example, a total of 1000 over 3 calls gives 333.
          maxAverage = maxInclusive / count;
        }
        else
        {
          // A count of zero avoids division by zero by using the total itself as the average.
          maxAverage = maxInclusive;
        }
      }
    }

    // With no children, both maxima stay 0.
    tree.setMaxValue(maxInclusive);
    tree.setMaxAverage(maxAverage);
  }

  @Override
  protected String getAverageColumnTitle()
  {
    return "Average Time";
  }

  /**
   * Returning null makes HotSpotRowNode fall back to the inherited icon; subclasses can override
   * this to supply per-node icons.
   */
  public Icon getNodeIcon(Object node)
  {
    return null;
  }
}
