/*
 * Stats view that lists classes through a ClassTable model built from this view and its primary
 * and secondary measure units. The panel-based constructor always passes false for the footer
 * flag, so that variant's filter footer starts hidden.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.ProfilerModel;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.detail.tables.filter.ViewFilter;

public class ClassesView extends AbstractStatsView {
   public ClassesView(StatsPanel<ProfilerModel> panel, ViewFilter filter, MeasureUnit primaryUnit, MeasureUnit secondaryUnit) {
      super(panel, filter, primaryUnit, secondaryUnit, false);
   }

   public ClassesView(SectionView section, MeasureUnit primaryUnit, MeasureUnit secondaryUnit) {
      super(section, primaryUnit, secondaryUnit);
   }

   protected ClassTable createClassModel() {
      return new ClassTable(this, this.getPrimaryUnit(), this.getSecondaryUnit());
   }

   protected String getItemTypeName() {
      return "Classes";
   }

   /**
    * The model comes from createClassModel, so a subclass can override that method to return
    * another ClassTable while createModel stays the same.
    */
   protected SortableTableModel createModel() {
      return this.createClassModel();
   }
}
