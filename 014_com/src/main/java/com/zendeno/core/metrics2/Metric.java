/*
 * Adds a single selected series to a MetricState, remembered by its Series key and resolved
 * through the state's order-keyed map.
 */
package com.zendeno.core.metrics2;

import com.zendeno.core.metrics.Series;
import com.zendeno.core.telemetry.ClassLoadObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A metric state with a selected series.
 */
public abstract class Metric extends MetricState
{
    private Series selectedKey;

    public Metric(ClassLoadObserver context)
    {
        super(context);
    }

    public MetricSeries getSelectedSeries()
    {
        // The key is looked up on each call, so this returns whichever series currently holds that
        // order, or null when nothing is selected.
        return (selectedKey != null) ? getSeries(selectedKey) : null;
    }

    public Iterator<MetricSeries> iterateSeries( boolean reverse, boolean selectedAfterIteration )
    {
        MetricSeries selected = getSelectedSeries();
        // Works on a copy of the map's values in insertion order, so the returned iterator is
        // independent of the map.
        List<MetricSeries> l = new ArrayList<MetricSeries>(getSeriesMap().values());
        if (reverse) Collections.reverse(l);
        for ( Iterator<MetricSeries> j = l.iterator(); j.hasNext(); )
        {
            MetricSeries series = j.next();
            if (series == selected)
            {
                // Only the first identical instance is removed. With selectedAfterIteration, the
                // selected series is moved to the end so that it comes last.
                j.remove();
                break;
            }
        }
        if (selectedAfterIteration) l.add(selected);
        return l.iterator();
    }

    protected void selectSeries( MetricSeries series )
    {
        selectedKey = series.getKey();
        addSeries( series );
    }

    public boolean supportsSelection()
    {
        return false;
    }
}
