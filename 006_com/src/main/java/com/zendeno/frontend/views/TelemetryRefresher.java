/*
 * Runnable that TelemetryView posts to the Swing event thread; it asks each availability check in
 * the view's panels list to refresh its state.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.export.FeatureAvailability;

import java.util.Iterator;

class TelemetryRefresher implements Runnable
{
    final TelemetryView view;

    TelemetryRefresher(TelemetryView view)
    {
        this.view = view;
    }

    public void run()
    {
        for (Iterator i = view.panels.iterator(); i.hasNext(); )
        {
            FeatureAvailability availability = (FeatureAvailability) i.next();
            availability.refreshAvailability();
        }
    }
}
