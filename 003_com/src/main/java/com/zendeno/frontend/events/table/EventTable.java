/*
 * Runs a load task that gathers the events for the table: given a future it scans the event
 * collections through the filter model, keeps matching items in a SortedBuffer ordered by the
 * table's sort column with start time as tie-break, and returns the buffer's selected item;
 * without a future it returns every item of every collection unfiltered. Sort column, direction
 * and initial item are read once in the constructor, and SortState makes the sort part of the
 * request's identity.
 */
package com.zendeno.frontend.events.table;

import com.welneria.framework.util.SortedBuffer;
import com.zendeno.core.events.buffer.ItemBuffer;
import com.zendeno.core.events.model.EventCollection;
import com.zendeno.core.events.model.EventScanner;
import com.zendeno.core.util.progress.ProgressListener;
import com.zendeno.frontend.ui.components.grid.table.filter.ItemFilter;
import com.zendeno.frontend.views.events.EventContext;
import com.zendeno.frontend.views.events.table.columns.EventColumn;
import com.zendeno.frontend.views.events.table.columns.StartTimeColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.openjdk.jmc.common.item.IItem;

/**
 * Loads the filtered and sorted events for the events table
 *
 */
public class EventTable extends EventLoadTask<EventLoadTask.LoadRequest, LoadResult> {

    private final EventColumn sortColumn;
    private final StartTimeColumn secondarySortColumn;
    private final boolean ascending;
    private final IItem initialItem;

    public EventTable(EventsView view, IItem initialItem, ProgressListener progressListener) {
        super(view, progressListener);
        // Sort settings are captured here, so later changes in the column model do not affect this
        // task; column 0 is expected to be the StartTimeColumn that EventColumnModel adds first.
        EventColumnModel columnModel = (EventColumnModel) view.getColumnModel();
        sortColumn = (EventColumn) columnModel.getColumn(columnModel.getSortColumnIndex());
        secondarySortColumn = (StartTimeColumn) columnModel.getColumn(0);
        ascending = columnModel.isSortAscending();
        this.initialItem = initialItem;

        // start is called last, after every final field is set, since loadEvents reads them.
        start();
    }

    @Override
    protected LoadResult loadEvents(EventLoadTask.LoadRequest arg, Future<LoadResult> future) {
        List<IItem> items = new ArrayList<>();
        IItem selectedItem = null;
        // A null future skips filtering, sorting and selection, so the result carries a null
        // selected item.
        if (future != null) {
            selectedItem = collectItems(items, future);
        } else {
            addAllRowItems(items);
        }

        return new LoadResult(items, selectedItem);
    }

    private IItem collectItems(List<IItem> items, Future<LoadResult> future) {
        Comparator<IItem> comparator = buildComparator();
        // The buffer gets the comparator, initialItem and EventScanner.getRowLimit(); its selected
        // item is what this method returns.
        SortedBuffer<IItem> sorter = new SortedBuffer<>(comparator, initialItem, EventScanner.getRowLimit());
        EventScanner.Callback callback = new EventScanner.Callback((row, eventCount) -> {
            // Filters are fetched once per row for that row's event count and reused for each of
            // its events.
            List match = getFilterModel().getFilters(eventCount, null);
            return new EventScanner.EventHandler() {
                @Override
                public EventScanner.Decision check(Object[] array) {
                    // Cancellation is checked for each event, so a cancelled load stops the scan
                    // with ABORT.
                    if (future.isCancelled()) {
                        return EventScanner.Decision.ABORT;
                    }

                    if (!EventsView.matchesAll(match, array)) {
                        return EventScanner.Decision.SKIP;
                    }

                    // Only events that match every filter are created as items and passed to
                    // consumeEvent.
                    return EventScanner.Decision.CREATE_AND_CONSUME;
                }

                @Override
                public void consumeEvent(IItem item) {
                    sorter.add(item);
                }
            };
        });

        EventContext view = getEventContext();
        view.getScanner().scan(view.getEventCollections(), getScanOptions(), callback, getProgressListener());
        afterScan();

        // Sorted items come first; items held in the callback's buffers are appended after them
        // without passing through the comparator.
        sorter.copyTo(items);
        for (ItemBuffer<IItem> buffer : callback.getBuffers()) {
            items.addAll(Arrays.asList(buffer.toArray()));
        }

        IItem selectedItem = sorter.getSelectedItem();
        return selectedItem;
    }

    /**
     * Only the primary comparison is reversed for descending order; ties always fall back to
     * ascending start time. Example: sorting by duration descending, two events of 5 ms stay in
     * start time order; sorting by start time itself adds no tie-break.
     */
    private Comparator<IItem> buildComparator() {
        Comparator<IItem> comparator = sortColumn::compare;
        if (!ascending) {
            comparator = comparator.reversed();
        }
        if (sortColumn != secondarySortColumn) {
            comparator = comparator.thenComparing(secondarySortColumn::compare);
        }
        return comparator;
    }

    private void addAllRowItems(List<IItem> items) {
        for (EventCollection row : getEventContext().getEventCollections()) {
            items.addAll(row.getItems());
        }
    }

    @Override
    protected EventLoadTask.LoadRequest createInput(List<EventCollection> dataSets, List<ItemFilter<IItem>> matchers) {
        // A null sort column is recorded with the sort key "startTime".
        return new SortState(dataSets, matchers, sortColumn == null ? "startTime" : sortColumn.getSortKey(), ascending);
    }

    public static class SortState extends EventLoadTask.LoadRequest {
        private final String sortBy;
        private final boolean ascending;

        public SortState(List<EventCollection> rows, List<ItemFilter<IItem>> matchers, String sortBy, boolean ascending) {
            super(rows, matchers);
            this.sortBy = sortBy;
            this.ascending = ascending;
        }

        @Override
        protected boolean isSameAs(EventLoadTask.LoadRequest arg) {
            // Requests match only if the base request, the sort key and the direction all agree,
            // so requests that differ only in sort order are not treated as the same.
            return super.isSameAs(arg) &&
                    arg instanceof SortState &&
                    Objects.equals(sortBy, ((SortState)arg).sortBy) &&
                    ascending == ((SortState)arg).ascending;
        }

        @Override
        public int hashCode() {
            // The hash covers the same parts as isSameAs: base key, sort key and direction.
            return Objects.hash(getBaseKey(), sortBy, ascending);
        }
    }

}
