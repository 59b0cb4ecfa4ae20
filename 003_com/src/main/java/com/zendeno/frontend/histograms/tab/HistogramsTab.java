/*
 * Shows one histogram over a quantity attribute of the events view, described by a
 * HistogramDescriptor. reload switches the shared context to histogram mode and lets the
 * EventRefresher, created in initComponents, pull data from the given source into the
 * HistogramModel. Marker visibility is stored in the histogram settings keyed by the shown event
 * collections and the attribute's key identifier, and those settings also serve as the view
 * settings.
 */
package com.zendeno.frontend.histograms.tab;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.HistogramSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.core.events.model.EventCollection;
import com.zendeno.frontend.common.heapwalker.EventViews;
import com.zendeno.frontend.common.heapwalker.HistogramDescriptor;
import com.zendeno.frontend.ui.components.model.ViewModel;
import com.zendeno.frontend.viewers.analysis.events.HistogramView;
import com.zendeno.frontend.views.events.EventRefresher;
import com.zendeno.frontend.events.table.EventSummaryView;
import com.zendeno.frontend.events.table.EventsView;

import java.util.List;

/**
 * Histogram view
 *
 */
public class HistogramsTab extends HistogramView implements EventSummaryView {

    private EventsView view;
    private HistogramDescriptor histogram;
    private final HistogramDataSource source;
    private EventRefresher refresher;

    public HistogramsTab(EventsView view, HistogramDescriptor histogram, HistogramDataSource source) {
        super(view.getViewContext());
        this.view = view;
        this.histogram = histogram;
        this.source = source;

        // The tab title is the attribute's display name from the descriptor.
        setTitle(histogram.getDescriptor().getName());
    }

    public HistogramDescriptor getHistogram() {
        return histogram;
    }

    public EventsView getParentView() {
        return view;
    }

    @Override
    protected void updateView() {
        super.updateView();
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        refresher = EventRefresher.create(this);
    }

    @Override
    protected boolean isMarkerDataShown() {
        // Marker state is looked up per pair of shown collections and column key, so the same
        // attribute can differ between event sets.
        return getSettingsModel().getMarkerOptions().isShown(getEventList(), getColumnIdentifier());
    }

    @Override
    protected void setMarkerDataShown(boolean markerData) {
        getSettingsModel().getMarkerOptions().setShown(getEventList(), getColumnIdentifier(), markerData);
    }

    @Override
    protected boolean isConfigurable() {
        return false;
    }

    private List<EventCollection> getEventList() {
        return view.getContext().getEventCollections();
    }

    private String getColumnIdentifier() {
        return histogram.getKey().getIdentifier();
    }

    protected HistogramModel createModel() {
        return new HistogramModel(this);
    }

    protected HistogramSettings getSettingsModel() {
        return getSettingsProvider().getHistogramSettings();
    }

    @Override
    protected String getValueLabel() {
        return histogram.getKind().getUnitLabel();
    }

    @Override
    public void reload() {
        view.getContext().setViewMode(EventViews.Mode.HISTOGRAMS);
        // The cast relies on createViewModel returning a HistogramModel; refresher exists only
        // after initComponents has run.
        refresher.refresh(source, data -> ((HistogramModel)getModel()).setData(data));
    }

    @Override
    protected String getDefaultSettingValue() {
        // The default comes from the global chart preferences, not from the histogram settings.
        return ConfigManager.getInstance().getPreferences().getChartSettings().getDefaultValue();
    }

    public HistogramPresenter createPresenter() {
        return new HistogramPresenter(histogram, null);
    }

    /**
     * Only flags the model as not up to date; no data is reloaded here.
     */
    @Override
    public void resetView() {
        ((HistogramModel)getModel()).setUpToDate(false);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // Settings are applied after the superclass has finished its own initialisation.
        applySettings();
    }

    @Override
    protected ViewSettings getViewSettings() {
        return getSettingsModel();
    }

    @Override
    protected ViewModel createViewModel() {
        return createModel();
    }
}
