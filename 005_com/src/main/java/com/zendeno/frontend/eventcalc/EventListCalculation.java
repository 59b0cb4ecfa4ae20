/*
 * Collects the event items shown in the event list. Inline runs copy all items of each selected
 * entry without filtering. Background runs walk events through the browser data and keep only
 * those that match the frontend's per-entry filters. They stop after
 * JfrEventReader.getInitialItemCount matches or on cancellation. The boolean stored in
 * CalculationResult comes from collectItems or collectAll.
 */
package com.zendeno.frontend.eventcalc;

import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.buffer.ClassSink;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.filter.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.openjdk.jmc.common.item.IItem;

public class EventListCalculation extends EventCalculationBase<CalculationResult> {

    public EventListCalculation(EventsView frontend) {
        super(frontend);
    }

    @Override
    protected CalculationResult compute(CacheKey key, Future<CalculationResult> canceled, ProgressListener options) {
        List<IItem> accumulated = new ArrayList<>();
        boolean complete;
        if (canceled != null) {
            complete = collectItems(accumulated, canceled, options);
        } else {
            complete = collectAll(accumulated);
        }
        return new CalculationResult(accumulated, complete);
    }

    /**
     * Goes to the background only when at least one filter is active and the base rule also says
     * slow; without active filters the inline copy is used.
     */
    @Override
    protected boolean isSlow(List<EventEntry> sources) {
        return !getFrontend().getActiveFilters().isEmpty() && super.isSlow(sources);
    }

    /**
     * counter and incomplete are LongAdders and abort is a one-element array so that the per-event
     * lambda can update them.
     */
    private boolean collectItems(List<IItem> accumulated, Future<CalculationResult> canceled, ProgressListener options) {
        LongAdder counter = new LongAdder();
        LongAdder incomplete = new LongAdder();
        boolean[] abort = new boolean[1];
        JfrEventBrowserView dataModel = getDataModel();
        List<EventEntry> sources = dataModel.getSelectedAccessors();
        // Each returned sink holds the items for which the callback answered CREATE.
        List<ClassSink<IItem>> items = dataModel.getBrowserData().collectEvents(sources, new CallTreeNode2(0L, (short) 0), options, (sampleCount, accessor) -> {
            List<Filter<IItem>> listener = getFrontend().getAccessorFilters(accessor, null);
            return values -> {
                if (canceled.isCancelled() || abort[0]) {
                    incomplete.increment();
                    return JfrEventReader.EventAction.ABORT;
                }
                if (!EventsView.matches(listener, values)) {
                    return JfrEventReader.EventAction.SKIP;
                }

                // Example: with an initial item count of N, the match after N sets abort, so every
                // later callback, in any entry, aborts as well.
                if (counter.sum() == JfrEventReader.getInitialItemCount()) {
                    incomplete.increment();
                    abort[0] = true;
                    return JfrEventReader.EventAction.ABORT;
                }

                counter.increment();

                return JfrEventReader.EventAction.CREATE;
            };
        });
        for (ClassSink<IItem> sink : items) {
            accumulated.addAll(Arrays.asList(sink.toArray()));
        }
        return incomplete.sum() > 0;
    }


    /**
     * Copies every item of every selected entry, ignoring filters and the item limit.
     */
    private boolean collectAll(List<IItem> accumulated) {
        JfrEventBrowserView dataModel = getDataModel();
        List<EventEntry> sources = dataModel.getSelectedAccessors();
        for (EventEntry entry : sources) {
            accumulated.addAll(entry.getItems());
        }
        return JfrEventReader.hasLargeEventSet(sources);
    }
}
