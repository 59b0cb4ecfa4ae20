package com.zendeno.frontend.f.b.b.treecolumns;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.view.diff.ListSelectionAction;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.session.view.ViewBase;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;

/**
 * Stuff common to the different hot spots tables.
 */
public abstract class BaseHotSpotView extends TableMonitorPanel implements ChangeListener2, ColumnInfo {
   private ComparisonPanel context;

   private SourceAction drillDownAction;

   private BytecodeAction showCallersAction;

   private ListSelectionAction filterPanel;

   protected BaseHotSpotView(ComparisonPanel context) {
      super(context.getParentContainer());
      this.context = context;

      // Runs before subclass constructors assign their fields, so for example HotSpotView.owner is
      // still null during it.
      resetPanel();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getCardPanelName() {
      return "contentView";
   }

   protected abstract GroupingType getProfileData();

   /**
    * Returns the drill down action.
    *
    * @return the action
    */
   public SourceAction getDrillDownAction() {
      return drillDownAction;
   }

   /**
    * Returns the show caller action.
    *
    * @return the action
    */
   public BytecodeAction getShowCallersAction() {
      return showCallersAction;
   }

   @Override
public ViewBase getActiveNode() {
      // With no active node, onSettingsChanged ignores every event until a subclass supplies one.
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onFilterChanged() {
      ((CostTableModel) getDataModel()).updateRows();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onItemAdded(ItemEvent event) {
      ViewBase target = getActiveNode();
      // Only events named with the active node's key reload settings. Settings load before
      // scheduleRefresh so the refresh uses the new mode.
      if (target != null && event.getName().equals(target.getKey())) {
         ((CostTableModel) getDataModel()).loadSettings();
         scheduleRefresh();
      }
   }

   /**
    * Returns the value type of the selected column.
    *
    * @return the type
    */
   @Override
public Session getValueType() {
      // These getters read the selected row and return null when nothing is selected.
      ColumnInfo item = getSelectedColumnInfo();
      if (item == null)
         return null;
      return item.getValueType();
   }

   /**
    * Returns the label of the selected column.
    *
    * @return the label
    */
   @Override
public String getLabel() {
      ColumnInfo item = getSelectedColumnInfo();
      if (item == null)
         return null;
      return item.getLabel();
   }

   /**
    * Returns the hint for the selected column.
    *
    * @return the hint
    */
   @Override
public String getHint() {
      ColumnInfo item = getSelectedColumnInfo();
      if (item == null)
         return null;
      return item.getHint();
   }

   /**
    * Returns the unit of the selected column.
    *
    * @return the unit
    */
   @Override
public String getUnit() {
      ColumnInfo item = getSelectedColumnInfo();
      if (item == null)
         return null;
      return item.getUnit();
   }

   /**
    * Returns the selected column info.
    *
    * @return the info
    */
   private ColumnInfo getSelectedColumnInfo() {
      int row = getTable().getSelectedRow();
      if (row == -1)
         return null;

      // The selected row is passed to getRow as it is, and the row object must implement
      // ColumnInfo or the cast throws.
      return (ColumnInfo) ((CostTableModel) getDataModel()).getRow(row);
   }

// specialized interface
//-----------------------------------------------------------------------------

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onActiveNodeChanged() {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void addHtmlItems(List rows) {
      context.addEntries(rows);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getTitle() {
      return context.getTitle();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onInit() {
      super.onInit();

      // Both getters return null until this has run.
      drillDownAction = new SourceAction(getSession(), this);
      showCallersAction = new BytecodeAction(getSession(), this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void configureMenu(MenuBuilder builder) {
      super.configureMenu(builder);

      builder.insertSeparator(MenuBuilder.PRIORITY_NORMAL);
      builder.addAction(drillDownAction, MenuBuilder.PRIORITY_NORMAL);
      builder.addAction(showCallersAction, MenuBuilder.PRIORITY_NORMAL);
      builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean shouldSkipPopup(JTable table, MouseEvent event) {
      // A double click runs drill down and suppresses the popup.
      if (event.getClickCount() == 2) {
         drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
         return true;
      }
      return super.shouldSkipPopup(table, event);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onSelectionLost(boolean selected) {
      // The actions are enabled only with a selection and a grouping other than PACKAGE.
      boolean shouldDisable = getProfileData() != GroupingType.PACKAGE;

      drillDownAction.setEnabled(selected && shouldDisable);
      showCallersAction.setEnabled(selected && shouldDisable);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected BaseTableView createPopupMenu() {
      return new ToolbarDetailsTable(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean shouldSelectOnPopup() {
      return true;
   }

   /**
    * Installs listeners on the table.
    *
    * @param table
    *            the table
    * @param scrollPane
    *            the scroll pane
    */
   @Override
protected void installListeners(JTable table, JScrollPane scrollPane) {
      super.installListeners(table, scrollPane);

      table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
   }

   /**
    * Adds filter related controls to the view.
    */
   @Override
protected void createCards() {
      super.createCards();

      // Created here and used by layoutPanel and validateSettings, so this must run first. The
      // registration makes filter changes call onFilterChanged.
      filterPanel = new ListSelectionAction((SnapshotComparisonFrame) getSession(), getTable());
      ((SnapshotComparisonFrame) getSession()).addViewListener(this);
   }

   /**
    * Initializes the layout.
    */
   @Override
protected void layoutPanel() {
      super.layoutPanel();

      if (SwingUtils.isAqua()) {
         setOpaque(false);
      }

      // filterPanel is null here unless createCards has already run.
      getContentPanel().add(filterPanel, BorderLayout.SOUTH);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void addFormatOption(List items) {
      super.addFormatOption(items);
      items.add(VIEW_FILTERS_OPTION);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean validateSettings(Properties properties, ReportFormat format) {
      // Filters are applied only when super succeeded; a missing "viewfilters" property gives an
      // empty filter string.
      if (!super.validateSettings(properties, format))
         return false;

      String snapshotFilters = properties.getProperty("viewfilters", "");
      filterPanel.setFilterText(snapshotFilters);

      return true;
   }

   /**
    * Creates the selection listener.
    *
    * @param table
    *            the table
    * @return the listener
    */
   private ListSelectionListener createSelectionListener(JTable table) {
      return new RowSelectionListener(this, table);
   }
}
