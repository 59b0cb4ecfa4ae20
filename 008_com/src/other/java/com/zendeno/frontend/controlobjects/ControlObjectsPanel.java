/*
 * Table model over the given TimedFrame whose columns come from the probe item's control: a value
 * column, one column per shown control-object data descriptor, and a type column when the control
 * defines custom open types. Each row object is the frame itself and rows pass through unfiltered.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.columns2.ProbeFieldColumn;
import com.zendeno.frontend.columns2.TypeColumn;
import com.zendeno.frontend.columns2.ValueColumn;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.table.DataTableModel;

import java.util.ArrayList;
import java.util.List;

public class ControlObjectsPanel extends DataTableModel<TimedFrame>
{
    private ProbeItem view;

    public ControlObjectsPanel(ControlObjectsView owner, ProbeItem view, TimedFrame tsm)
    {
        super(owner);
        // addColumns dereferences this field, so it must be set before any column building runs.
        this.view = view;
        initColumns();
        ArrayList<TimedFrame> rows = new ArrayList<TimedFrame>();
        rows.add(tsm);
        rows.add(tsm);
        setRows(rows);
    }

    @Override
    protected boolean hasColumns()
    {
        return false;
    }

    @Override
    protected void addColumns(List<DataColumn<TimedFrame>> columns)
    {
        columns.add(new ValueColumn());

        PayloadEntry control = view.getControl();
        // i counts every descriptor, shown or not, so each column keeps the descriptor's position
        // in the full list; if only the third descriptor is shown, its column gets index 2.
        int i = 0;
        for (AdditionalDataDescriptor type : (List<AdditionalDataDescriptor>)control.getAdditionalControlObjectData())
        {
            if (type.isShown())
                columns.add(new ProbeFieldColumn(i, type));

            i++;
        }

        // An empty custom type name array adds no type column.
        if(control.getCustomOpenTypeNames().length > 0)
            columns.add(new TypeColumn(control));
    }

    @Override
    protected TimedFrame getRowItem(Object timedStartMeasurement)
    {
        // Rows are the frames themselves, so the cast returns the row unchanged; a row of another
        // type would throw ClassCastException.
        return (TimedFrame)timedStartMeasurement;
    }

    @Override
    protected ArrayList<?> filterRows(ArrayList<?> rows)
    {
        return rows;
    }
}
