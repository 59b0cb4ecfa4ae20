/*
 * Table view for statistic rows that keeps the last list it was given so it can be pushed to the
 * table again, puts a filter footer under the table, and keeps the selected row and scroll
 * position when the rows are replaced. Both constructors store the measure units, and the first
 * also stores the footer flag, before initialize() runs, so any code it reaches can read them. The
 * selection is remembered by row key, not by index: TableView.setItems calls saveSelection before
 * it replaces the rows and restoreSelection2 after, so a row that moved keeps its selection.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.ProfilerModel;
import com.zendeno.frontend.view.Refreshable;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.detail.ViewFilterPanel;
import com.zendeno.frontend.view.detail.tables.filter.ViewFilter;

import java.awt.Rectangle;
import java.util.ArrayList;

public abstract class AbstractStatsView<Model extends ObjectTable> extends TableView<Model> implements Refreshable {
   private MeasureUnit primaryUnit;
   private MeasureUnit secondaryUnit;
   private boolean showFooter;
   private String selectedKey;
   private Rectangle scrollRect;
   private ViewFilterPanel footer;
   /**
    * Last list passed to setItems; it stays null until the first call, which makes update do
    * nothing before then.
    */
   private ArrayList<? extends Object> items;

   public AbstractStatsView(StatsPanel<ProfilerModel> panel, ViewFilter filter, MeasureUnit primaryUnit, MeasureUnit secondaryUnit, boolean showFooter) {
      super(panel, filter);
      this.primaryUnit = primaryUnit;
      this.secondaryUnit = secondaryUnit;
      this.showFooter = showFooter;
      this.initialize();
   }

   public AbstractStatsView(SectionView section, MeasureUnit primaryUnit, MeasureUnit secondaryUnit) {
      super(section);
      this.primaryUnit = primaryUnit;
      this.secondaryUnit = secondaryUnit;
      this.initialize();
   }

   /**
    * Pushes the stored list through setItems again, so the table reloads the same rows with the
    * selection kept by key.
    */
   public void update() {
      if(this.items != null) {
         this.setItems(this.items);
      }

   }

   public void setItems(ArrayList<? extends Object> items) {
      this.items = items;
      super.setItems(items);
   }

   /**
    * The footer is only created in createComponents, so this must not be called before the
    * components exist.
    */
   public void setFilterVisible(boolean visible) {
      this.footer.setGlobalVisible(visible);
   }

   protected void createComponents() {
      super.createComponents();
      this.footer = new ViewFilterPanel((ProfilerModel)this.getModel(), this.getContentPanel(), this.showFooter);
   }

   protected void layoutPanel() {
      super.layoutPanel();
      this.getContentPanel().add(this.footer, "South");
   }

   /**
    * A row index of -1 means nothing is selected, so the key is cleared and restoreSelection2 will
    * find no row.
    */
   protected void saveSelection() {
      int selectedRow = this.getTable().getSelectedRow();
      if(selectedRow > -1) {
         this.selectedKey = ((ObjectTable)this.getDataModel()).getKeyAt(selectedRow);
      } else {
         this.selectedKey = null;
      }

      // The viewport rectangle is saved even with no selection, but restoreSelection2 only uses it
      // when the saved key is found again.
      this.scrollRect = this.getScrollPane().getViewport().getViewRect();
   }

   /**
    * If findRow returns -1 the row is gone: the selection stays cleared and the scroll position is
    * not restored.
    */
   protected void restoreSelection2() {
      int row = ((ObjectTable)this.getDataModel()).findRow(this.selectedKey);
      if(row > -1) {
         this.getTable().getSelectionModel().setSelectionInterval(row, row);
         this.getScrollPane().scrollRectToVisible(this.scrollRect);
      }

   }

   protected MeasureUnit getPrimaryUnit() {
      return this.primaryUnit;
   }

   protected MeasureUnit getSecondaryUnit() {
      return this.secondaryUnit;
   }
}
