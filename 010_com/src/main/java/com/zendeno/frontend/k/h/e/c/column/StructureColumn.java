/*
 * Column backed by one field of the probe event structure, read by its position in the event. The
 * create factory picks the class by field type: count types get a long-valued count column, model
 * instructions get MessagesColumn, and any other type gets this class. Width, row count, wrapping
 * and counting follow the field's type and its wrapped flag.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.text.Identifiers;
import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.agent.probe.structures.FieldType;
import com.zendeno.agent.probe.structures.ProbeStructureField;
import com.zendeno.base.config.columns.ColumnWidthMode;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.controlobject.NestedView;
import com.zendeno.frontend.k.h.hotspot.EventTable;

public class StructureColumn extends AbstractProbeColumn {
   private final ProbeStructureField structure;
   private final String fieldName;
   /**
    * Position of the field in the event; subclasses use it to read the field.
    */
   protected final int index;

   public static StructureColumn create(ProbeStructureField field, int index, EventTable<?, ?> model) {
      if (FieldType.isCountType(field.getType())) {
         return new StructureColumn.CountColumn(field, index, model);
      } else {
         return field.getType() == FieldType.MODEL_INSTRUCTIONS ? new MessagesColumn(field, index, model) : new StructureColumn(field, index, model);
      }
   }

   protected StructureColumn(ProbeStructureField structure, int index, EventTable<?, ?> model) {
      super(structure.getLabel(), model);
      this.structure = structure;
      // Spaces are stripped before conversion, so a name such as Request Size reaches toIdentifier
      // as RequestSize.
      this.fieldName = Identifiers.toIdentifier(structure.getName().replaceAll(" ", ""), true);
      this.index = index;
      this.setWrapped(structure.isWrapped());
      // A unit is set only when the field declares a non-empty one.
      if (!structure.getUnit().isEmpty()) {
         this.setUnit(structure.getUnit());
      }

      // Called here, after structure, name and index are set, because shouldInitialize returns
      // false.
      this.initialize();
   }

   @Override
   protected boolean shouldInitialize() {
      return false;
   }

   @Override
   public Object extractValue(ProbeEvent event) {
      return event.getField(this.index);
   }

   @Override
   public int getDefaultWidth() {
      FieldType type = this.structure.getType();
      // Fields of type INT, LONG and INT_COUNT get 100 pixels; every other type gets 150.
      return type != FieldType.INT && type != FieldType.LONG && type != FieldType.INT_COUNT ? 150 : 100;
   }

   @Override
   protected int getRowCount() {
      // Wrapped fields return -1, and all others a fixed 3.
      return this.structure.isWrapped() ? -1 : 3;
   }

   @Override
   public ColumnType getType() {
      return NestedView.toValueType(this.structure);
   }

   @Override
   public String getTooltip(TreeTableRow value) {
      return this.fieldName;
   }

   @Override
   public String getFieldName() {
      return this.fieldName;
   }

   @Override
   public boolean isCounting() {
      return this.structure.isWrapped();
   }

   private static class CountColumn extends StructureColumn {
      private CountColumn(ProbeStructureField structure, int index, EventTable<?, ?> model) {
         super(structure, index, model);
      }

      @Override
      public AggregateMode getAggregateMode() {
         return AggregateMode.CALCULATE;
      }

      public long getCount(ProbeEvent event) {
         // getLongValue reads the additional int at this index, while the cell value still comes
         // from the inherited extractValue through getField.
         return event.getAdditionalInt(this.index);
      }

      @Override
      public StatisticsUnit getValueType() {
         return StatisticsUnit.COUNT;
      }

      @Override
      public ColumnWidthMode getAlignment() {
         // Count columns report no width mode.
         return null;
      }

      @Override
      public MetricKind getAggregation() {
         return MetricKind.COUNT;
      }

      @Override
      public long getLongValue(ProbeEvent event) {
         return this.getCount(event);
      }
   }
}
