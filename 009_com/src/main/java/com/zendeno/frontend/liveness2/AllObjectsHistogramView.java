/*
 * Supplies the all-objects dump list with its captions, item class, bookmark kind, command type
 * and command class, and decides which rows are selected after the list changes. The inherited
 * list panel calls these hooks; AllObjectsView hosts it and reacts when its selection changes.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.allocation2.Messages2;

import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.commands.AllObjectsCommand;
import com.zendeno.core.source.commands.DumpCommand;
import com.zendeno.frontend.toplevel.common.DumpListPanel;

import java.util.List;

public class AllObjectsHistogramView extends DumpListPanel<AllObjectsCommand.Dump>
{
    public AllObjectsHistogramView(DumpListPanel.DumpListHost<AllObjectsCommand.Dump> host)
    {
        super(host);
    }

    @Override
    public String getTitle()
    {
        return Messages2.getMessage("edit.all.objects.label.action");
    }

    @Override
    public String getDescription()
    {
        return Messages2.getMessage("edit.all.objects.label.description");
    }

    @Override
    protected String getEditDialogTitle()
    {
        return Messages2.getMessage("edit.all.objects.label.label");
    }

    @Override
    protected Class<AllObjectsCommand.Dump> getItemClass()
    {
        return AllObjectsCommand.Dump.class;
    }

    @Override
    protected BookmarkType getDumpKind()
    {
        return BookmarkType.RECORD_MEMORY_START;
    }

    @Override
    protected CommandType getDumpOperation()
    {
        return CommandType.ALL_OBJECTS;
    }

    @Override
    protected Class<? extends DumpCommand<AllObjectsCommand.Dump>> getDumpCallback()
    {
        return AllObjectsCommand.class;
    }

    /**
     * Picks the rows to select after the list is updated, using the old last-row flag, lead row
     * and selected rows. The offset is the full item count, not only the number of new entries.
     * For example, with 3 items and old selection {1, 2}, rows 4 and 5 become selected.
     */
    @Override
    protected void restoreSelection(List<AllObjectsCommand.Dump> items, boolean wasLastRow, int oldRow, int[] selectedRows)
    {
        // previously selected rows move down by the number of new entries
        int offset = items.size();
        if (wasLastRow)
        {
            // When the last row was selected, the last old selection is moved by the offset and
            // selected with true. Row 0 is then selected with false. With 3 items and old
            // selection {2}, that gives row 5 and then row 0.
            if (selectedRows.length > 0)
            {
                selectRow(selectedRows[selectedRows.length - 1] + offset, true);
                selectRow(0, false);
            }
            else
                selectRow(0, true);
        }
        else if (oldRow >= 0)
        {
            // The selection is cleared first so that only the shifted rows end up selected, and
            // the lead row moves by the same offset.
            setSelection(null);
            for (int i : selectedRows)
                selectRow(i + offset, false);
            setLeadSelection(oldRow + offset);
        }
        else
            selectRow(0, true);
    }

    @Override
    protected String getHeaderLabel()
    {
        return Messages2.getMessage("all.objects.histograms.label");
    }
}
