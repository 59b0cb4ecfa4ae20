/*
 * Builds the events table columns from the event types currently shown: addColumns intersects the
 * accessor keys of every event collection, maps each key's content type to a typed column, and
 * records timespan and memory keys as histogram descriptors. The stack trace key gets no column
 * but decides whether getStackTrace answers. resizeColumns later sizes each resizable column from
 * its rendered cell values, capped by a share of the view width. The key set, accessor cache and
 * histogram list are instance state rebuilt on each addColumns call.
 */
package com.zendeno.frontend.events.table;

import com.welneria.framework.util.TextUtil;
import com.zendeno.core.events.model.EventCollection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.common.heapwalker.HistogramDescriptor;
import com.zendeno.frontend.common.heapwalker.HistogramUnit;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.ModelOwner;
import com.zendeno.frontend.ui.components.grid.table.ColumnOwner;
import com.zendeno.frontend.ui.components.grid.table.ItemColumnModel;
import com.zendeno.frontend.ui.components.grid.table.TableOwner;
import com.zendeno.frontend.views.events.AccessorCache;
import com.zendeno.frontend.views.events.table.columns.AttributeColumn;
import com.zendeno.frontend.views.events.table.columns.DefaultColumn;
import com.zendeno.frontend.views.events.table.columns.EventColumn;
import com.zendeno.frontend.views.events.table.columns.EventTypeColumn;
import com.zendeno.frontend.views.events.table.columns.FlagColumn;
import com.zendeno.frontend.views.events.table.columns.FrequencyColumn;
import com.zendeno.frontend.views.events.table.columns.GenericQuantityColumn;
import com.zendeno.frontend.views.events.table.columns.LabeledIdentifierColumn;
import com.zendeno.frontend.views.events.table.columns.MemoryColumn;
import com.zendeno.frontend.views.events.table.columns.MethodColumn;
import com.zendeno.frontend.views.events.table.columns.ModuleColumn;
import com.zendeno.frontend.views.events.table.columns.NumberColumn;
import com.zendeno.frontend.views.events.table.columns.PackageColumn;
import com.zendeno.frontend.views.events.table.columns.PercentageColumn;
import com.zendeno.frontend.views.events.table.columns.RawNumberColumn;
import com.zendeno.frontend.views.events.table.columns.StartTimeColumn;
import com.zendeno.frontend.views.events.table.columns.ThreadColumn;
import com.zendeno.frontend.views.events.table.columns.TimespanColumn;
import com.zendeno.frontend.views.events.table.columns.TimestampColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openjdk.jmc.common.IDescribable;
import org.openjdk.jmc.common.IMCStackTrace;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.ICanonicalAccessorFactory;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.ContentType;
import org.openjdk.jmc.common.unit.KindOfQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

/**
 * Dynamic column model depending on the row items
 *
 */
public class EventColumnModel extends ItemColumnModel<IItem> {

    /**
     * Keys removed from the common set before columns are built: start time is covered by
     * StartTimeColumn, the stack trace by getStackTrace, and end time gets no column here.
     */
    private static final Set<IAccessorKey<?>> hiddenKeys = Stream.of(JfrAttributes.START_TIME,
            JfrAttributes.END_TIME,
            JfrAttributes.EVENT_STACKTRACE)
            .map(ICanonicalAccessorFactory::getKey)
            .collect(Collectors.toSet());

    /**
     * Upper bound on how many columns resizeColumns assumes share the view width, so a measured
     * column is capped at a third of the view or more.
     */
    public static final int maxColumns = 3;
    /**
     * Number of distinct values after which resizeColumns treats a column as only partly scanned
     * and stops letting it shrink.
     */
    private static final int MAX_SCAN_ROWS = 1000;

    /**
     * Set by collectKeys: true only when every shown event type has a stack trace key.
     */
    private boolean hasStackTrace;

    private AccessorCache accessors = new AccessorCache();
    private List<HistogramDescriptor> quantityColumns = new ArrayList<>();
    private IItem selectedItem;

    public EventColumnModel(EventsView view) {
        super(view);
    }

    public EventsView getView() {
        return (EventsView) super.getColumnOwner();
    }

    @Override
    public boolean setColumnVisible(int viewColumn, boolean visible) {
        // Only making a column visible triggers refreshView(false, true); hiding one, or a change
        // the superclass rejects, returns without a refresh.
        if (super.setColumnVisible(viewColumn, visible)) {
            if (visible) {
                getView().refreshView(false, true);
            }
            return true;
        }
        return false;
    }

    public void clearColumns() {
        // Rebuilds the columns from an empty list, so the result depends only on the current event
        // collections.
        addColumns(new ArrayList<>());
    }

    /**
     * List of columns whose values can be visualized in a graph
     */
    public List<HistogramDescriptor> getQuantityColumns() {
        return quantityColumns;
    }

    @Override
    protected void addColumns(List<ColumnDefinition<IItem>> columns) {
        // The list goes to the superclass before this method appends its own columns to the same
        // list.
        super.addColumns(columns);

        EventsView view = getView();
        List<EventCollection> rows = view.getContext().getEventCollections();
        // With no event collections no columns are added, which also keeps collectKeys from
        // reading the first element of an empty list.
        if (rows.isEmpty()) {
            return;
        }

        // Start time is the first column added, locked and always visible; EventTable reads column
        // 0 as its secondary sort column and insertionIndex places duration after it.
        columns.add(new StartTimeColumn(view).setLocked(true).setAlwaysVisible(true));
        // The event type column is added only when more than one collection is shown, since with
        // one it would be the same on every row.
        if (rows.size() > 1) {
            columns.add(new EventTypeColumn(view));
        }

        // Collect the set of keys that all rows have in common
        quantityColumns.clear();
        // Clearing the histogram list and accessor cache first keeps entries from an earlier
        // column set from surviving.
        accessors.clear();
        Set<IAccessorKey<?>> commonKeys = collectKeys(rows);
        // Descriptors are looked up in the first collection's type; every common key is present in
        // all types, including that one, so the requireNonNull on each lookup below succeeds.
        Map<IAccessorKey<?>, ? extends IDescribable> accessorKeys = Objects.requireNonNull(rows.stream().findFirst().orElse(null)).getType()
                .getAccessorKeys();

        // Iterate over the keys to create a column for each one
        for (IAccessorKey<?> key : commonKeys) {
            if (key == JfrAttributes.EVENT_STACKTRACE.getKey()) {
                continue;
            }

            IDescribable descriptor = Objects.requireNonNull(accessorKeys.get(key));
            AttributeColumn column = createColumn(key, descriptor, quantityColumns);
            String description = descriptor.getDescription();
            // Null or blank descriptions leave the column without one.
            if (description != null && !description.isBlank()) {
                column.setDescription(TextUtil.format(description));
            }

            // Duration lands right after start time; every other column is appended in the
            // iteration order of the common key set.
            columns.add(insertionIndex(column, columns), column);
        }
    }

    @Override
    protected boolean hasDynamicColumns() {
        return true;
    }

    @Override
    public boolean hasSelection() {
        return selectedItem != null;
    }

    public IItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(IItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    /**
     * Example: with columns [StartTime, EventType], a duration column gets index 1, giving
     * [StartTime, Duration, EventType]; any other column gets index 2, the end.
     */
    private int insertionIndex(AttributeColumn column, List<ColumnDefinition<IItem>> columns) {
        if (column.getIdentifier().equals(JfrAttributes.DURATION.getIdentifier())) {
            return indexAfterClass(columns, StartTimeColumn.class);
        } else {
            return columns.size();
        }
    }

    /**
     * Returns the position just after the first instance of columnClass, or the list size when
     * none is found, so the column is then appended.
     */
    private int indexAfterClass(List<ColumnDefinition<IItem>> definitions, Class<StartTimeColumn> columnClass) {
        for (int i = 0, n = definitions.size(); i < n; i++) {
            if (columnClass.isInstance(definitions.get(i))) {
                return i + 1;
            }
        }
        return definitions.size();
    }

    /**
     * Intersects the key sets: type A with {start, duration, thread} and type B with {start,
     * thread, size} leave {start, thread}, and start is then dropped as hidden. The LinkedHashSet
     * keeps the iteration order of the first type's keys.
     */
    private Set<IAccessorKey<?>> collectKeys(List<EventCollection> visibleRows) {
        List<Set<IAccessorKey<?>>> sets = new ArrayList<>();
        for (EventCollection row : visibleRows) {
            sets.add(row.getType().getAccessorKeys().keySet());
        }
        Set<IAccessorKey<?>> commonKeys = new LinkedHashSet<>(sets.getFirst());
        for (Set<IAccessorKey<?>> set : sets) {
            commonKeys.retainAll(set);
        }
        // Checked before hidden keys are removed, because the stack trace key is one of them.
        hasStackTrace = commonKeys.contains(JfrAttributes.EVENT_STACKTRACE.getKey());
        commonKeys.removeAll(hiddenKeys);
        return commonKeys;
    }

    /**
     * Chooses the column class by comparing the key's content type with UnitLookup constants by
     * identity; only timespan and memory columns also add a histogram descriptor to
     * quantityColumns. Unmatched quantities fall back to GenericQuantityColumn, any other type to
     * DefaultColumn.
     */
    private AttributeColumn createColumn(IAccessorKey<?> key, IDescribable descriptor, List<HistogramDescriptor> quantityColumns) {
        String title = descriptor.getName();
        ContentType<?> contentType = key.getContentType();
        EventsView view = getView();
        if (contentType instanceof KindOfQuantity<?> uom) {
            if (uom == UnitLookup.TIMESTAMP) {
                return new TimestampColumn(title, key, view);
            } else if (uom == UnitLookup.TIMESPAN) {
                HistogramDescriptor histogram = new HistogramDescriptor(key, descriptor, HistogramUnit.TIMESPAN);
                quantityColumns.add(histogram);
                return new TimespanColumn(title, histogram, view);
            } else if (uom == UnitLookup.MEMORY) {
                HistogramDescriptor histogram = new HistogramDescriptor(key, descriptor, HistogramUnit.MEMORY);
                quantityColumns.add(histogram);
                return new MemoryColumn(title, histogram, view);
            } else if (uom == UnitLookup.NUMBER) {
                return new NumberColumn(title, key, view);
            } else if (contentType == UnitLookup.FREQUENCY) {
                return new FrequencyColumn(title, key, view);
            } else if (contentType == UnitLookup.PERCENTAGE) {
                return new PercentageColumn(title, key, view);
            } else {
                return new GenericQuantityColumn(title, key, view);
            }
        } else if (contentType == UnitLookup.RAW_NUMBER || contentType == UnitLookup.RAW_LONG) {
            return new RawNumberColumn(title, key, view);
        } else if (contentType == UnitLookup.METHOD) {
            return new MethodColumn(title, key, view);
        } else if (contentType == UnitLookup.PACKAGE) {
            return new PackageColumn(title, key, view);
        } else if (contentType == UnitLookup.MODULE) {
            return new ModuleColumn(title, key, view);
        } else if (contentType == UnitLookup.LABELED_IDENTIFIER) {
            return new LabeledIdentifierColumn(title, key, view);
        } else if (contentType == UnitLookup.FLAG) {
            return new FlagColumn(title, key, view);
        } else if (contentType == UnitLookup.THREAD) {
            return new ThreadColumn(title, key, view);
        } else {
            return new DefaultColumn(title, key, view);
        }
    }

    public IMCStackTrace getStackTrace(IItem item) {
        // Returns null whenever some shown event type lacks a stack trace key, so callers must
        // handle null.
        if (!hasStackTrace) return null;
        return (IMCStackTrace) accessors.getAccessor(item, JfrAttributes.EVENT_STACKTRACE).getMember(item);
    }

    public boolean isStackTraceOn() {
        return hasStackTrace;
    }

    @Override
    public String getColumnTitle() {
        return FrontendMessages.getMessage("events.column");
    }

    public void resizeColumns() {
        // With no rows there is nothing to measure, so widths are left as they are.
        if (getRowCount() == 0) {
            return;
        }
        List<ColumnDefinition<IItem>> columns = getColumns();
        // Example: a 900 pixel view with five columns uses min(5, 3) = 3, capping each column at
        // 300 pixels; with no columns, max(1, …) keeps the divisor from being zero.
        int columnsPerPage = Math.max(1, Math.min(columns.size(), maxColumns));
        int maxWidth = getView().getWidth() / columnsPerPage;

        for (ColumnDefinition<IItem> column : columns) {
            EventColumn eventsColumn = (EventColumn) column;
            if (eventsColumn.isFixedWidth()) {
                // Skip columns that are not resizeable
                continue;
            }

            TableCellRenderer renderer = eventsColumn.getRenderer();

            // Find the maximum width of this column
            int scanned = 0;
            boolean fullScan = true;
            int width = 0;
            // Values already measured are skipped, so the work grows with the number of distinct
            // values rather than rows; each measured width adds 2 pixels to the renderer's
            // preferred width.
            Set<Object> set = new HashSet<>();
            for (IItem item : getRowItems()) {
                Object value = column.getValue(item);
                if (set.contains(value)) {
                    continue;
                }
                set.add(value);

                JComponent component = (JComponent) renderer.getTableCellRendererComponent(getView().getTable(), value, false, false, 0, 0);
                width = Math.max(width, component.getPreferredSize().width + 2);
                // Once a value reaches the cap no wider result is possible, so scanning this
                // column stops.
                if (width >= maxWidth) {
                    break;
                }
                // Counts measured distinct values; beyond MAX_SCAN_ROWS the column is marked as
                // not fully scanned.
                if (scanned++ > MAX_SCAN_ROWS) {
                    fullScan = false;
                }
            }

            TableColumn eventsTableColumn = getView().getTable().getColumnModel().getColumn(column.getIndex());
            // Example: a measured 420 with a cap of 300 gives 300; if the scan was partial and the
            // column prefers 350, the width becomes max(350, 300) = 350.
            width = Math.min(width, maxWidth);
            if (!fullScan) {
                // Many distinct values => we do not shrink the column, just make it wider if needed
                width = Math.max(column.getPreferredWidth(), width);
            }

            // Width and preferred width are written together, and only when the width actually
            // changes.
            if (width != eventsTableColumn.getWidth()) {
                eventsTableColumn.setWidth(width);
                eventsTableColumn.setPreferredWidth(width);
            }
        }
    }

    @Override
    public ColumnOwner getColumnOwner() {
        return getView();
    }

    @Override
    public TableOwner getTableOwner() {
        return getView();
    }

    @Override
    public ModelOwner getModelOwner() {
        return getView();
    }

}
