/*
 * Base for telemetry views whose selection is a single time interval. On top of the inherited
 * component setup it creates a bookmark-based interval action and hands it out as the interval
 * store. It reports single-interval selection mode and supplies an interval data handler bound to
 * itself.
 */
package com.zendeno.frontend.telemetry.view;

import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.telemetry.views.overview.IntervalDataHandler;
import com.zendeno.frontend.telemetry.views.overview.IntervalSelectionSupport;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.ui.export.histogram.DataHandler;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.graph.actions.SelectBetweenBookmarksAction;

/**
 * Superclass for telemetry views that show a value for a single time interval.<br>
 * Automatically connects a {@link SelectBetweenBookmarksAction} and provides
 * a corresponding data handler.
 */
public abstract class SingleIntervalTelemetryView extends AbstractTelemetryView implements IntervalSelectionSupport {

	private SelectBetweenBookmarksAction bookmarkAction;

	public SingleIntervalTelemetryView(ChartHost<Frontend> host) {
		super(host);
	}
	
    @Override
    protected void createComponents() {
    	super.createComponents();
    	
		// Runs after super.createComponents so the inherited components exist first; until this
		// has run, getStore returns null.
		bookmarkAction = new SelectBetweenBookmarksAction(this);
    }
    
    @Override
    public SelectBetweenBookmarksAction getStore() {
    	return bookmarkAction;
    }
    
    @Override
    public Display.SelectionMode getIntervalMode() {
    	return Display.SelectionMode.SINGLE_INTERVAL;
    }
	@Override
	protected DataHandler createDataHandler() {
		return new IntervalDataHandler(this);
	}

    @Override
    public Display<Frontend, ?> getDataSource() {
        // The view is its own data source, so the interval data handler reads from this same
        // instance.
        return this;
    }

}
