/*
 * Gathers the selected events for the event table, sorted by the table's current sort column with
 * start time breaking ties, and reports the item the sort buffer selects relative to a root item.
 * On the background path, compute runs one filtered processing pass that fills a bounded sort
 * buffer and also drives any subtask processors. On the inline path it only gathers every item,
 * unsorted. Its key adds the sort field and direction to the collections and filters, so tasks
 * that differ only in sorting are unequal.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.collections.SortedItemBuffer;
import com.zendeno.core.recording.events.EventCollection;
import com.zendeno.core.recording.events.EventProcessing;
import com.zendeno.core.recording.events.processing.EventAction;
import com.zendeno.core.recording.events.processing.EventCollectingProcessor;
import com.zendeno.core.recording.events.processing.EventHandler;
import com.zendeno.core.recording.items.ItemBatch;
import com.zendeno.core.settings.query.QuerySettings;
import com.zendeno.frontend.data.table.filter.row.model.RowFilter;
import com.zendeno.frontend.views.jfr.JfrEventBrowser;
import com.zendeno.frontend.views.events.aggregation.columns.EventColumn;
import com.zendeno.frontend.table.column.StartTimeColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.openjdk.jmc.common.item.IItem;

public class SortedEventTask extends AsyncQueryTask<SortedEvents, AsyncQueryTask.CollectionsKey> {
    private final EventColumn column;
    private final StartTimeColumn tieBreaker;
    private final boolean ascending;
    private final IItem rootItem;

    public SortedEventTask(AggregationView context, IItem rootItem, QuerySettings config) {
        super(context, config);

        // The sort column, the direction and the column at index 0, used as tie breaker, are fixed
        // at construction; the cast requires column 0 to be a StartTimeColumn.
        EventTableModel queryContext = (EventTableModel) context.getTableModel();
        this.column = (EventColumn) queryContext.getColumn(queryContext.getSortColumnIndex());
        this.tieBreaker = (StartTimeColumn) queryContext.getColumn(0);
        this.ascending = queryContext.isSortAscending();
        this.rootItem = rootItem;

        // Called here rather than in the base constructor, because createKey reads column and
        // ascending, which are set only above.
        initKey();
    }

    @Override
    protected SortedEvents compute(CollectionsKey key, Future<SortedEvents> future) {
        List<IItem> allEvents = new ArrayList<>();
        IItem selected = null;

        // A null future means the inline path from start, used for small selections, where items
        // come back unsorted and nothing is selected.
        if (future != null) {
            selected = sortEvents(allEvents, future);
        }
        else {
            collectAllEvents(allEvents);
        }

        return new SortedEvents(allEvents, selected);
    }

    private IItem sortEvents(List<IItem> allEvents, Future<SortedEvents> future) {
        // The buffer orders items with the comparator and is bounded by getMaxSortedItems.
        SortedItemBuffer<IItem> sorter = new SortedItemBuffer<>(buildComparator(), rootItem,
                EventProcessing.getMaxSortedItems());
        EventCollectingProcessor collector = new EventCollectingProcessor(
                (factory, relevant) -> {
                    // A null row filter leaves only the view's event filters in effect.
                    final List filteredRows = getContext().getEventFilters(relevant, null);
                    return new EventHandler() {
                        @Override
                        public EventAction handle(Object[] row) {
                            // Returning ABORT stops the pass once the future is cancelled.
                            if (future.isCancelled()) {
                                return EventAction.ABORT;
                            }

                            if (! AggregationView.matches(filteredRows, row)) {
                                return EventAction.SKIP;
                            }

                            return EventAction.CREATE_AND_CONSUME;
                        }

                        @Override
                        public void consumeEvent(IItem item) {
                            sorter.add(item);
                        }
                    };
                }
        );
        JfrEventBrowser store = getStore();
        // Subtask processors run in this same pass and are finished before the sorted items are
        // read.
        store.getBrowserData().process(store.getSelectedEvents(), getConfig(),
                collector, collectSubtaskResults());
        finishSubtasks();
        // The buffer's sorted contents come first, followed by the items the collector kept in its
        // batches.
        sorter.drainTo(allEvents);

        for (ItemBatch processedEvent : collector.getBatches()) {
            allEvents.addAll(Arrays.asList(processedEvent.getItems()));
        }

        return sorter.getSelected();
    }

    /**
     * The tie breaker is appended after any reversal, so ties stay in ascending start-time order.
     * For example, when sorting descending by a column, two events with equal values come out
     * earlier start first. The tie breaker is skipped when the sort column is itself the tie
     * breaker.
     */
    private Comparator<IItem> buildComparator() {
        Comparator<IItem> result = column::compare;
        if (! ascending) {
            result = result.reversed();
        }
        if (column != tieBreaker) {
            result = result.thenComparing(tieBreaker::compare);
        }
        return result;
    }

    private void collectAllEvents(List<IItem> allEvents) {
        for (EventCollection iCollection : getStore().getSelectedEvents()) {
            allEvents.addAll(iCollection.getItems());
        }
    }

    /**
     * Without a sort column, the key uses the field name startTime.
     */
    protected CollectionsKey createKey(List<EventCollection> eventCollections,
            List<RowFilter<IItem>> rowFilters) {
        return new SortedKey(eventCollections, rowFilters,
                column == null ? "startTime" : column.getFieldId(),
                ascending);
    }

    @Override
    protected CollectionsKey buildKey(List<EventCollection> eventCollections,
            List<RowFilter<IItem>> rowFilters) {
        return createKey(eventCollections, rowFilters);
    }

    public static class SortedKey extends CollectionsKey {
        private final String sortField;
        private final boolean ascending;

        public SortedKey(List<EventCollection> eventCollections,
                List<RowFilter<IItem>> rowFilters,
                String sortField, boolean ascending) {
            super(eventCollections, rowFilters);
            this.sortField = sortField;
            this.ascending = ascending;
        }

        @Override
        protected boolean matchesKey(CollectionsKey key) {
            // Adds the sort field and direction to the collections and filters; hashCode includes
            // them too, so equal keys still hash alike.
            return super.matchesKey(key) && key instanceof SortedKey other
                    && Objects.equals(sortField, other.sortField)
                    && ascending == other.ascending;
        }

        @Override
        public int hashCode() {
            return Objects.hash(getEventCollections(), sortField, ascending);
        }
    }
}
