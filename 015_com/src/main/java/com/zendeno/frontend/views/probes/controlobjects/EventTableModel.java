/*
 * Defines the hierarchical table model for control-object rows. buildRows assembles the columns
 * from the probe metadata: name and description, optional start and end times, argument columns, a
 * type column, and count, duration, throughput and sum columns for each sum name. Expandable
 * attributes, and then the type column, are diverted into expandableRows instead of the visible
 * list, and hasChild reports whether any such attribute exists. Rows pass through filterRow, which
 * drops them according to the panel's expansion filter, and lookups by id scan the rows in order.
 */
package com.zendeno.frontend.views.probes.controlobjects;

import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.meta.EventKind;
import com.zendeno.agent.probe.structures.EventAttribute;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.data.view.table.ColumnBase;
import com.zendeno.frontend.data.view.table.RowModel;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.views.probes.base.AbstractNestedView;
import com.zendeno.frontend.probe.events.columns.ArgumentColumn;
import com.zendeno.frontend.probe.events.columns.CountColumn;
import com.zendeno.frontend.probe.events.columns.DescriptionColumn;
import com.zendeno.frontend.probe.events.columns.DurationColumn;
import com.zendeno.frontend.probe.events.columns.EndTimeColumn;
import com.zendeno.frontend.views.probes.controlobjects.columns.NameColumn;
import com.zendeno.frontend.probe.events.columns.StartTimeColumn;
import com.zendeno.frontend.probe.events.columns.SumColumn;
import com.zendeno.frontend.probe.events.columns.ThroughputColumn;
import com.zendeno.frontend.probe.events.columns.TypeColumn;
import com.zendeno.frontend.views.probes.filters.ExpansionFilter;

import java.util.ArrayList;
import java.util.List;

public class EventTableModel extends RowModel<ClassControlObject> implements HierarchicalTableModel
{
    private ControlObjectView owner;
    private ProbeInfo probeInfo;
    /**
     * Set to true as soon as buildRows meets an expandable attribute; it makes every row report a
     * child.
     */
    private boolean hasExpandable;
    /**
     * Recreated empty on each reset so that a rebuild starts without stale columns.
     */
    private List<ColumnBase<ClassControlObject>> expandableRows;

    public EventTableModel(ControlObjectView owner, ProbeInfo probeInfo) {
        super(owner);
        this.owner = owner;
        this.probeInfo = probeInfo;
        initialize();
    }

    /**
     * Gives the same answer for every row, whatever rowIndex is.
     */
    public boolean hasChild(int rowIndex)
    {
        return hasExpandable;
    }

    public boolean isHierarchical(int rowIndex)
    {
        return true;
    }

    public Object getChildValueAt(int rowIndex)
    {
        // The child value is simply the row's own value.
        return valueAt(rowIndex);
    }

    public boolean isExpandable(int rowIndex)
    {
        return true;
    }

    @Override
    protected boolean isFlat() {
        return false;
    }

    @Override
    public void reset()
    {
        expandableRows = new ArrayList<ColumnBase<ClassControlObject>>();
        super.reset();
    }

    public List<ColumnBase<ClassControlObject>> getExpandableRows() {
        return expandableRows;
    }

    @Override
    protected void buildRows(List list)
    {
        super.buildRows(list);

        // The name column is enabled only for non-primary probes in event mode, and the
        // description column only for non-primary probes outside event mode, so at most one of the
        // two is enabled.
        boolean primary = probeInfo.getMetaData().isPrimary();
        boolean eventMode = probeInfo.isEventMode();
        list.add(registerColumn(
                new NameColumn()
                        .withVisible(true)
                        .withEnabled(!primary && eventMode)));

        list.add(registerColumn(new DescriptionColumn(probeInfo.getDescription()).withEnabled(!primary && !eventMode)));

        FrontendContext frontend = (FrontendContext)owner.getHostView();
        if (probeInfo.getMetaData().hasTimeColumns()) {
            list.add(new StartTimeColumn(frontend));
            list.add(new EndTimeColumn(frontend));
        }

        FrontendProbeMetaData metaData = probeInfo.getMetaData();
        List<EventAttribute> attributes = metaData.getAdditionalControlObjectData();

        int index = 0;
        for (EventAttribute attribute : attributes) {
            ArgumentColumn row = new ArgumentColumn(index, attribute);
            // Reference-type argument columns are registered with the model whether or not they
            // end up in the visible list.
            if (AbstractNestedView.isReferenceType(attribute)) {
                registerColumn(row);
            }
            // Expandable attributes go only to expandableRows; the others become visible columns.
            // Index counts every attribute, so each column keeps its position in the metadata
            // list.
            if (attribute.isExpandable()) {
                hasExpandable = true;
                expandableRows.add(row);
            }
            else {
                list.add(row);
            }
            index ++;
        }

        String[] names = metaData.getEventMetaData().getNames();
        // Once any attribute is expandable, the type column also moves into expandableRows.
        if (names != null && names.length > 0) {
            TypeColumn typeColumn = new TypeColumn(metaData);
            if (hasExpandable) {
                expandableRows.add(typeColumn);
            }
            else {
                list.add(typeColumn);
            }
        }

        String[] sumNames = metaData.getSumNames();
        // Each sum name gets its own group of columns at its own index; when there are no sum
        // names, one group at index 0 named "Event" is added.
        if (sumNames.length > 0) {
            int sumIndex = 0;
            for (String sumName : sumNames) {
                addEventRows(metaData, sumIndex, sumName, list);
                sumIndex ++;
            }
        }
        else {
            addEventRows(metaData, 0, "Event", list);
        }
    }

    private void addEventRows(FrontendProbeMetaData metaData, int sumIndex, String sumName, List<ColumnBase<ClassControlObject>> list) {
        // The count column is enabled only for the first sum of a primary probe.
        list.add(new CountColumn(sumIndex, sumName).withEnabled(sumIndex == 0 && metaData.isPrimary()));
        // The duration column needs the probe to be timed overall and timed at this particular sum
        // index.
        if (!metaData.isUntimed() && metaData.isTimedAt(sumIndex)) {
            list.add(new DurationColumn(sumIndex, sumName));
        }

        if (metaData.getEventMetaData().getKind() == EventKind.THROUGHPUT) {
            list.add(new ThroughputColumn(sumIndex, sumName));
        }

        int attributeIndex = 0;
        // Only INT and LONG event attributes get a sum column, but attributeIndex counts all
        // attributes: for attributes [STRING, INT, LONG], the sum columns use indices 1 and 2.
        for (EventAttribute attribute : probeInfo.getMetaData().getEventMetaData().getAttributes()) {
            if (attribute.getType() == DataType.INT || attribute.getType() == DataType.LONG) {
                list.add(new SumColumn(sumIndex, (sumIndex == -1 ? "" : sumName), attribute.getName(), attributeIndex));
            }
            attributeIndex ++;
        }
    }

    protected ClassControlObject filterRow(ClassControlObject row) {
        // The owner's component must be a ControlObjectPanel whose filter mode is an
        // ExpansionFilter, otherwise the casts throw.
        ControlObjectPanel panel = (ControlObjectPanel) owner.getComponent();
        ExpansionFilter filterMode = (ExpansionFilter) panel.getFilterMode();

        // ALL keeps every row. OPEN drops rows that have children and CLOSED drops rows without
        // any, so under OPEN a row with childCount 3 yields null and is removed.
        if (filterMode != ExpansionFilter.ALL &&
                (filterMode == ExpansionFilter.OPEN && row.getChildCount() != 0 ||
                filterMode == ExpansionFilter.CLOSED && row.getChildCount() == 0))
        {
            return null;
        }
        return (ClassControlObject) super.toRow(row);
    }

    protected ClassControlObject toRowObject(Object o) {
        return (ClassControlObject) o;
    }

    public ClassControlObject findRowById(Long id)
    {
        int rowCount = getRowCount();
        // A linear scan in row order that returns the first row whose id equals the given one, or
        // null when none matches.
        for (int i=0; i<rowCount; i++) {
            ClassControlObject row = rowAt(i);
            if (row.getId().equals(id)) {
                return row;
            }
        }
        return null;
    }

    public int indexOfId(Long id)
    {
        int rowCount = getRowCount();
        for (int i=0; i<rowCount; i++) {
            // Returns the position of the first matching row, or -1 when the id is absent.
            if (rowAt(i).getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    protected Object toRow(Object o) {
        // Every row the base class converts passes through the expansion filter first.
        return filterRow((ClassControlObject) o);
    }

    @Override
    protected Object convertRow(Object o) {
        return toRowObject(o);
    }
}
