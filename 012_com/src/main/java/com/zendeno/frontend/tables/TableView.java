/*
 * Base panel for sortable statistics tables, linked either to a StatsPanel source with a view
 * filter or to a section alone. setItems runs on the Swing event thread: it saves the selection,
 * clears it, replaces the model rows and restores the selection, using two hooks that are empty
 * here and filled in by subclasses such as AbstractStatsView. onRefresh updates the status and
 * fires the " selected" property change every time, and calls the parent's onRefresh only when
 * selection is disabled.
 */
package com.zendeno.frontend.tables;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.ProfilerModel;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.table.SortMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.SortableTablePanel;
import com.zendeno.frontend.view.detail.tables.filter.ViewFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TableView<Model extends SortableTableModel> extends SortableTablePanel<ProfilerModel, Model> {
   /**
    * The property name starts with a space; listeners must use this exact string.
    */
   public static final String SELECTED_PROPERTY = " selected";
   private StatsPanel source;
   private ViewFilter filter;
   private boolean selectionEnabled = true;

   /**
    * Reads the section from source, so source must not be null here.
    */
   public TableView(StatsPanel<ProfilerModel> source, ViewFilter filter) {
      super(source.getSection());
      this.source = source;
      this.filter = filter;
   }

   /**
    * This constructor leaves source and filter null, so getSourceName needs the other constructor.
    */
   public TableView(SectionView section) {
      super(section);
   }

   protected String getSourceName() {
      return this.source.getName();
   }

   public void refresh() {
      this.getDataModel().clearRows();
   }

   public void onRefresh() {
      if(!this.isSelectionEnabled()) {
         super.onRefresh();
      }

      this.updateStatus();
      // Old and new values differ, so the change event is fired on every refresh.
      this.firePropertyChange(" selected", false, true);
   }

   public ViewFilter getFilter() {
      return this.filter;
   }

   public void setItems(ArrayList<? extends Object> items) {
      final ArrayList rows = items;
      SwingLafUtils.runOnEdt(new Runnable() {
         public void run() {
            // The selection must be saved before clearSelection sets the selected row to -1, and
            // the rows must be replaced before restoreSelection2 so that findRow searches the new
            // rows.
            TableView.this.saveSelection();
            TableView.this.getTable().clearSelection();
            TableView.this.getDataModel().setRows(rows);
            TableView.this.restoreSelection2();
         }
      });
   }

   public void setSelectionEnabled(boolean selectionEnabled) {
      this.selectionEnabled = selectionEnabled;
   }

   /**
    * The summary starts with a Statistics entry, then the parent's entries, then the source's
    * toolbar items when there is a source.
    */
   protected void addSummary(List<MenuEntry> entries) {
      entries.add(new MenuEntry("Statistics", this.getName()));
      super.addSummary(entries);
      if(this.source != null) {
         entries.addAll(Arrays.asList(this.source.getToolbarItems()));
      }

   }

   protected void saveSelection() {
   }

   protected void restoreSelection2() {
   }

   protected StatsPanel getSource() {
      return this.source;
   }

   public ConfigNode getSelectedItem() {
      return null;
   }

   protected void onItemChanged() {
   }

   protected SortMenuBuilder createSortMenuHelper() {
      return new DetailView(this);
   }

   protected boolean isSelectionEnabled() {
      return this.selectionEnabled;
   }
}
