/*
 * Fixes AsyncCalculation's cache key to CacheKey, built from the selected entries and the filter
 * list.
 */
package com.zendeno.frontend.eventcalc;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.filter.Filter;

import java.util.List;

import org.openjdk.jmc.common.item.IItem;

public abstract class EventCalculationBase<R> extends AsyncCalculation<R, AsyncCalculation.CacheKey> {
    public EventCalculationBase(EventsView frontend) {
        super(frontend);
    }

    /**
     * Hook that buildKey delegates to; an override can return a CacheKey subclass.
     */
    protected CacheKey newResult(List<EventEntry> sources, List<Filter<IItem>> filter) {
        return new CacheKey(sources, filter);
    }

    @Override
    protected CacheKey buildKey(List<EventEntry> sources, List<Filter<IItem>> filter) {
        return newResult(sources, filter);
    }
}
