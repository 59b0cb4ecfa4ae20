/*
 * Data table for a PhaseData snapshot, driven by an InfoController, with a popup toolbar and
 * longer/shorter filter actions. The model is created in createTableModel and kept in a field.
 * Sort changes and filters are passed on to the controller. applyFilter turns the selected row's
 * phase duration, divided by 1000, into a Threshold and adds a PhaseTimeFilter for that phase.
 */
package com.zendeno.frontend.phases.table;

import com.welneria.framework.util.Comparison;
import com.zendeno.agent.data.vm.Phase;
import com.zendeno.core.snapshot.PhaseData;
import com.zendeno.frontend.common.view.table.DataTable;
import com.zendeno.frontend.common.view.table.TableController;
import com.zendeno.frontend.common.view.table.filter.threshold.Threshold;
import com.zendeno.frontend.views.runtime.info.controller.InfoController;

import javax.swing.table.TableModel;

/**
 * The table showing the phases.
 */
public class PhasesTable extends DataTable<PhaseData> {

   public static final String PHASES_TABLE_NAME = "phasesTable";

   /**
    * Null until createTableModel runs; sortOrderChanged checks for that.
    */
   private PhaseTableModel model;

   /**
    * Created once per table and reused by every toolbar the popup factory builds.
    */
   private LongerPhaseFilterAction longerAction = new LongerPhaseFilterAction(this);
   private ShorterPhaseFilterAction shorterAction = new ShorterPhaseFilterAction(this);

   public PhasesTable(PhaseData phases, InfoController controller) {
      super(phases, controller);
      // Each call of the factory builds a new toolbar over this table.
      setPopupFactory(() -> new PhaseTableToolbar(this));
      setName(PHASES_TABLE_NAME);
   }

   public PhaseTableModel getPhaseTableModel() {
      return model;
   }

   public LongerPhaseFilterAction getLongerAction() {
      return longerAction;
   }

   public ShorterPhaseFilterAction getShorterAction() {
      return shorterAction;
   }

   protected InfoController getController() {
      return (InfoController) super.getTableController();
   }

   @Override
   protected TableModel createTableModel() {
      model = new PhaseTableModel(this, getData());
      return model;
   }

   @Override
   public void sortOrderChanged(boolean sortedByRow) {
      super.sortOrderChanged(sortedByRow);
      if (model != null) {
         getController().updateSortOrder(model);
      }
   }

   public void applyFilter(Comparison func) {
      // -1 means no selection, and then no filter is added.
      int row = getSelectedRow();
      if (row > -1) {
         Phase phase = model.getRow(row);
         // Example: a duration of 4200 gives a threshold value of 4.
         Threshold threshold = createPhaseFilter(func, phase.getDuration() / 1000);
         getController().addFilter(new PhaseTimeFilter(phase, threshold, null));
      }
   }

   private static Threshold createPhaseFilter(Comparison func, long duration) {
      final Threshold threshold;
      // Only the two comparisons used by the actions are accepted, and any other throws
      // IllegalArgumentException carrying its name. The duration goes in the second argument for
      // GREATER_THAN_OR_EQUAL and in the third for LESS_THAN_OR_EQUAL, with Long.MAX_VALUE in the
      // other slot.
      switch (func) {
         case GREATER_THAN_OR_EQUAL:
            threshold = new Threshold(func, duration, Long.MAX_VALUE);
            break;
         case LESS_THAN_OR_EQUAL:
            threshold = new Threshold(func, Long.MAX_VALUE, duration);
            break;
         default:
            throw new IllegalArgumentException(func.name());
      }
      return threshold;
   }

   @Override
   protected TableController getTableController() {
      return getController();
   }

}
