/*
 * Table model whose rows are the phases of a PhaseData snapshot, shown in level, duration and name
 * columns. Whenever rows are set, it first sums the phase durations and finds their maximum, each
 * divided by 1000, and passes both to the duration column's bar renderer, so the bars are scaled
 * to the current data. The table's InfoController supplies the index of one default row and that
 * row's state. After the superclass refresh, refresh writes false for that row.
 */
package com.zendeno.frontend.phases.table;

import com.zendeno.agent.data.vm.Phase;
import com.zendeno.core.snapshot.PhaseData;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.table.rows.ColumnModel;
import com.zendeno.frontend.common.view.table.TableComponent;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.phases.table.columns.PhaseDurationColumn;
import com.zendeno.frontend.phases.table.columns.PhaseLevelColumn;
import com.zendeno.frontend.phases.table.columns.PhaseNameColumn;
import com.zendeno.frontend.views.shared.renderers.BarCellRenderer;

import java.util.List;

public class PhaseTableModel extends ColumnModel<Phase> {

   public PhaseTableModel(PhasesTable table, PhaseData phases) {
      super(table);
      // This runs the override below, which looks up the duration column, so the columns from
      // addColumns need to exist by this point.
      setRows(phases.getPhases());
   }

   public PhasesTable getPhasesTable() {
      return (PhasesTable) super.getTable();
   }

   @Override
   protected void addColumns(List<ColumnDefinition<Phase>> result) {
      super.addColumns(result);
      result.add(new PhaseLevelColumn().setPinned(true));
      result.add(new PhaseDurationColumn(this).setPrimary(true));
      result.add(new PhaseNameColumn());
   }

   @Override
   public void refresh() {
      super.refresh();

      // A negative index from the controller means there is no default row, and nothing is
      // written.
      int idx = getDefaultRow();
      if (idx >= 0) {
         setRowState(idx, false);
      }
   }

   @Override
   protected boolean getRowState(int row) {
      // For the controller's default row, the state comes from the controller and not from
      // whatever setRowState stored.
      if (row == getDefaultRow()) {
         return getPhasesTable().getController().getDefaultRowState();
      } else {
         return super.getRowState(row);
      }
   }

   private int getDefaultRow() {
      return getPhasesTable().getController().getDefaultRowIndex();
   }

   @Override
   public void setRows(List<? extends Phase> newValues) {
      // Example: durations 1500 and 3000 become 1 and 3 after integer division by 1000, giving a
      // total of 4 and a maximum of 3. An empty list leaves both at 0.
      long maxTime = 0;
      long totalTime = 0;
      for (Phase phase : newValues) {
         long t = phase.getDuration() / 1000;
         totalTime += t;
         maxTime = Math.max(maxTime, t);
      }

      // The renderer is updated before the superclass stores the new rows.
      BarCellRenderer renderer = ((PhaseDurationColumn) findColumn(PhaseDurationColumn.class)).getDurationRenderer();
      renderer.setTotal(totalTime);
      renderer.setRange(maxTime, 0);

      super.setRows(newValues);
   }

   @Override
   public String getTitle() {
      return ProbeMessages.getString("phases.label");
   }

   @Override
   public TableComponent getTable() {
      return getPhasesTable();
   }

}
