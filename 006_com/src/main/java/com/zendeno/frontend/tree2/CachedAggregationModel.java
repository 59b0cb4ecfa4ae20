/*
 * Extends AggregationModel with cached value maps and a cached total for the GCED and ALL liveness
 * modes, reading the mode from the host on each call. applyLiveMode stores the excluded classes as
 * the source objects and empties both caches, and each cache is filled again when it is found
 * empty. In GCED the values come from those objects alone, in ALL from them merged with the
 * model's items; other modes use the base behaviour.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.views.LiveMemoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CachedAggregationModel extends AggregationModel
{
    private Map gcedCache;
    private Map allCache;
    private Set objects;
    private AggregationContext host;
    /**
     * -1 marks the total as not yet computed; prepareRows resets it every time rows are prepared.
     */
    private long cachedTotal = -1;

    public CachedAggregationModel(AggregationContext host, boolean isPackage)
    {
        super(host, isPackage);
        this.host = host;
        gcedCache = new HashMap();
        allCache = new HashMap();
    }

    @Override
    public synchronized void applyLiveMode(boolean active, Set recordedClasses, Set excludedClasses)
    {
        super.applyLiveMode(active, recordedClasses, excludedClasses);

        gcedCache.clear();
        allCache.clear();
        this.objects = excludedClasses;
    }
    
    @Override
    protected ArrayList prepareRows(ArrayList list)
    {
        cachedTotal = -1;
        return super.prepareRows(list);
    }

    @Override
    protected Map getValueMap()
    {
        final LivenessMode mode = host.getMode();
        if(mode == LivenessMode.GCED)
        {
            // An empty map counts as unfilled, so a set that yields no values is filled again on
            // every call.
            if(gcedCache.isEmpty())
            {
                fillValueMap(objects, gcedCache);
            }
            return gcedCache;
        }
        else if(mode == LivenessMode.ALL)
        {
            if(allCache.isEmpty())
            {
                fillValueMap(HeapItemSummary.merge(items, objects), allCache);
            }
            return allCache;
        }

        return super.getValueMap();
    }

    @Override
    protected long getTotalValue()
    {
        final LivenessMode mode = host.getMode();
        if(mode == LivenessMode.GCED)
        {
            return computeCachedTotal();
        }
        else if(mode == LivenessMode.ALL)
        {
            // The ALL total is the cached GCED sum plus the base total; for example, 300 and 700
            // give 1000.
            return computeCachedTotal() + super.getTotalValue();
        }

        return super.getTotalValue();
    }

    private long computeCachedTotal()
    {
        // This fills the GCED cache when needed, so getValueMap in GCED mode then finds it already
        // filled.
        if(cachedTotal < 0)
        {
            if(gcedCache.isEmpty())
            {
                fillValueMap(objects, gcedCache);
            }
            cachedTotal = sumValues(gcedCache);
        }
        return cachedTotal;
    }
    
    protected Set selectObjects(LiveMemoryView view)
    {
        return view.getRecordedClasses();
    }
}
