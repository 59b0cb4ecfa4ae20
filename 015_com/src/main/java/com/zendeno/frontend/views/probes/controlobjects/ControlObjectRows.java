/*
 * Builds the single-object model behind ControlObjectTable. It starts with a list holding just the
 * given control object and appends a transposed header column, one argument column per expandable
 * attribute, and a type column when the event metadata defines names. Rows are used as they are,
 * neither copied nor converted beyond a cast.
 */
package com.zendeno.frontend.views.probes.controlobjects;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.EventAttribute;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.data.view.table.RowsBase;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.probe.events.columns.ArgumentColumn;
import com.zendeno.frontend.probe.events.columns.TransposedHeaderColumn;
import com.zendeno.frontend.probe.events.columns.TypeColumn;

import java.util.ArrayList;
import java.util.List;

public class ControlObjectRows extends RowsBase
{
    /**
     * Probe info whose metadata decides which columns buildRows adds.
     */
    private ProbeInfo context;

    public ControlObjectRows(ControlObjectView owner, ProbeInfo probeInfo, ClassControlObject rowObject)
    {
        super(owner);
        this.context = probeInfo;

        // The base initialization runs before buildRows, which relies on it.
        initialize();

        ArrayList rows = new ArrayList();
        rows.add(rowObject);
        buildRows(rows);
    }

    @Override
    protected boolean isFlat() {
        return false;
    }

    protected ClassControlObject toRow(Object o)
    {
        return (ClassControlObject) o;
    }

    @Override
    protected ArrayList copyRows(ArrayList rows) {
        // Returns the same list instead of a copy, so changes to the returned list also change the
        // caller's list.
        return rows;
    }

    @Override
    protected void buildRows(List rows)
    {
        // The header column is always added first, ahead of any argument columns.
        rows.add(new TransposedHeaderColumn());

        int index = 0;
        FrontendProbeMetaData metaData = context.getMetaData();
        List<EventAttribute> attributes = metaData.getAdditionalControlObjectData();
        for (EventAttribute attribute : attributes) {
            // Only expandable attributes get a column, but index advances for every attribute, so
            // each ArgumentColumn keeps the attribute's position in the full list; with attributes
            // [a, b(expandable)], b's column gets index 1.
            if (attribute.isExpandable()) {
                rows.add(new ArgumentColumn(index, attribute));
            }
            index ++;
        }

        // Unlike EventTableModel, this reads the names array without a null check.
        if (metaData.getEventMetaData().getNames().length > 0) {
            rows.add(new TypeColumn(metaData));
        }
    }

    @Override
    protected Object convertRow(Object o) {
        return toRow(o);
    }
}
