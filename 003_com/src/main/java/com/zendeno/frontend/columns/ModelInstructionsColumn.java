/*
 * Probe column whose cell value is a list of probe messages, shown as a localized message count
 * followed by a row of per-type icons with counts. For each cell, the renderer tallies the
 * messages by IconKey.forType, hands the tally to one shared CountedIcon and puts the text before
 * that icon. The renderer's getItemAt converts a mouse point into the icon's own coordinates, so
 * the tooltip names the message type under the cursor. buildCell returns an instruction cell for a
 * non-null list and otherwise the inherited cell. The column is grouped and pinned, with a
 * preferred width of 300.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.cells.StyledCellRenderer;
import com.welneria.framework.gui.tooltip.HitTestable;
import com.zendeno.agent.util.collections.ObjectCountMap;
import com.zendeno.agent.probe.data.ProbeMessage;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.agent.probe.structures.ProbeField;
import com.zendeno.frontend.data.model.Cells;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview2.AbstractEventsView;
import com.zendeno.frontend.data.model.tree.NodeKind;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ModelInstructionsColumn extends ProbeColumn
{
    private static List<ProbeMessage> asInstructionList(Object value)
    {
        // The cast only checks that the value is a List; elements of another type fail later, when
        // the loop reads them as ProbeMessage.
        return (List<ProbeMessage>)value;
    }

    public ModelInstructionsColumn(ProbeField probe, int index, AbstractEventsView<?,?> view)
    {
        super(probe, index, view);
    }

    @Override
    public int getPreferredWidth()
    {
        return 300;
    }

    @Override
    public boolean isGrouped()
    {
        return true;
    }

    @Override
    public boolean isPinned()
    {
        return true;
    }

    private static class ModelInstructionsRenderer extends StyledCellRenderer implements HitTestable
    {
        /**
         * One CountedIcon serves every cell this renderer paints; each customizeStyledLabel call
         * replaces its data, so getItemAt always works on the most recently rendered cell.
         */
        private final CountedIcon countIcon = new CountedIcon();

        public ModelInstructionsRenderer()
        {
            // LEADING puts the text before the icon, which is the layout getItemAt assumes when it
            // offsets by the text width.
            setHorizontalTextPosition(SwingConstants.LEADING);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Focus is always passed as false, so a focused cell is drawn like an unfocused one.
            return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);

            List<ProbeMessage> messages = asInstructionList(value);
            if (messages == null)
            {
                // Clears both icon and text so this reused renderer shows nothing left over from
                // the previous cell.
                setIcon(null);
                setText("");
                return;
            }

            ObjectCountMap<IconKey> iconCounts = new ObjectCountMap<>();
            // Missing keys read as 0, so the first addTo for a type stores 1.
            iconCounts.defaultReturnValue(0);

            for (ProbeMessage message : messages)
            {
                IconKey iconKey = IconKey.forType(message.getType());
                iconCounts.addTo(iconKey, 1);
            }

            countIcon.setData(iconCounts, getFontMetrics(getFont()));
            setIcon(countIcon);
            setText(formatMessageCount(messages));
        }

        private String formatMessageCount(List<ProbeMessage> messages)
        {
            // The count is formatted through the localized key "0.messages", with the list size as
            // its argument.
            return ProbeMessages.getString("0.messages", messages.size());
        }

        @Override
        public String getItemAt(Point p)
        {
            FontMetrics metrics = getFontMetrics(getFont());
            int textWidth = metrics.stringWidth(getText());
            // The icon starts after the text plus the label's icon-text gap; with 60px of text and
            // a gap of 4, a hit needs 64 < x < 64 + icon width, both ends exclusive.
            int iconStart = textWidth + getIconTextGap();

            boolean iconHit = p.x > iconStart && p.x < iconStart + getIcon().getIconWidth();

            if (iconHit)
            {
                // Shifts the point into icon-local coordinates so CountedIcon can compare it with
                // its own entry widths.
                Point newPoint = new Point(p.x - iconStart, p.y);
                return countIcon.getItemAt(newPoint);
            }

            return null;
        }
    }

    public Cells.InstructionCell buildInstructionCell(ProbeRecord record, JTable table)
    {
        // getValue reads the record's field at this column's index, which for this field type
        // holds the message list or null.
        List<ProbeMessage> list = asInstructionList(getValue(record));
        if (list != null)
        {
            return new Cells.InstructionCell(getTitle(), getIndex(), list, NodeKind.Category.Kind.MODEL_INSTRUCTIONS);
        }

        return super.buildCell(record, table);
    }

    @Override
    protected StyledCellRenderer createRenderer()
    {
        return new ModelInstructionsRenderer();
    }

    @Override
    public Cells.InstructionCell buildCell(Object record, JTable table)
    {
        // The record must be a ProbeRecord; the cast fails for anything else.
        return buildInstructionCell((ProbeRecord)record, table);
    }
}
