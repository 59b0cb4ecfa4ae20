/*
 * Shared base for columns that hold time values: each subclass supplies the value and the absolute
 * and descending flags. This class turns those into a right-aligned CUSTOM column whose
 * TimeRenderer also takes the owning FrontendContext, its negative-as-date setting and millisecond
 * resolution.
 */
package com.zendeno.frontend.k.j.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public abstract class TimedThreadColumn extends ThreadColumn {
    protected TimedThreadColumn(String name, ThreadMonitorView table) {
        super(name, table);
    }

    protected abstract boolean isSortDescending();

    protected abstract boolean isAbsolute();

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        // Reads the table owner through getTable, which ThreadColumn stores before calling
        // initialize; the cast throws ClassCastException if that owner is not a FrontendContext.
        // The arguments are the owner, the absolute flag, the descending flag, false,
        // negative-as-date and the resolution.
        return new TimeRenderer((FrontendContext)getTable().getOwner(), isAbsolute(), isSortDescending(), false,
                ((FrontendContext)getTable().getOwner()).getNegativeAsDate(), DurationFormat.Resolution.MILLISECONDS);
    }

    @Override
    public int getPreferredWidth() {
        return 75;
    }

    @Override
    protected int getAlignment() {
        // Alignment 2, which StatusColumn also uses, against -1 for the text columns.
        return 2;
    }
}
