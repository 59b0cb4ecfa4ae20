/*
 * Duration column for phase rows, showing each phase's duration divided by 1000 as a bar drawn by
 * a BarCellRenderer in time units. The renderer is built through createRenderer and fetched back
 * through the superclass getRenderer, so PhaseTableModel can set its total and range before the
 * rows are shown. Sorting compares the same scaled durations that are displayed. The TableColumn
 * is looked up from the model.
 */
package com.zendeno.frontend.phases.table.columns;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.agent.data.vm.Phase;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.table.rows.ColumnProvider;
import com.zendeno.frontend.common.view.table.ColumnType;
import com.zendeno.frontend.phases.table.PhaseTableModel;
import com.zendeno.frontend.views.shared.renderers.BarCellRenderer;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PhaseDurationColumn extends PhaseColumn implements ColumnProvider {

   private final PhaseTableModel model;

   public PhaseDurationColumn(PhaseTableModel model) {
      super(FrontendMessages.getString("duration.column"));
      this.model = model;
   }

   @Override
   public TableCellRenderer getRenderer() {
      return getDurationRenderer();
   }

   @Override
   protected QuickSearchCellRenderer createRenderer() {
      return createCustomRenderer();
   }

   protected BarCellRenderer createCustomRenderer() {
      return new BarCellRenderer(this, StatisticsUnit.TIME);
   }

   public BarCellRenderer getDurationRenderer() {
      // The cast relies on super.getRenderer returning what createRenderer built, and here that is
      // a BarCellRenderer.
      return (BarCellRenderer) super.getRenderer();
   }

   @Override
   public TableColumn getColumn() {
      return model.getTableColumn(this);
   }

   @Override
   public Object extractValue(Phase phase) {
      // Each cell gets a fresh value object from the shared renderer, filled with the scaled
      // duration.
      BarCellRenderer.Value v = getDurationRenderer().createValue();
      v.setValue(durationOf(phase));
      return v;
   }

   @Override
   public int compare(Phase o1, Phase o2) {
      // Compares the same scaled values that are shown, so durations of 1500 and 1999 compare
      // equal, since both scale to 1.
      return Longs.compare(durationOf(o1), durationOf(o2));
   }

   private long durationOf(Phase phase) {
      return phase.getDuration() / 1000;
   }

   @Override
   public ColumnType getType() {
      return ColumnType.CUSTOM;
   }

   @Override
   protected int getDefaultWidth() {
      return 250;
   }

}
