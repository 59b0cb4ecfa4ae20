/*
 * Shows allocation hot spots as a tree table fed by session responses, with an optional difference
 * column measured against a stored baseline. requestData sends a DataRequest built from scope,
 * options, selection and the filtered-classes field, and keeps the id it gets back. onResponse
 * applies only the response carrying that id: it stores the total size and rebuilds the tree, and
 * updateTotals then trims that total and records the largest top-level size.
 * setDifferenceMode(false) copies the top-level entries into previousValues and shows the
 * difference column; setDifferenceMode(true) drops that copy and hides the column. formatCell,
 * getValueDelta and DifferenceComparator read the copy to render and sort the column.
 */
package com.zendeno.frontend.memory.allocation;

import com.sylanex.widgets.ScreenUtils;
import com.sylanex.base.widgets.render.FormatConfig;
import com.sylanex.base.widgets.render.NodeFormatter;
import com.zendeno.model.FilterSettings;
import com.zendeno.view.settings.AllocationHotspotsSettings;
import com.zendeno.ui.settings.SortType;
import com.zendeno.ui.options.OrderMode;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.comm.request.BacktraceRequest;
import com.zendeno.core.comm.request.DataRequest;
import com.zendeno.core.comm.request.FilterAction;
import com.zendeno.core.comm.request.FilterCriteria;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.message.MessageListener;
import com.zendeno.core.comm.response.AllocationHotspotResponse;
import com.zendeno.frontend.settings.dialogs.SettingsProvider;
import com.zendeno.frontend.views.settings.AllocationHotSpotsSettingsDialog;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ExportProperty;
import com.zendeno.frontend.export.Option;
import com.zendeno.frontend.export.SizeFormatter;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.E.A.treeview.FilteredClassesField;
import com.zendeno.frontend.E.A.treeview.ProfileTree;
import com.zendeno.frontend.ui.components.tree.columns.ColumnToggle;
import com.zendeno.frontend.views.common.table.DifferenceCellRenderer;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.calltree.CallTreeBuilder;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.views.memory.controls.PrimaryPanel;
import com.zendeno.frontend.views.memory.controls.SecondaryPanel;
import com.zendeno.frontend.views.memory.HotSpotsViewListener;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.MainWindow;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Acts as the listener for AllocationHotspotResponse messages and as the HotSpotsViewListener that
 * the primary and secondary panels are built with.
 */
public class AllocationHotSpotsView extends AbstractHotSpotsView implements MessageListener, HotSpotsViewListener {
   /**
    * Holds the same identifier string that getViewId returns.
    */
   private static final String VIEW_ID = "zendeno.views.memory.allocationHotspots";
   /**
    * Id of the most recent data request; -1 means no request is pending.
    */
   private int lastRequestId = -1;
   private FilteredClassesField filterField;
   private PrimaryPanel primaryPanel;
   private SecondaryPanel secondaryPanel;
   /**
    * True while a baseline is held and the difference column is shown.
    */
   private boolean differenceMode = false;
   private AllocationHotSpotsSettingsDialog settingsDialog;
   /**
    * Total size from the last accepted response, reduced in updateTotals by the builder's filtered
    * amount.
    */
   private long totalSize;
   /**
    * Created in createColumnModel with model index 3; that index is how sorting and the column
    * toggles recognise it.
    */
   private TableColumn differenceColumn;
   /**
    * Tracks whether differenceColumn is currently in the table's column model, so it is never
    * added twice or removed when absent.
    */
   private boolean differenceColumnShown;
   /**
    * Baseline entries of the top-level nodes, keyed by id; empty whenever difference mode is off.
    */
   private Map<Long, CallTreeData.CallTreeEntry> previousValues = new HashMap<>();

   public AllocationHotSpotsView(MemoryView memoryView, ViewConfig viewConfig) {
      super(memoryView, viewConfig);
      this.setTitle("Allocation Hot Spots");
      // Registering in the constructor lets responses reach onResponse from the start; onResponse
      // still ignores any whose id does not match lastRequestId.
      memoryView.getWindow().getSessionController().registerListener(AllocationHotspotResponse.class, this);
   }

   @Override
   public String getViewId() {
      return "zendeno.views.memory.allocationHotspots";
   }

   @Override
   public String getViewName() {
      return "AllocationHotSpots";
   }

   @Override
   protected void addToolbarItems(List<Option> options) {
      super.addToolbarItems(options);
      options.add(FilteredClassesField.FILTER_OPTION);
      options.add(expandBacktracesOption);
   }

   @Override
   public boolean loadSettings(Properties properties, ExportContext.ExportSettings exportSettings) {
      // Each step can reject the settings; returning false at the first failure skips the later
      // steps, including preparing the session for load.
      if (!super.loadSettings(properties, exportSettings)) {
         return false;
      }
      // A missing property reaches applyFilter as null, and a false result from it also aborts the
      // load.
      String filteredClasses = properties.getProperty("filteredclasses", null);
      if (!this.filterField.applyFilter(filteredClasses)) {
         return false;
      }
      this.getWindow().getSessionController().prepareForLoad();
      this.applyExpandBacktraces(exportSettings, properties);
      return true;
   }

   @Override
   public PrimaryPanel getPrimaryPanel() {
      return this.primaryPanel;
   }

   @Override
   public SecondaryPanel getSecondaryPanel() {
      return this.secondaryPanel;
   }

   public boolean isDifferenceMode() {
      return this.differenceMode;
   }

   /**
    * The argument means "clear": true drops the baseline and hides the column, false takes a new
    * baseline and shows it.
    */
   @Override
   public synchronized void setDifferenceMode(boolean clear) {
      // The old baseline is always discarded first, so a new baseline never mixes with entries
      // from an earlier one.
      this.previousValues.clear();
      if (!clear) {
         // Remember the current top-level values as the baseline for the difference column
         DefaultMutableTreeNode root = (DefaultMutableTreeNode)((CallTreeModel)this.getTreePanel().getTreeHolder().getTree().getModel()).getRoot();
         int childCount = root.getChildCount();
         for (int i = 0; i < childCount; i++) {
            CallTreeNode child = (CallTreeNode)root.getChildAt(i);
            // Only direct children of the root are stored, so deeper nodes find no baseline entry
            // and are treated as new.
            this.previousValues.put(child.getMethodRef().getMethodId(), child.getData());
         }
      }

      // The flag is set before updateColumnVisibility, which reads it to decide whether to add or
      // remove the column.
      this.differenceMode = !clear;
      this.updateColumnVisibility();
      // The secondary panel and the difference column's toggle are enabled only while a baseline
      // exists.
      this.secondaryPanel.setEnabled(!clear);
      this.setDifferenceColumnEnabled(!clear);
   }

   @Override
   public boolean isAddingFilteredClasses() {
      return this.filterField.getAction() == FilterAction.ADD_FILTERED_CLASSES_TO_CALLING_CLASS;
   }

   @Override
   public CallTreeNode getSelectedNode() {
      TreePath selectionPath = this.getTreePanel().getTreeHolder().getTree().getSelectionPath();
      if (selectionPath == null) {
         return null;
      }
      // Component 1 of the path is the top-level node above whatever row is selected, so selecting
      // a deep row still yields its top-level ancestor.
      CallTreeNode node = (CallTreeNode)selectionPath.getPathComponent(1);
      // A node whose data id is 0 counts as no selection.
      if (node.getData().getId().longValue() == 0L) {
         return null;
      }
      return node;
   }

   @Override
   public void setFilterSettings(FilterCriteria criteria) {
      // Null-safe inequality test: the baseline is cleared only when the criteria actually change,
      // including a change from null to non-null or back.
      if (criteria != null ? !criteria.equals(this.getFilterSettings()) : this.getFilterSettings() != null) {
         this.setDifferenceMode(true);
      }
      super.setFilterSettings(criteria);
   }

   /**
    * Renders the difference text for one entry: with a baseline count of 4 and a current count of
    * 10 it formats a difference of 6 against 4; with no baseline it formats the full count against
    * 0.
    */
   public String formatCell(CallTreeData.CallTreeEntry entry) {
      int count = entry.getCount();
      CallTreeData.CallTreeEntry previous = this.findPrevious(entry.getId());
      StringBuilder builder = new StringBuilder();
      long previousCount;
      long difference;
      if (previous == null) {
         previousCount = 0L;
         difference = count;
      } else {
         previousCount = previous.getCount();
         difference = count - previousCount;
      }

      // The display type from the allocation settings chooses how difference and previous count
      // are combined in the text.
      SizeFormatter.appendFormatted(builder, difference, previousCount, this.getProfileSettings().getDifferenceDisplayType(), ColumnType.COUNT, null);
      return builder.toString();
   }

   /**
    * Count change used for sorting; an entry without a baseline returns its whole count, so 7 new
    * allocations give 7.
    */
   public int getValueDelta(CallTreeData.CallTreeEntry entry) {
      int count = entry.getCount();
      CallTreeData.CallTreeEntry previous = this.findPrevious(entry.getId());
      if (previous == null) {
         return count;
      }
      return count - previous.getCount();
   }

   /**
    * Returns the size stored in the baseline entry for this id, or 0 when the entry has no
    * baseline.
    */
   public long getSizeDelta(CallTreeData.CallTreeEntry entry) {
      CallTreeData.CallTreeEntry previous = this.findPrevious(entry.getId());
      if (previous == null) {
         return 0L;
      }
      return previous.getSize();
   }

   /**
    * Looks up by the entry id; a miss returns null, which callers treat as "no baseline".
    */
   public CallTreeData.CallTreeEntry findPrevious(Long id) {
      return this.previousValues.get(id);
   }

   @Override
   public AllocationHotspotsSettings getProfileSettings() {
      // Returns null when the window has no settings yet; DifferenceComparator calls methods on
      // the result without a null check.
      FilterSettings settings = this.getWindow().getSettings();
      if (settings != null) {
         return settings.getAllocationSettings();
      }
      return null;
   }

   @Override
   public void onSessionEnd() {
      super.onSessionEnd();
      this.filterField.setEnabled(false);
      // Clearing the pending id means no later response matches until a new request is sent.
      this.lastRequestId = -1;
   }

   @Override
   public void onSessionStart() {
      super.onSessionStart();
      this.filterField.setEnabled(true);
   }

   @Override
   public void updateToggleState(boolean enabled) {
      super.updateToggleState(enabled);
      boolean capturing = this.getWindow().getSessionController().isCapturing();
      // The primary panel stays disabled during capture even when the toggle state is enabled.
      this.primaryPanel.setEnabled(!capturing && enabled);
   }

   @Override
   public void onCaptureStopped() {
      super.onCaptureStopped();
      this.filterField.setEnabled(false);
   }

   @Override
   public void onReset() {
      super.onReset();
      this.setDifferenceMode(true);
   }

   @Override
   public synchronized void onResponse(Message message) {
      // The base class handles every message first; the tree is rebuilt only for the response to
      // the latest request.
      super.onResponse(message);
      if (message.getRequestId() == this.lastRequestId) {
         // Old results are reset before totalSize is replaced and the tree is rebuilt from the new
         // data.
         this.resetResults();
         AllocationHotspotResponse response = (AllocationHotspotResponse)message.getData();
         this.totalSize = response.getTotalSize();
         this.rebuildTree(response.getTreeData());
      }
   }

   @Override
   public synchronized void requestData(boolean update, boolean complete, boolean quiet) {
      MainWindow window = this.getWindow();
      // Nothing is sent, and lastRequestId stays unchanged, while the session is not ready.
      if (!window.getSessionController().isSessionReady()) {
         return;
      }
      DataRequest request = new DataRequest(
         complete, this.getScope(), this.getOptions(), this.buildSelectionData(), update, this.getFilterSettings(), this.filterField.getAction(), false
      );
      // Replacing the id makes any response to an earlier request fail the match in onResponse.
      this.lastRequestId = window.getSessionController().submitRequest(request);
   }

   @Override
   protected boolean supportsFiltering() {
      return true;
   }

   @Override
   public boolean hasFilterOption() {
      return true;
   }

   @Override
   public boolean hasSummaryRow() {
      return false;
   }

   @Override
   public void addControls(JComponent component) {
      component.add(new JLabel("Filtered classes:"));
      component.add(this.filterField);
   }

   @Override
   protected void resetView() {
      this.setDifferenceMode(true);
   }

   @Override
   protected void createPanels() {
      super.createPanels();
      this.primaryPanel = new PrimaryPanel(this);
      this.secondaryPanel = new SecondaryPanel(this);
   }

   @Override
   protected void createFilterField() {
      // The field is assigned before the base method runs.
      this.filterField = ScreenUtils.decorate(new FilteredClassesField());
      super.createFilterField();
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      // Any action on the filter field starts a new, non-update, non-complete, non-quiet request.
      this.filterField.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            // Predefined cursor 3 is java.awt.Cursor.WAIT_CURSOR, shown while the request is in
            // flight.
            AllocationHotSpotsView.this.getViewComponent().setCursor(Cursor.getPredefinedCursor(3));
            AllocationHotSpotsView.this.requestData(false, false, false);
         }
      });
   }

   /**
    * Returns the id from submitBacktraceRequest rather than a computed value; the request carries
    * the node's method path, built from the initial path.
    */
   @Override
   protected int computeRowValue(ProfileTreeNode node, int first, int second) {
      BacktraceRequest request = new BacktraceRequest(this.buildMethodPath(node, this.getInitialPath()), second, first);
      return this.getWindow().getSessionController().submitBacktraceRequest(request);
   }

   @Override
   protected List<TableColumn> getColumns() {
      // The base columns are extended with the difference column, so it is part of the column list
      // even while hidden from the table.
      List columns = super.getColumns();
      columns.add(this.differenceColumn);
      return columns;
   }

   @Override
   protected String getDescription() {
      return "allocation hot spots";
   }

   @Override
   protected void updateTotals(CallTreeModel model, CallTreeBuilder builder) {
      if (builder != null) {
         // With a builder, its filtered amount is subtracted from the stored total, so repeated
         // calls keep lowering totalSize until a new response resets it.
         this.totalSize -= builder.getFilteredTime();
      }

      model.setTotalSize(this.totalSize);
      long maxValue = 0L;
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();

      // The maximum is taken over top-level nodes only; with sizes 120, 800 and 40 it becomes 800,
      // and with no children it stays 0.
      for (int i = 0; i < root.getChildCount(); i++) {
         maxValue = Math.max(maxValue, ((ProfileTreeNode)root.getChildAt(i)).getData().getSize());
      }

      model.setMaxValue(maxValue);
   }

   @Override
   public boolean hasTotals() {
      return true;
   }

   @Override
   public DefaultTableColumnModel createColumnModel(ProfileTree tree) {
      // The column is built before the base model is created; its model index 3 is what the
      // toggles and DifferenceComparator compare against.
      this.differenceColumn = new TableColumn(3);
      this.differenceColumn.setHeaderValue("Difference");
      this.differenceColumn.setPreferredWidth(125);
      this.differenceColumn.setMinWidth(50);
      this.differenceColumn.setCellRenderer(new DifferenceCellRenderer());
      return super.createColumnModel(tree);
   }

   @Override
   public SettingsProvider getDataSource() {
      // The dialog is created lazily, once, and only when graph view is supported; otherwise null
      // is returned.
      if (this.settingsDialog == null && this.supportsGraphView()) {
         this.settingsDialog = new AllocationHotSpotsSettingsDialog(this.getWindow());
      }
      return this.settingsDialog;
   }

   @Override
   public NodeFormatter createNodeFormatter(FormatConfig config, TreeCellRenderer renderer) {
      return new AllocationTable(this, config, renderer);
   }

   @Override
   protected AbstractTreeView.NodeComparator createComparator() {
      return new AllocationHotSpotsView.DifferenceComparator();
   }

   @Override
   protected String getViewTitle() {
      return "Allocation Hot Spots";
   }

   @Override
   protected void addSummaryItems(List<ExportProperty> properties) {
      super.addSummaryItems(properties);
      properties.add(new ExportProperty("Filtered classes", this.filterField.getExportValue()));
   }

   private void updateColumnVisibility() {
      ProfileTree tree = (ProfileTree)this.getTreePanel().getTreeHolder().getTree();
      TableColumnModel columnModel = tree.getTable().getColumnModel();
      // Column changes are bracketed by beginUpdate and endUpdate on the tree's update helper.
      tree.getUpdateHelper().beginUpdate();
      if (this.differenceMode) {
         // Adds the column only if it is not already present; removal below is guarded the same
         // way.
         if (!this.differenceColumnShown) {
            columnModel.addColumn(this.differenceColumn);
            this.differenceColumnShown = true;
         }
      } else if (this.differenceColumnShown) {
         columnModel.removeColumn(this.differenceColumn);
         this.differenceColumnShown = false;
      }

      tree.getUpdateHelper().endUpdate();
   }

   private void setDifferenceColumnEnabled(boolean enabled) {
      // Enables or disables the first toggle whose column index equals the difference column's
      // model index.
      for (ColumnToggle toggle : this.getColumnToggles()) {
         if (toggle.getColumnIndex() == this.differenceColumn.getModelIndex()) {
            toggle.setEnabled(enabled);
            break;
         }
      }
   }

   /**
    * Orders nodes by the difference column when it is the sort column and falls back to the base
    * comparison otherwise.
    */
   private class DifferenceComparator extends AbstractTreeView.NodeComparator {
      private DifferenceComparator() {
         super();
      }

      @Override
      public int compare(ProfileTreeNode node1, ProfileTreeNode node2) {
         if (AllocationHotSpotsView.this.getSortColumn() == AllocationHotSpotsView.this.differenceColumn.getModelIndex()) {
            CallTreeData.CallTreeEntry entry1 = node1.getData();
            CallTreeData.CallTreeEntry entry2 = node2.getData();
            int delta1 = AllocationHotSpotsView.this.getValueDelta(entry1);
            int delta2 = AllocationHotSpotsView.this.getValueDelta(entry2);
            AllocationHotspotsSettings settings = AllocationHotSpotsView.this.getProfileSettings();
            // ABSOLUTE order compares magnitudes, so a delta of -9 sorts above a delta of +5.
            boolean absolute = settings.getDiffColumnOrder() == OrderMode.ABSOLUTE;
            int result;
            // VALUES compares raw count deltas; any other display type compares each delta
            // relative to the node's current count.
            if (settings.getDifferenceDisplayType() == SortType.VALUES) {
               if (absolute) {
                  result = compareInts(Math.abs(delta1), Math.abs(delta2));
               } else {
                  result = compareInts(delta1, delta2);
               }
            } else {
               // Example: current count 10 with baseline 4 gives delta 6 and ratio 0.6; current
               // count 0 with baseline 5 gives delta -5 and an infinite ratio.
               long count1 = entry1 == null ? 0L : entry1.getCount();
               long count2 = entry2 == null ? 0L : entry2.getCount();
               float ratio1 = this.computeRatio(count1, delta1);
               float ratio2 = this.computeRatio(count2, delta2);
               if (absolute) {
                  result = compareFloats(Math.abs(ratio1), Math.abs(ratio2));
               } else {
                  result = compareFloats(ratio1, ratio2);
               }
            }

            // Reversal flips the sign of the result rather than swapping the operands.
            return result * (AllocationHotSpotsView.this.isSortReversed() ? -1 : 1);
         }
         return super.compare(node1, node2);
      }

      // Relative change of a delta against its base count; a delta without a base is infinite
      private float computeRatio(long base, long delta) {
         // No count and no change gives 0, so such nodes sort with the unchanged ones.
         if (base == 0L && delta == 0L) {
            return 0.0F;
         }
         // A zero base with a nonzero delta is positive infinity whatever the delta's sign, so
         // these nodes sort to one end.
         if (base == 0L) {
            return Float.POSITIVE_INFINITY;
         }
         // Multiplying by 1.0F forces float division; base 4 with delta 6 gives 1.5.
         return 1.0F * delta / base;
      }
   }
}
