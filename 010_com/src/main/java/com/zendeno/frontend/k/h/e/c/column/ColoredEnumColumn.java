/*
 * Column that shows each event's type as colored, named text, with an optional icon supplied by
 * subclasses. The constructor builds one color entry per enum name in the meta data. The renderer
 * maps event types of 10 and up onto those entries and uses the lazy text color otherwise. The
 * column reports itself as not available, and its tooltip key is null on event rows.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.agent.probe.structures.EnumMetaData;
import com.zendeno.core.colors.ColorPalette;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.controlobject.StatusEntry;
import com.zendeno.frontend.views.probes.events.EventRow;
import com.zendeno.frontend.k.h.hotspot.EventTable;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JTable;

public abstract class ColoredEnumColumn extends AbstractProbeColumn {
   /**
    * One entry per enum name, in name order, with the entry's position as its number.
    */
   private StatusEntry[] columnColors;
   private EnumMetaData structure;

   protected ColoredEnumColumn(String label, EnumMetaData structure, EventTable<?, ?> model) {
      super(label, model);
      this.structure = structure;
      String[] names = structure.getNames();
      int[] colors = structure.getColors();
      int count = names.length;
      this.columnColors = new StatusEntry[count];

      for(int i = 0; i < count; ++i) {
         Color c;
         // Missing colors come from the palette by position: with five names and three colors,
         // entries 3 and 4 take ColorPalette.colorAt(3) and colorAt(4).
         if (colors.length > i) {
            c = new Color(colors[i]);
         } else {
            c = ColorPalette.colorAt(i);
         }

         this.columnColors[i] = new StatusEntry(names[i], c, i);
      }

   }

   @Override
   public boolean isAvailable() {
      return false;
   }

   protected abstract Icon createIcon(Integer eventType);

   @Override
   public Integer extractValue(ProbeEvent event) {
      return event.getEventType();
   }

   @Override
   public int getDefaultWidth() {
      return 150;
   }

   @Override
   protected int getRowCount() {
      return 2;
   }

   @Override
   public ColumnType getType() {
      return ColumnType.CUSTOM;
   }

   @Override
   protected QuickSearchCellRenderer createRenderer() {
      return new ColorCodeRenderer();
   }

   @Override
   public String getTooltip(TreeTableRow value) {
      // Event rows get no tooltip key, and every other row gets eventType.
      return value instanceof EventRow ? null : "eventType";
   }

   private class ColorCodeRenderer extends TableSupport.ColoredCellRenderer {
      @Override
      protected Color getColor(Object value) {
         int index = (Integer)value;
         // event types from 10 on map to the entries of the enum meta data
         if (index >= 10) {
            // Example: type 12 uses entry 2. With three entries, type 13 and above fail the length
            // check and use the text color.
            index -= 10;
            if (index < ColoredEnumColumn.this.columnColors.length) {
               return ColoredEnumColumn.this.columnColors[index].getColor();
            }
         }

         return GuiUtils.getLazyTextColor();
      }

      @Override
      protected boolean getIconSpace() {
         return true;
      }

      @Override
      protected String toText(Object value) {
         int index = (Integer)value;
         // The name is looked up in the meta data with the raw event type value.
         return ColoredEnumColumn.this.structure.getName(index);
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
         super.customizeStyledLabel(table, value, isSelected, cellHasFocus, row, column);
         if (value != null) {
            Integer eventType = (Integer)value;
            // Only types of 10 and up ask the subclass for an icon. A null result leaves the
            // label's icon untouched here.
            if (eventType >= 10) {
               Icon icon = ColoredEnumColumn.this.createIcon(eventType);
               if (icon != null) {
                  this.setIcon(icon);
               }
            }
         }

      }
   }
}
