/*
 * Allocation hot-spots view. It sends a light request built from the aggregation level, liveness
 * mode, selection tree, class filter and grouping flag, and remembers the returned id. It then
 * accepts only the AllocationHotspotsMessage with that id, storing its total size and rebuilding
 * the tree. Difference mode snapshots the top-level nodes by site id; the Difference column, its
 * sort action and the stats action follow the mode, and DifferenceComparator can sort by the
 * change in count against that snapshot. A changed filter, a liveness change or a reset leaves
 * difference mode and drops the snapshot.
 */
package com.zendeno.frontend.memory.allocation;

import com.common.ui.treetable.render.TreeTableCellRenderer;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.message.AllocationQuery;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.comm.message.LightRequest;
import com.zendeno.core.comm.messages.AllocationHotspotsMessage;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Session;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.settings.AllocationHotSpotsSettingsDialog;
import com.zendeno.frontend.settings.CumulativeSettingsBase;
import com.zendeno.frontend.settings.HotspotSettings;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.chart.options.OrderMode;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.MemoryView;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.tables.NumberCellRenderer;
import com.zendeno.frontend.detail.tree.AbstractTreeView;
import com.zendeno.frontend.detail.tree.CallTreeModel;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.detail.tree.TreeTableView;
import com.zendeno.frontend.tree.actions.ViewAction;
import com.zendeno.frontend.aggregation.DifferenceSource;
import com.zendeno.frontend.aggregation.FilterMode;
import com.zendeno.frontend.aggregation.FilteredClassesBox;
import com.zendeno.frontend.view.memory.actions.ShowAllAction;
import com.zendeno.frontend.view.memory.actions.TreeExpandAction;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationHotSpotsView extends AbstractAllocationView
  implements ResponseListener, DifferenceSource
{
  private static final String VIEW_KEY = "zendeno.views.memory.allocationHotspots";
  /**
   * Id of the last light request sent; responseReceived ignores responses with any other id.
   * onStop sets it back to -1.
   */
  private int requestId = -1;

  private FilteredClassesBox filterField;
  private TreeExpandAction differencePanel;
  private ShowAllAction statsPanel;
  private boolean differenceMode = false;
  private AllocationHotSpotsSettingsDialog graphModel;
  private long totalSize;
  private TableColumn differenceColumn;
  private boolean differenceColumnAdded;
  /**
   * Baseline node data keyed by site id. It is filled when difference mode starts and cleared on
   * every call to setDifferenceMode.
   */
  private Map<Long, CallTreeNode.NodeData> previousValues = new HashMap();

  public AllocationHotSpotsView(MemoryView memoryView, AllocationHotSpotsController controller) {
    super(memoryView, controller);
    setTitle("Allocation Hot Spots");
    // Registers this view as the handler for hot-spot messages, which then reach responseReceived.
    memoryView.getProfilingSession().getSessionController().registerHandler(AllocationHotspotsMessage.class, this);
  }

  public String getViewKey() {
    return "zendeno.views.memory.allocationHotspots";
  }

  public String getViewIdentifier()
  {
    return "AllocationHotSpots";
  }

  protected void addOptions(List<NameHolder> paramList)
  {
    super.addOptions(paramList);
    paramList.add(FilteredClassesBox.FILTERED_CLASSES_PROPERTY);
    paramList.add(expandBacktracesOption);
  }

  /**
   * Base options run first, then the filtered-classes choice. The controller is flushed again
   * before the export options are applied.
   */
  public boolean applyOptions(Properties paramProperties, ExportRequest.ExportFormat paramExportFormat)
  {
    if (!super.applyOptions(paramProperties, paramExportFormat))
      return false;

    String str = paramProperties.getProperty("filteredclasses", null);
    if (!this.filterField.selectByName(str))
      return false;

    getSession().getSessionController().flush();

    applyExportOptions(paramExportFormat, paramProperties);

    return true;
  }

  public TreeExpandAction getDifferencePanel()
  {
    return this.differencePanel;
  }

  public ShowAllAction getStatsPanel()
  {
    return this.statsPanel;
  }

  public boolean isDifferenceMode()
  {
    return this.differenceMode;
  }

  // true leaves difference mode; false stores the current top-level values as the baseline
  public synchronized void setDifferenceMode(boolean paramBoolean)
  {
    // Clearing on every call means that entering difference mode replaces the old baseline, and
    // leaving it discards the baseline.
    this.previousValues.clear();

    if (!paramBoolean)
    {
      // Only the root's direct children are recorded. Any node whose id is missing from the map is
      // compared against nothing, so its full count becomes the difference.
      DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)((CallTreeModel)getTreePanel().getContentPanel().getTree().getModel()).getRoot();

      int i = localDefaultMutableTreeNode.getChildCount();
      for (int j = 0; j < i; j++)
      {
        AllocationNode localAllocationNode = (AllocationNode)localDefaultMutableTreeNode.getChildAt(j);
        this.previousValues.put(localAllocationNode.getContext().getSiteId(), localAllocationNode.getNodeData());
      }
    }

    // The flag is set before updateColumns, because that method reads it to decide whether the
    // Difference column is added or removed.
    this.differenceMode = (!paramBoolean);

    updateColumns();

    this.statsPanel.setEnabled(!paramBoolean);

    setColumnEnabled(!paramBoolean);
  }

  /**
   * Grouping is requested only while the filter box is in GROUPED handling.
   */
  public boolean isGroupable() {
    return this.filterField.getSelectedHandling() == FilterMode.GROUPED;
  }

  /**
   * The filter node is the top-level node on the selected path: component 1, just below the root.
   * A node whose id is 0 counts as no filter, so selecting it returns null.
   */
  public AllocationNode getTableFilter()
  {
    TreePath localTreePath = getTreePanel().getContentPanel().getTree().getSelectionPath();
    if (localTreePath == null)
      return null;

    AllocationNode localAllocationNode = (AllocationNode)localTreePath.getPathComponent(1);

    if (localAllocationNode.getNodeData().getId().longValue() == 0L)
      return null;

    return localAllocationNode;
  }

  public void setFilter(ClassFilter paramClassFilter)
  {
    // A filter that differs from the current one, including a change to or from null, leaves
    // difference mode before the new filter is stored.
    if (paramClassFilter != null ? 
      !paramClassFilter.equals(getFilter()) : 
      getFilter() != null) {
      setDifferenceMode(true);
    }

    super.setFilter(paramClassFilter);
  }

  /**
   * A positive difference gets an explicit plus sign, for example 20 becomes "+" followed by the
   * formatted 20. Zero and negative values are left to formatNumber.
   */
  public String formatDifference(CallTreeNode.NodeData paramNodeData)
  {
    int i = getDifference(paramNodeData);
    return (i > 0 ? "+" : "") + FrontendApplication.formatNumber(i);
  }

  /**
   * Subtracts the baseline's second count from the node's. For example, 120 now against 100 before
   * gives 20, and a site missing from the baseline with a count of 7 gives 7.
   */
  public int getDifference(CallTreeNode.NodeData paramNodeData)
  {
    int i = paramNodeData.getCount2();
    CallTreeNode.NodeData localNodeData = getPreviousSite(paramNodeData.getId());
    if (localNodeData == null)
      return i;

    return i - localNodeData.getCount2();
  }

  /**
   * The baseline's second value for the same id, or 0 when the site has no baseline.
   */
  public long getPreviousSize(CallTreeNode.NodeData paramNodeData)
  {
    CallTreeNode.NodeData localNodeData = getPreviousSite(paramNodeData.getId());
    if (localNodeData == null)
      return 0L;

    return localNodeData.getValue2();
  }

  public CallTreeNode.NodeData getPreviousSite(Long paramLong) {
    return this.previousValues.get(paramLong);
  }

  /**
   * Returns null when the session has no config. getSelectionModel and getFormatter both return
   * this same object.
   */
  public HotspotSettings getDataSource()
  {
    SessionConfig2 localSessionConfig2 = getSession().getSessionConfig();
    if (localSessionConfig2 != null)
      return localSessionConfig2.getCpuSettings();

    return null;
  }

  public void onStop() {
    super.onStop();
    this.filterField.setEnabled(false);
    this.requestId = -1;
  }

  public void onStart()
  {
    super.onStart();

    this.filterField.setEnabled(true);
  }

  public void setActive(boolean paramBoolean)
  {
    super.setActive(paramBoolean);

    boolean bool = getSession().getSessionController().isSnapshotMode();
    this.differencePanel.setEnabled((!bool) && (paramBoolean));
  }

  public void onPause()
  {
    super.onPause();
    this.filterField.setEnabled(false);
  }

  public void onReset()
  {
    super.onReset();
    setDifferenceMode(true);
  }

  /**
   * The superclass runs first for every response, so panels refresh and the busy flag clears even
   * for a stale id. Only the response that matches requestId replaces the tree.
   */
  public synchronized void responseReceived(ResponseEvent paramResponseEvent)
  {
    super.responseReceived(paramResponseEvent);
    if (paramResponseEvent.getResponseId() != this.requestId) {
      return;
    }
    prepareUpdate();

    AllocationHotspotsMessage localAllocationHotspotsMessage = (AllocationHotspotsMessage)paramResponseEvent.getResponse();
    this.totalSize = localAllocationHotspotsMessage.getTotalSize();
    updateTree(localAllocationHotspotsMessage.getRootNode());
  }

  /**
   * Nothing is sent while the session is inactive, and requestId then keeps its previous value.
   * The first two flags go into separate LightRequest parameters.
   */
  public synchronized void requestData(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    Session localSession = getSession();
    if (!localSession.getSessionController().isActive()) {
      return;
    }
    LightRequest localLightRequest = new LightRequest(paramBoolean2, getAggregationLevel(), getLivenessMode(), getSelectionTree(), paramBoolean1, getFilter(), isGroupable());
    this.requestId = localSession.getSessionController().sendLightRequest(localLightRequest);
  }

  protected boolean supportsSorting()
  {
    return true;
  }

  public boolean hasTreeView()
  {
    return true;
  }

  public boolean isLive()
  {
    return false;
  }

  public int getInitialDepth()
  {
    return 2;
  }

  public int getMaxDepth()
  {
    return 1;
  }

  /**
   * Places a label, then the filter box spanning two cells with horizontal fill (2 is
   * GridBagConstraints.HORIZONTAL). gridx is advanced and gridwidth is reset to 1, while the left
   * inset stays at 2 for the caller's next cell.
   */
  public void addComponent(JComponent paramJComponent, GridBagConstraints paramGridBagConstraints)
  {
    paramGridBagConstraints.insets.left = 10;
    paramJComponent.add(new JLabel("Filtered classes:"), paramGridBagConstraints);
    paramGridBagConstraints.insets.left = 2;
    paramGridBagConstraints.gridx += 1;
    paramGridBagConstraints.fill = 2;
    paramGridBagConstraints.gridwidth = 2;
    paramJComponent.add(this.filterField, paramGridBagConstraints);
    paramGridBagConstraints.gridwidth = 1;
  }

  protected void onFilterChanged() {
    setDifferenceMode(true);
  }

  protected void createViews()
  {
    super.createViews();

    this.differencePanel = new TreeExpandAction(this);

    this.statsPanel = new ShowAllAction(this);
  }

  protected void createComponents()
  {
    this.filterField = new FilteredClassesBox();

    super.createComponents();

    if (supportsGraph())
      this.graphModel = new AllocationHotSpotsSettingsDialog(getSession());
  }

  protected void addListeners()
  {
    super.addListeners();

    // Choosing a filter shows predefined cursor 3, the wait cursor, and requests new data.
    this.filterField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent paramActionEvent) {
        AllocationHotSpotsView.this.getViewComponent().setCursor(Cursor.getPredefinedCursor(3));

        AllocationHotSpotsView.this.requestData(false, false, false);
      }
    });
  }

  /**
   * Asks for paramInt rows below the node, addressed by its path relative to the selected path.
   * The controller's request id is returned.
   */
  protected int requestRows(NodeStats paramNodeStats, int paramInt)
  {
    AllocationQuery localAllocationQuery = new AllocationQuery(getNodePath(paramNodeStats, getSelectedPath()), paramInt);

    return getSession().getSessionController().sendRequestThreadInfo(localAllocationQuery);
  }

  protected List<TableColumn> getColumns()
  {
    List localList = super.getColumns();
    localList.add(this.differenceColumn);
    return localList;
  }

  protected String getTitleSuffix()
  {
    return "allocation hot spots";
  }

  /**
   * The lower bound is the total size from the last accepted message. The upper bound is the
   * largest second value among top-level nodes, or 0 if there are none; children with 40 and 90
   * give 90.
   */
  protected void updateTreeSize(CallTreeModel paramCallTreeModel)
  {
    paramCallTreeModel.setLowerBound(this.totalSize);

    long l = 0L;
    DefaultMutableTreeNode localDefaultMutableTreeNode = (DefaultMutableTreeNode)paramCallTreeModel.getRoot();
    for (int i = 0; i < localDefaultMutableTreeNode.getChildCount(); i++)
      l = Math.max(l, ((NodeStats)localDefaultMutableTreeNode.getChildAt(i)).getNodeData().getValue2());
    paramCallTreeModel.setUpperBound(l);
  }

  public boolean isSortable()
  {
    return true;
  }

  /**
   * The Difference column reads model index 3 and is built before the superclass creates the
   * column model. getColumns always lists it, but updateColumns adds it to the table only in
   * difference mode.
   */
  public DefaultTableColumnModel createColumnModel(TreeTableView paramTreeTableView)
  {
    this.differenceColumn = new TableColumn(3);
    this.differenceColumn.setHeaderValue("Difference");
    this.differenceColumn.setPreferredWidth(70);
    this.differenceColumn.setMinWidth(50);
    this.differenceColumn.setCellRenderer(new NumberCellRenderer());

    return super.createColumnModel(paramTreeTableView);
  }

  public LegendModel getGraphModel()
  {
    return this.graphModel;
  }

  public TreeTableCellRenderer createTreeTableRenderer(JTable paramJTable, TreeCellRenderer paramTreeCellRenderer)
  {
    return new HotSpotsTableRenderer(this, paramJTable, paramTreeCellRenderer);
  }

  public AbstractTreeView.NodeComparator createComparator()
  {
    return new DifferenceComparator();
  }

  protected String getName()
  {
    return "Allocation Hot Spots";
  }

  protected TreeCellRenderer createTreeRenderer() {
    return new HotSpotsTreeRenderer(this);
  }

  protected void addSummaryItems(List<MenuEntry> paramList)
  {
    super.addSummaryItems(paramList);
    paramList.add(new MenuEntry("Filtered classes", this.filterField.getDescription()));
  }

  /**
   * differenceColumnAdded keeps the column from being added twice or removed when it is not in the
   * model. The column manager is refreshed either way.
   */
  private void updateColumns()
  {
    TreeTableView localTreeTableView = (TreeTableView)getTreePanel().getContentPanel().getTree();
    TableColumnModel localTableColumnModel = localTreeTableView.getTable().getColumnModel();
    if (this.differenceMode)
    {
      if (!this.differenceColumnAdded)
      {
        localTableColumnModel.addColumn(this.differenceColumn);
        this.differenceColumnAdded = true;
      }
    }
    else if (this.differenceColumnAdded)
    {
      localTableColumnModel.removeColumn(this.differenceColumn);
      this.differenceColumnAdded = false;
    }

    localTreeTableView.getColumnManager().refresh();
  }

  /**
   * Enables or disables only the first sort action whose column index matches the Difference
   * column's model index.
   */
  private void setColumnEnabled(boolean paramBoolean)
  {
    for (ViewAction localViewAction : getSortOptions())
      if (localViewAction.getColumnIndex() == this.differenceColumn.getModelIndex())
      {
        localViewAction.setEnabled(paramBoolean);
        break;
      }
  }

  public CumulativeSettingsBase getSelectionModel()
  {
    return getDataSource();
  }

  public PercentageSettings getFormatter()
  {
    return getDataSource();
  }

  private class DifferenceComparator extends AbstractTreeView.NodeComparator
  {
    private DifferenceComparator()
    {
      super();
    }

    /**
     * The difference ordering applies only when sorting by the Difference column. ABSOLUTE order
     * compares magnitudes, so in descending order -50 comes before +20; otherwise signed values
     * are compared. Descending order flips the sign of the result, and other columns use the base
     * comparison.
     */
    public int compareNodes(NodeStats paramNodeStats1, NodeStats paramNodeStats2)
    {
      if (AllocationHotSpotsView.this.getSortColumn() == AllocationHotSpotsView.this.differenceColumn.getModelIndex()) {
        CallTreeNode.NodeData localNodeData1 = paramNodeStats1.getNodeData();
        CallTreeNode.NodeData localNodeData2 = paramNodeStats2.getNodeData();

        int i = AllocationHotSpotsView.this.getDifference(localNodeData1);
        int j = AllocationHotSpotsView.this.getDifference(localNodeData2);

        int k = AllocationHotSpotsView.this.getDataSource().getDiffColumnOrder() == OrderMode.ABSOLUTE ? 1 : 0;
        if (k != 0) {
          return compareInts(Math.abs(i), Math.abs(j)) * (AllocationHotSpotsView.this.isSortDescending() ? -1 : 1);
        }
        return compareInts(i, j) * (AllocationHotSpotsView.this.isSortDescending() ? -1 : 1);
      }

      return super.compareNodes(paramNodeStats1, paramNodeStats2);
    }

    public int compare(Object paramObject1, Object paramObject2)
    {
      return compareNodes((NodeStats)paramObject1, (NodeStats)paramObject2);
    }
  }
}
