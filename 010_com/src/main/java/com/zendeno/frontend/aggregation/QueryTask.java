/*
 * Base for aggregation tasks whose key is a CollectionsKey built from the selected event
 * collections and row filters; subclasses can override createKey to key on more state.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.recording.events.EventCollection;
import com.zendeno.core.settings.query.QuerySettings;
import com.zendeno.frontend.data.table.filter.row.model.RowFilter;

import java.util.List;

import org.openjdk.jmc.common.item.IItem;

public abstract class QueryTask<R> extends AggregationTask {
    public QueryTask(AggregationView context, QuerySettings config) {
        super(context, config);
    }

    protected AsyncQueryTask.CollectionsKey createKey(List<EventCollection> eventCollections,
            List<RowFilter<IItem>> rowFilters) {
        return new AsyncQueryTask.CollectionsKey(eventCollections, rowFilters);
    }

    /**
     * Routes the raw-typed buildKey to createKey, so subclasses override the typed method.
     */
    @Override
    protected Object buildKey(List eventCollections, List rowFilters) {
        return createKey(eventCollections, rowFilters);
    }
}
