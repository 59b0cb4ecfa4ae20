/*
 * Renders the totals row of a RowsView as styled text. The text is the formatted total cell from
 * the column model's last row, followed by either the owner's expanded summary or a collapsed
 * SummaryEntry segment. The segments built while rendering are returned through getSegments.
 * update, which setExpanded also calls, asks the owner to refresh its totals.
 */
package com.zendeno.frontend.table.rows;

import com.welneria.framework.gui.StyledLabelUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

public class TotalRowRenderer extends com.welneria.framework.gui.tableheader.StyledCellRenderer implements com.welneria.framework.gui.segments.SegmentProvider
{

    private RowsView owner;
    private List<com.welneria.framework.gui.segments.TextSegment> entries;
    private boolean expanded;

    public TotalRowRenderer(RowsView owner)
    {
        this.owner = owner;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        com.zendeno.frontend.table.rows.ColumnModel columnModel = owner.getColumnModel();
        // When the model has no totals, the label keeps whatever the superclass set.
        if(columnModel.hasTotals())
        {
            StringBuilder builder = new StringBuilder();
            // The total is taken from the model's last row, so with a row count of 10 this formats
            // row 9 at the total column.
            builder.append(owner.formatCell(columnModel.getRowCount() - 1, columnModel.getTotalColumn()));
            builder.append(" ");
            if(expanded)
            {
                // The expanded text carries no segments, so the list is replaced with an empty one
                // instead of keeping the previous collapsed segment.
                entries = new ArrayList<>();
                builder.append(owner.getExpandedSummary());
            } else
            {
                // In the collapsed form the summary is added as a SummaryEntry segment, and the
                // list this call returns is kept for getSegments.
                entries = StyledLabelUtil.appendSegment(builder, entries, new SummaryEntry(owner.getSummaryText()));
            }
            StyledLabelUtil.applyStyledText(this, builder.toString(), this);
        }
    }

    @Override
    public List<com.welneria.framework.gui.segments.TextSegment> getSegments()
    {
        return entries;
    }

    @Override
    public void update()
    {
        owner.refreshTotals();
    }

    /**
     * The flag is stored before update runs, so the next render takes the matching branch. The
     * owner receives the inverse, collapsed state.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
        owner.setCollapsed(!expanded);
        update();
    }

    public static class SummaryEntry extends com.welneria.framework.gui.segments.TextSegment
    {

        public SummaryEntry(String text)
        {
            super(text);
        }
    }
}
