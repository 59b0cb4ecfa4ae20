/*
 * Builds and sizes the event table's columns for the entries selected in the host view.
 * createColumns adds a start time column, an event type column when more than one entry is
 * selected, and one typed column per accessor key shared by all selected entries. Descriptions
 * become tooltips, and the duration column goes right after start time. Timespan and memory keys
 * also register HistogramColumns, which callers read through getQuantityColumns. Whether the stack
 * trace key is shared is kept for getStackTrace, and fitColumnWidths measures rendered cell values
 * to set widths.
 */
package com.zendeno.frontend.eventcalc;

import com.welneria.framework.listener.ColorUtils;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.jfr.AccessorCache;
import com.zendeno.frontend.columns.AccessorColumn;
import com.zendeno.frontend.columns.BaseColumn;
import com.zendeno.frontend.columns.BooleanColumn;
import com.zendeno.frontend.columns.CustomColumn;
import com.zendeno.frontend.columns.DurationColumn;
import com.zendeno.frontend.columns.EventTypeColumn;
import com.zendeno.frontend.columns.FrequencyColumn;
import com.zendeno.frontend.columns.IntegerColumn;
import com.zendeno.frontend.columns.LabeledIdentifierColumn;
import com.zendeno.frontend.columns.MethodColumn;
import com.zendeno.frontend.columns.ModuleColumn;
import com.zendeno.frontend.columns.ObjectColumn;
import com.zendeno.frontend.columns.ObjectColumn2;
import com.zendeno.frontend.columns.PackageColumn;
import com.zendeno.frontend.columns.PercentageColumn;
import com.zendeno.frontend.columns.StartTimeColumn;
import com.zendeno.frontend.columns.ThreadColumn;
import com.zendeno.frontend.columns.ThroughputColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.table.filter.ColumnValueFilter;
import com.zendeno.frontend.table.filter.FilterTableBase;
import com.zendeno.frontend.ui.components.table.filter.TotalRowLabelSource;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.settings3.HistogramMetric;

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

public class EventsTable extends ColumnValueFilter<IItem> {
    // accessor keys that do not get a generic accessor column
    private static final Set<IAccessorKey<?>> HIDDEN_ACCESSOR_KEYS = Stream.of(
            JfrAttributes.START_TIME,
            JfrAttributes.END_TIME,
            JfrAttributes.EVENT_STACKTRACE
    ).map(ICanonicalAccessorFactory::getKey).collect(Collectors.toSet());

    /**
     * Divisor for the width cap: a column may take at most the view width divided by min(column
     * count, 3).
     */
    public static final int MAX_SPLIT_COLUMNS = 3;
    /**
     * Count of distinct values measured per column in fitColumnWidths before the measurement
     * counts as partial.
     */
    private static final int MAX_PROBES = 1000;
    /**
     * Set by sortRows when all selected entries share the stack trace key.
     */
    private boolean hasStackTrace;
    /**
     * Per-item accessor lookups, cleared each time the columns are rebuilt.
     */
    private AccessorCache cache = new AccessorCache();
    private List<HistogramColumn> quantityColumns = new ArrayList<>();
    /**
     * Reported by isCutoff and set from outside through setUpdating2.
     */
    private boolean updating2;

    public EventsTable(EventsView frontend) {
        super(frontend);
    }

    /**
     * The frontend view held by the base class, cast back to EventsView; the overridden getters
     * below return it in its other roles.
     */
    public EventsView refreshQuickSearch() {
        return (EventsView) super.getTotalRowLabel();
    }

    /**
     * Rebuilds the columns into a fresh list.
     */
    public void reset() {
        createColumns(new ArrayList<>());
    }

    public List<HistogramColumn> getQuantityColumns() {
        return quantityColumns;
    }

    @Override
    protected void createColumns(List<ColumnBase<IItem>> cols) {
        super.createColumns(cols);

        EventsView eventsView = refreshQuickSearch();

        // With no selection only the columns added by the base class remain.
        List<EventEntry> accessors = eventsView.getHost().getSelectedAccessors();
        if (accessors.isEmpty()) {
            return;
        }

        cols.add(new StartTimeColumn(eventsView).setDefaultSort(true));

        // we need event type only when there are multiple events to choose from
        if (accessors.size() > 1) {
            cols.add(new EventTypeColumn(eventsView));
        }

        // Both are refilled below, so histogram columns and accessors from the previous selection
        // are dropped.
        quantityColumns.clear();
        cache.clear();

        Set<IAccessorKey<?>> jfrAccessors = sortRows(accessors);

        // Names and descriptions come from the first entry's type; the keys were intersected, so
        // each one is present there, and requireNonNull fails fast if not.
        Map<IAccessorKey<?>, ? extends IDescribable> identifiables = Objects.requireNonNull(accessors.stream().findFirst().orElse(null))
                .getType().getAccessorKeys();
        for (IAccessorKey<?> key : jfrAccessors) {
            if (key == JfrAttributes.EVENT_STACKTRACE.getKey()) {
                continue;
            }

            IDescribable describable = Objects.requireNonNull(identifiables.get(key));
            AccessorColumn column = createColumn(key, describable, quantityColumns);
            String descriptionTooltip = describable.getDescription();
            if (descriptionTooltip != null && !descriptionTooltip.isBlank()) {
                column.setToolTip(ColorUtils.formatTooltip(descriptionTooltip));
            }
            // columnPosition puts duration right after the start time column and every other
            // column at the end.
            cols.add(columnPosition(column, cols), column);
        }
    }

    @Override
    public boolean isCutoff() {
        return updating2;
    }

    public void setUpdating2(boolean updating) {
        this.updating2 = updating;
    }

    private int columnPosition(AccessorColumn column, List<ColumnBase<IItem>> cols) {
        if (column.getKeyIdentifier().equals(JfrAttributes.DURATION.getIdentifier())) {
            return indexOfClass(cols, StartTimeColumn.class);
        }
        return cols.size();
    }

    /**
     * Returns the index just after the first column of clazz, or the list size when there is none.
     * Example: with StartTimeColumn at 0 and EventTypeColumn at 1, duration goes to index 1, ahead
     * of the type column.
     */
    private int indexOfClass(List<ColumnBase<IItem>> cols, Class<StartTimeColumn> clazz) {
        for (int n = 0, len = cols.size(); n < len; n++) {
            ColumnBase column = cols.get(n);
            if (clazz.isInstance(column)) {
                return n + 1;
            }
        }
        return cols.size();
    }

    /**
     * Needs a non-empty list, which createColumns ensures. Keeps the first entry's key order
     * through LinkedHashSet; for example key sets {a,b,c} and {b,c,d} give [b,c]. Stack trace
     * presence is noted before the hidden keys are removed.
     */
    private Set<IAccessorKey<?>> sortRows(List<EventEntry> accessors) {
        List<Set<IAccessorKey<?>>> collect = new ArrayList<>();
        for (EventEntry accessor : accessors) {
            collect.add(accessor.getType().getAccessorKeys().keySet());
        }
        Set<IAccessorKey<?>> jfrAccessors = new LinkedHashSet<>(collect.get(0));

        // calculate the intersection of all keys
        for (Set<IAccessorKey<?>> other : collect) {
            jfrAccessors.retainAll(other);
        }
        hasStackTrace = jfrAccessors.contains(JfrAttributes.EVENT_STACKTRACE.getKey());
        jfrAccessors.removeAll(HIDDEN_ACCESSOR_KEYS);
        return jfrAccessors;
    }

    /**
     * Quantity kinds are matched first, then the other content types, with ObjectColumn2 and
     * ObjectColumn as fallbacks; timespan and memory keys also add a HistogramColumn to
     * histograms.
     */
    private AccessorColumn createColumn(IAccessorKey<?> key, IDescribable describable, List<HistogramColumn> histograms) {
        String name = describable.getName();
        ContentType contentType = key.getContentType();
        EventsView view = refreshQuickSearch();
        AccessorColumn column;

        if (contentType instanceof KindOfQuantity) {
            KindOfQuantity kind = (KindOfQuantity) contentType;
            // quantity column
            if (kind == UnitLookup.TIMESTAMP) {
                column = new CustomColumn(name, key, view);
            } else if (kind == UnitLookup.TIMESPAN) {
                HistogramColumn histogramColumn = new HistogramColumn(key, describable, HistogramMetric.TIMESPAN);
                histograms.add(histogramColumn);
                column = new DurationColumn(name, histogramColumn, view);
            } else if (kind == UnitLookup.MEMORY) {
                HistogramColumn histogramColumn = new HistogramColumn(key, describable, HistogramMetric.MEMORY);
                histograms.add(histogramColumn);
                column = new ThroughputColumn(name, histogramColumn, view);
            } else if (kind == UnitLookup.NUMBER) {
                column = new IntegerColumn(name, key, view);
            } else if (key.getContentType() == UnitLookup.FREQUENCY) {
                column = new FrequencyColumn(name, key, view);
            } else if (key.getContentType() == UnitLookup.PERCENTAGE) {
                column = new PercentageColumn(name, key, view);
            } else {
                column = new ObjectColumn2(name, key, view);
            }
        } else if (contentType == UnitLookup.RAW_NUMBER || contentType == UnitLookup.RAW_LONG) {
            column = new IntegerColumn(name, key, view);
        } else if (contentType == UnitLookup.METHOD) {
            column = new MethodColumn(name, key, view);
        } else if (contentType == UnitLookup.PACKAGE) {
            column = new PackageColumn(name, key, view);
        } else if (contentType == UnitLookup.MODULE) {
            column = new ModuleColumn(name, key, view);
        } else if (contentType == UnitLookup.LABELED_IDENTIFIER) {
            column = new LabeledIdentifierColumn(name, key, view);
        } else if (contentType == UnitLookup.FLAG) {
            column = new BooleanColumn(name, key, view);
        } else if (contentType == UnitLookup.THREAD) {
            column = new ThreadColumn(name, key, view);
        } else {
            column = new ObjectColumn(name, key, view);
        }
        return column;
    }

    /**
     * Null when the selection has no shared stack trace key; otherwise reads the member through
     * the cached accessor.
     */
    public IMCStackTrace getStackTrace(IItem item) {
        if (!hasStackTrace) {
            return null;
        }
        return (IMCStackTrace) cache.getAccessor(item, JfrAttributes.EVENT_STACKTRACE).getMember(item);
    }

    public boolean hasStackTrace() {
        return hasStackTrace;
    }

    @Override
    public String getSortTitle() {
        return FrontendMessages.getMessage("events.column");
    }

    /**
     * Sizes each column to its widest rendered distinct value, capped at the per-column budget.
     * Example: view width 900 with 5 columns gives a divisor of 3 and a cap of 300 pixels.
     */
    public void fitColumnWidths() {
        if (getRowCount() == 0) {
            return;
        }
        List<ColumnBase<IItem>> columns = getColumns();
        // max(1, …) keeps the divisor above zero when there are no columns.
        int columnCount = Math.max(1, Math.min(columns.size(), MAX_SPLIT_COLUMNS));
        int maxWidth = refreshQuickSearch().getWidth() / columnCount;

        for (ColumnBase<IItem> c : columns) {
            BaseColumn column = (BaseColumn) c;
            if (column.isEnabled()) {
                continue;
            }
            TableCellRenderer renderer = column.getRenderer();
            int width = 0;
            int probes = 0;
            boolean done = true;
            // Only distinct values are rendered, since equal values give the same width.
            Set<Object> done2 = new HashSet<>();
            List<IItem> rows = getAllRows();
            for (IItem row : rows) {
                Object val = c.getValue(row);
                //noinspection SuspiciousMethodCalls
                if (done2.contains(val)) {
                    continue;
                }
                done2.add(val);
                // Renders through the table's renderer, not selected or focused, at row and column
                // 0, only to read its preferred width; 2 pixels are added as a margin.
                JComponent component = (JComponent) renderer.getTableCellRendererComponent(refreshQuickSearch().getTable(), val, false, false, 0, 0);
                width = Math.max(width, component.getPreferredSize().width + 2);
                // Once the cap is reached no wider measurement can change the result.
                if (width >= maxWidth) {
                    break;
                }
                // After more than MAX_PROBES distinct values the measurement is marked partial,
                // and the final width is then at least the column's default width.
                if (probes++ > MAX_PROBES) {
                    done = false;
                }
            }
            // The table column is found by model index, and its width and preferred width are set
            // only when they change.
            TableColumn tc = refreshQuickSearch().getTable().getColumnModel().getColumn(c.getModelIndex());
            width = Math.min(width, maxWidth);

            if (!done) {
                width = Math.max(c.getDefaultWidth(), width);
            }

            if (width != tc.getWidth()) {
                tc.setWidth(width);
                tc.setPreferredWidth(width);
            }
        }
    }

    @Override
    public TotalRowLabelSource getTotalRowLabel() {
        return refreshQuickSearch();
    }

    @Override
    public FilterTableBase getCutoffTotalRowLabel() {
        return refreshQuickSearch();
    }

    @Override
    public NestedTableHost getView() {
        return refreshQuickSearch();
    }
}
