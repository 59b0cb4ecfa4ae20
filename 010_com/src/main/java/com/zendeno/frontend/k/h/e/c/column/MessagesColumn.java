/*
 * Column for model-instruction fields whose value is a list of chat messages. Each cell shows the
 * formatted message count followed by a strip of icons and counts per role, and hovering over the
 * strip shows the role under the pointer. Details and tooltip data wrap the list as ListData,
 * falling back to the structure column's detail when the value is null.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.welneria.framework.gui.zoom.TooltipSource;
import com.zendeno.agent.probe.data.ChatMessage;
import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.agent.probe.structures.ProbeStructureField;
import com.zendeno.agent.util.collections.HashCountMap;
import com.zendeno.frontend.ui.table.TooltipData;
import com.zendeno.frontend.ui.table.detail.payload.kinds.PayloadKind;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.hotspot.EventTable;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JTable;

public class MessagesColumn extends StructureColumn {
   private static List<ChatMessage> asMessageList(Object value) {
      // Unchecked cast: a null value stays null, and a value that is not a list throws
      // ClassCastException here.
      return (List)value;
   }

   public MessagesColumn(ProbeStructureField structure, int index, EventTable<?, ?> model) {
      super(structure, index, model);
   }

   @Override
   public int getDefaultWidth() {
      return 300;
   }

   @Override
   public boolean isCounting() {
      return true;
   }

   @Override
   public boolean isHierarchical() {
      return true;
   }

   public TooltipData.ListData createTooltipData(ProbeEvent event, JTable table) {
      List<ChatMessage> messages = asMessageList(this.extractValue(event));
      // super.createDetail reaches the inherited implementation, not the override below, so the
      // null fallback does not recurse.
      return messages != null ? new TooltipData.ListData(this.getTitle(), this.getIndex(), messages, PayloadKind.MODEL_INSTRUCTIONS) : super.createDetail(event, table);
   }

   @Override
   protected QuickSearchCellRenderer createRenderer() {
      return new MessagesColumn.MessagesCellRenderer();
   }

   @Override
   public TooltipData.ListData createDetail(ProbeEvent event, JTable table) {
      return this.createTooltipData(event, table);
   }

   private static class MessagesCellRenderer extends QuickSearchCellRenderer implements TooltipSource {
      /**
       * One icon instance is shared by every cell this renderer draws and is refilled on each
       * call, because Swing reuses a single renderer component.
       */
      private final MessageIconList iconPainter = new MessageIconList();

      public MessagesCellRenderer() {
         // 10 is SwingConstants.LEADING, which puts the text before the icon; tooltipAt relies on
         // that layout.
         this.setHorizontalTextPosition(10);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
         // Passes false for focus, so the focused cell is drawn like the others.
         return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
         super.customizeStyledLabel(table, value, isSelected, cellHasFocus, row, column);
         List<ChatMessage> messages = MessagesColumn.asMessageList(value);
         if (messages == null) {
            this.setIcon(null);
            this.setText("");
         } else {
            HashCountMap<MessageRole> counts = new HashCountMap<>();
            // Missing roles read as 0, so addTo starts each count from zero. Example: user,
            // assistant, user gives user 2 and assistant 1 next to a total of 3. fromAgentType
            // throws for a role with no constant.
            counts.defaultReturnValue(0);

            for (ChatMessage message : messages) {
               counts.addTo(MessageRole.fromAgentType(message.getRole()), 1);
            }

            this.iconPainter.update(counts, this.getFontMetrics(this.getFont()));
            this.setIcon(this.iconPainter);
            this.setText(this.formatCount(messages));
         }

      }

      private String formatCount(List<ChatMessage> messages) {
         int count = messages.size();
         return ProbeMessages.getString("0.messages", new Object[]{count});
      }

      @Override
      public String tooltipAt(Point p) {
         // The icon is taken to start after the text width plus the icon-text gap. The point is
         // shifted to the icon's left edge before the icon is asked for a tooltip.
         int iconStart = this.getFontMetrics(this.getFont()).stringWidth(this.getText()) + this.getIconTextGap();
         boolean hit = this.getIcon() != null && p.x > iconStart && p.x < iconStart + this.getIcon().getIconWidth();
         if (hit) {
            Point adjusted = new Point(p.x - iconStart, p.y);
            return this.iconPainter.tooltipAt(adjusted);
         } else {
            return null;
         }
      }
   }
}
