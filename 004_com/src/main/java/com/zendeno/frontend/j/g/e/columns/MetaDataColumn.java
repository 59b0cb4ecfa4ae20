/*
 * Base column that shows an event's integer type as a colored, named cell built from an
 * EventMetaData. The constructor makes one legend entry per name, taking its color from the meta
 * data or, when the colors array is shorter, from the palette. The renderer looks colors up by
 * type minus 10 but names up by the raw type, and subclasses decide each type's icon through
 * iconFor.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.table.StyledCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.core.ui.ColorPalette;
import com.zendeno.frontend.display.probes.common.LegendEntry;
import com.zendeno.frontend.display.probes.events.CombinedEventsContext;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public abstract class MetaDataColumn extends EventColumn {
   private EventMetaData metaData;
   private LegendEntry[] legends;

   protected abstract Icon iconFor(Integer eventType);

   protected MetaDataColumn(String label, EventMetaData metaData) {
      super(label);
      this.metaData = metaData;
      String[] names = metaData.getNames();
      int[] colors = metaData.getColors();
      int n = names.length;
      // One legend entry per name; colors beyond the name count are ignored.
      this.legends = new LegendEntry[n];

      for(int i = 0; i < n; ++i) {
         Color color;
         // With 3 names and 1 color, entry 0 uses colors[0] while entries 1 and 2 take palette
         // colors 1 and 2.
         if (colors.length > i) {
            color = new Color(colors[i]);
         } else {
            color = ColorPalette.getColor(i);
         }

         this.legends[i] = new LegendEntry(names[i], color, i);
      }

   }

   @Override
   public Integer getValue(ProbeEvent event) {
      return event.getType();
   }

   @Override
   public int getPreferredWidth() {
      return 150;
   }

   @Override
   protected int getPriority() {
      return 2;
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.CUSTOM;
   }

   @Override
   protected StyledCellRenderer createRenderer() {
      return new MetaDataRenderer();
   }

   @Override
   public String getKey(TableContext element) {
      return element instanceof CombinedEventsContext ? null : "eventType";
   }

   private class MetaDataRenderer extends TableUtils.ColoredCellRenderer {
      @Override
      protected Color getColor(Object value) {
         int eventType = (Integer)value;
         // custom event types are offset by 10 from the legend index
         if (eventType >= 10) {
            // Type 13 maps to legend entry 3; types below 10, or past the end of the legend, fall
            // back to the panel background.
            int index = eventType - 10;
            if (index >= 0 && index < MetaDataColumn.this.legends.length) {
               return MetaDataColumn.this.legends[index].getColor();
            }
         }

         return SwingLafUtils.getPanelBackground();
      }

      @Override
      protected boolean getIconSpace() {
         return true;
      }

      @Override
      protected String getDisplayText(Object value) {
         int eventType = (Integer)value;
         // The name lookup uses the raw type, not the offset index used for colors.
         return MetaDataColumn.this.metaData.getName(eventType);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
         // The base renderer sets up text and color first; the icon is then replaced only for
         // types from 10 up whose iconFor result is not null, otherwise whatever the base set
         // remains.
         Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         if (value != null) {
            Integer eventType = (Integer)value;
            if (eventType >= 10) {
               Icon icon = MetaDataColumn.this.iconFor(eventType);
               if (icon != null) {
                  this.setIcon(icon);
               }
            }
         }

         return result;
      }
   }
}
