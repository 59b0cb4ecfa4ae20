/*
 * Table model that holds exactly one ProbedObject, with a header column, one value column for each
 * control-object field of the probe definition and an event type column when the probe declares
 * event names. ControlObjectTable wraps it in a transposed model, so each of these columns is
 * shown as a row of a property sheet.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.structures.ProbeField;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.controlobjects.columns.EventTypeColumn;
import com.zendeno.frontend.controlobjects.columns.TransposedHeaderColumn;
import com.zendeno.frontend.controlobjects.columns.ValueColumn;

import java.util.ArrayList;
import java.util.List;

public class ControlObjectRowModel extends SortableTableModel2<ProbedObject> {
    /**
     * isAutoInit returns false and the constructor calls initialize only after this is assigned,
     * because createColumns reads the probe definition from it.
     */
    private ProbeModel probe;

    public ControlObjectRowModel( ControlObjectsView node, ProbeModel probe, ProbedObject rowObject ) {
        super( node );
        this.probe = probe;
        initialize();

        List<ProbedObject> rows = new ArrayList<ProbedObject>();
        rows.add(( rowObject ));

        setRows( rows );
    }

    @Override
    protected boolean isAutoInit() {
        return false;
    }

    @Override
    protected void createColumns( List<ColumnBase<ProbedObject>> columns ) {
        columns.add(( new TransposedHeaderColumn()));
        ProbeConfig probeDef = probe.getProbeDef();
        // index counts every additional field, including skipped ones, so a ValueColumn keeps the
        // field's position in the full list; fields [a (not control), b (control)] give one column
        // with index 1.
        int index = 0;
        for( ProbeField probeField : probeDef.getAdditionalControlObjectData()) {
            if( probeField.isControlObject()) {
                columns.add(( new ValueColumn( index, probeField )));
            }
            index++;
        }
        // The event type column is added only when at least one event name exists.
        if( probeDef.getEventMetaData().getEventNames().length > 0 ) {
            columns.add(( new EventTypeColumn( probeDef )));
        }
    }

    @Override
    public String getSortTitle() {
        return "";
    }
}
