/*
 * Shows the events of the shared EventsView as a time line: the constructor stores the view and
 * builds the UI, initComponents creates the EventRefresher, and reload switches the context to
 * chronological mode and passes the refreshed data to the TimeLineModel. Time line settings come
 * from the global preferences and also serve as the view settings.
 */
package com.zendeno.frontend.events.tab;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.TimeLineSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.frontend.common.heapwalker.EventViews;
import com.zendeno.frontend.ui.components.model.ViewModel;
import com.zendeno.frontend.viewers.analysis.events.TimeLineView;
import com.zendeno.frontend.views.events.EventRefresher;
import com.zendeno.frontend.events.table.EventSummaryView;
import com.zendeno.frontend.events.table.EventsView;

import java.util.List;

/**
 * Contains the table view and the time line view
 *
 */
public class EventsTab extends TimeLineView implements EventSummaryView {

    private EventsView view;
    private EventRefresher refresher;

    public EventsTab(EventsView view) {
        super(view.getViewContext());
        this.view = view;
        // The view field is assigned before initView runs, so it is available during
        // initialisation.
        initView();
    }

    public EventsView getView() {
        return view;
    }

    protected TimeLineModel createModel() {
        return new TimeLineModel(this);
    }

    @Override
    protected TimeLineSettings createTimeLineData() {
        return ConfigManager.getInstance().getPreferences().getTimeLineSettings();
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        refresher = EventRefresher.create(this);
    }

    @Override
    public void reload() {
        view.getContext().setViewMode(EventViews.Mode.CHRONO);
        // The cast holds because createViewModel returns a TimeLineModel; refresher is only set in
        // initComponents, so that must have run before reload.
        refresher.refresh(view.getTotalLine(), data -> ((TimeLineModel)getModel()).setData(data));
    }

    @Override
    public void visibleFieldsAdded(List list) {
        super.visibleFieldsAdded(list);

        // Fields made visible in the time line are also added to the table view, so the two stay
        // in step.
        view.addVisibleFields(list);
    }

    @Override
    protected ViewSettings getViewSettings() {
        return createTimeLineData();
    }

    @Override
    protected ViewModel createViewModel() {
        return createModel();
    }

}
