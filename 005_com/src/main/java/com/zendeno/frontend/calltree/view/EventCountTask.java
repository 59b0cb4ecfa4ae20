/*
 * Builds an event call tree in the background and counts the events used. calculate calls
 * accumulate with the selected column's accessor key and metric plus the accessor filter; for each
 * event passed to the callback it bumps a counter and adds the event's stack as a sample, then
 * stores the count on a new EventCountHolder root. Results are cached by TaskKey, which combines
 * sources, filters and the hot spot column, so a different column yields a different key. compute
 * and buildKey only cast their raw arguments and forward to the typed methods.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.eventcalc.AsyncCalculation;
import com.zendeno.frontend.eventcalc.EventsView;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.openjdk.jmc.common.item.IItem;

public class EventCountTask extends AsyncCalculation {
    public EventCountTask(EventsView view) {
    super(view);
  }

    protected TaskKey createKey(List<EventEntry> sources, List<Filter<IItem>> filters) {
        return new TaskKey(sources, filters, getFrontend().getHotSpotType());
    }

  protected EventCountHolder calculate(TaskKey key, Future<EventCountHolder> future, ProgressListener calcOptions) {
    HistogramColumn type = key.node;
      EventCountHolder root;

    root = new EventCountHolder();
      // A LongAdder keeps the count correct even if the callback is invoked from several threads.
      LongAdder eventCount = new LongAdder();

    accumulate(type.getAccessorKey(), type.getMetric(), getAccessorFilter(), root, calcOptions, 
        root2 -> { }, (root2, accessor, event, node) -> {
            eventCount.increment();
            root2.addSample(accessor.getStack(event), node);
          });
      // Stored after accumulate returns, so the count covers every event it handed to the
      // callback.
      root.setEventCount(eventCount.longValue());
    return root;
  }
  @Override
  protected Object compute(Object key, Future future, ProgressListener calcOptions) {
    return calculate((TaskKey) key, future, calcOptions);
  }

  @Override
  protected Object buildKey(List list, List list2) {
    return createKey(list, list2);
  }


    public static class TaskKey extends AsyncCalculation.CacheKey {

        private final HistogramColumn node;

        public TaskKey(List<EventEntry> sources, List<Filter<IItem>> accFilters, HistogramColumn node) {
            super(sources, accFilters);
            this.node = node;
        }

        @Override
        protected boolean sameKey(AsyncCalculation.CacheKey other) {
            return super.sameKey(other) && Objects.equals(node, ((TaskKey) other).node);
        }

        @Override
        public int hashCode() {
            // Filters are left out of the hash; the column is part of both the hash and sameKey.
            return Objects.hash(getSources(), node);
        }
    }
}
