/*
 * Abstract interval-graph base whose getGraphOptions casts the view settings to GraphView; the
 * cast throws ClassCastException if the settings are of another type.
 */
package com.zendeno.frontend.d.b.charts;

import com.zendeno.session.view.GraphView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;

/**
 * Base class for graph sections with typed graph options.
 */
public abstract class TablePanel extends IntervalGraphBase {

    public TablePanel(SectionContainer container) {
        super(container);
    }

    public TablePanel(SectionContainer container, IconResources icons) {
        super(container, icons);
    }

    @Override
    public GraphView getGraphOptions() {
        return (GraphView)getViewSettings();
    }
}
