/*
 * Table model for a probe's list of control objects, built from the probe metadata, that lets each
 * row expand into a child row. Fields marked as control objects, and then the event type column,
 * are moved out of the main columns into childRows. Rows are first checked against the open/closed
 * states selected in the view's ControlObjectFilter and only then passed to the column value
 * filter. rebuildColumns resets childRows before the inherited rebuild fills it through
 * createColumns.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.ProbeField;
import com.zendeno.agent.probe.types.ProbeType;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.table.filter.ColumnValueFilter;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.controlobjects.columns.CountColumn;
import com.zendeno.frontend.controlobjects.columns.DurationColumn;
import com.zendeno.frontend.controlobjects.columns.EndTimeColumn;
import com.zendeno.frontend.controlobjects.columns.EventTypeColumn;
import com.zendeno.frontend.controlobjects.columns.IdColumn;
import com.zendeno.frontend.controlobjects.columns.StartTimeColumn;
import com.zendeno.frontend.controlobjects.columns.SumColumn;
import com.zendeno.frontend.controlobjects.columns.TextColumn;
import com.zendeno.frontend.controlobjects.columns.ThroughputColumn;
import com.zendeno.frontend.controlobjects.columns.ValueColumn;
import com.zendeno.frontend.probe.timeline.ProbeFilterState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventTreeModel extends ColumnValueFilter implements HierarchicalTableModel {

    private ControlObjectsView node;
    private ProbeModel probe;
    /**
     * Set to true in createColumns once a control-object field is found; it is the answer of
     * hasChild for every row and of refreshQuickSearch.
     */
    private boolean hasChildren;
    // columns that are shown in the child rows instead of the main table
    private List<ColumnBase<ProbedObject>> childRows;

    public EventTreeModel( ControlObjectsView node, ProbeModel probe ) {
        super( node );
        this.node = node;
        this.probe = probe;
        // Called explicitly because isAutoInit returns false; node and probe must be assigned
        // first since createColumns reads both.
        initialize();
    }

    public boolean hasChild( int i ) {
        // The row index is ignored, so either all rows have a child row or none do.
        return hasChildren;
    }

    public boolean isHierarchical( int rowIndex ) {
        return true;
    }

    public Object getChildValueAt( int i ) {
        // The child row receives the parent's own ProbedObject.
        return getRow( i );
    }

    public boolean isExpandable( int i ) {
        return true;
    }

    @Override
    protected boolean isAutoInit() {
        return false;
    }

    public boolean refreshQuickSearch() {
        return hasChildren;
    }

    @Override
    public void rebuildColumns() {
        // A fresh list is created before the inherited rebuild so createColumns fills it anew
        // rather than appending to columns from an earlier build.
        childRows = new ArrayList<ColumnBase<ProbedObject>>();
        super.rebuildColumns();
    }

    public List<ColumnBase<ProbedObject>> getChildRows() {
        return childRows;
    }

    @Override
    protected void createColumns( List list ) {
        super.createColumns( list );

        boolean isKeyed = probe.getProbeDef().isKeyed();
        boolean isHidden = probe.isHidden();

        // The id column is visible only for unkeyed hidden probes and the name column only for
        // unkeyed visible probes; for a keyed probe both start hidden.
        list.add(( new IdColumn().setFixed( true ).setVisible( !isKeyed && isHidden )));
        list.add(( new TextColumn( probe.getNameColumn() ).setVisible( !isKeyed && !isHidden )));
        FrontendContext context = (FrontendContext) node.getDataFilter();
        // Start and end time columns exist only when the probe definition has time columns.
        if( probe.getProbeDef().hasTimeColumns()) {
            list.add(( new StartTimeColumn( context )));
            list.add(( new EndTimeColumn( context )));
        }
        FrontendProbeMetaData probeDef = probe.getProbeDef();
        // index counts every additional field, so each ValueColumn keeps the field's position in
        // the full list whether it goes to the table or to childRows.
        int index = 0;
        for( ProbeField probeField : probeDef.getAdditionalControlObjectData()) {
            ValueColumn column = new ValueColumn( index, probeField );
            if( probeField.isControlObject()) {
                hasChildren = true;
                childRows.add(( column ));
            }
            else {
                list.add(( column ));
            }
            index++;
        }

        String[] eventNames = probeDef.getEventMetaData().getEventNames();
        if( eventNames != null && eventNames.length > 0 ) {
            EventTypeColumn column = new EventTypeColumn( probeDef );
            // Depends on the loop above: once any control-object field exists, the event type
            // column joins the child rows, otherwise it stays in the main table.
            if( hasChildren ) {
                childRows.add(( column ));
            }
            else {
                list.add(( column ));
            }
        }

        String[] sumNames = probeDef.getSumNames();
        // One group of event columns is added per sum name with typeIndex 0, 1, ...; sums ["read",
        // "write"] give groups at 0 and 1, and with no sum names a single group at 0 uses the
        // localized event label.
        if( sumNames.length > 0 ) {
            int typeIndex = 0;
            for( String sumName : sumNames ) {
                addEventColumns( probeDef, typeIndex, sumName, list );
                typeIndex++;
            }
        }
        else {
            addEventColumns( probeDef, 0, ProbeMessages.getString( "event.column" ), list );
        }
    }

    private void addEventColumns( FrontendProbeMetaData probeDef, int typeIndex, String sumName, List<ColumnBase<ProbedObject>> list ) {
        // The count column is visible by default only in the first group of a keyed probe;
        // duration needs a timed probe with duration for this type, and throughput needs a
        // THROUGHPUT event type.
        list.add(( new CountColumn( typeIndex, sumName ).setVisible( typeIndex == 0 && probeDef.isKeyed())));
        if( !probeDef.isUntimed() && probeDef.hasDuration( typeIndex )) {
            list.add(( new DurationColumn( node, typeIndex, sumName )));
        }
        if( probeDef.getEventMetaData().getType() == ProbeType.THROUGHPUT ) {
            list.add(( new ThroughputColumn( node, typeIndex, sumName )));
        }
        // summableIndex counts all event fields, so a SumColumn gets the field's position in the
        // full list; fields [a String, an INT] give one SumColumn with index 1.
        int summableIndex = 0;
        for( ProbeField probeField : probe.getProbeDef().getEventMetaData().getFields()) {
            if( probeField.getType() == DataType.INT || probeField.getType() == DataType.LONG ) {
                list.add(( new SumColumn( typeIndex, typeIndex == -1 ? "" : sumName, probeField.getName(), summableIndex )) );
            }
            summableIndex++;
        }

    }

    protected ProbedObject filterRow( ProbedObject row ) {
        // A row that matches a selected state goes on to the inherited value filter, otherwise
        // null is returned and the row is left out; requireNonNull throws if the filter has no
        // selection.
        if( matchesFilter( Objects.requireNonNull( ((ControlObjectFilter) node.getStateFilter()).getSelection()).getSelectedStates(), row )) {
            return (ProbedObject) super.filterValue( row );
        }
        return null;
    }

    private boolean matchesFilter( List<ProbeFilterState> filter, ProbedObject row ) {
        for( ProbeFilterState state : filter ) {
            // A row with an end time counts as CLOSED and one without as OPEN; a row with no end
            // time passes only if OPEN is selected, and an empty selection lets no row pass.
            boolean hasChildren = row.hasEndTime();
            if( hasChildren && state == ProbeFilterState.CLOSED ||
                    !hasChildren && state == ProbeFilterState.OPEN ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSortTitle() {
        return probe.getCategory();
    }

    @Override
    protected Object filterValue( Object row ) {
        // Every filtered value goes through the state check in filterRow first.
        return filterRow(( (ProbedObject) row ));
    }

}
