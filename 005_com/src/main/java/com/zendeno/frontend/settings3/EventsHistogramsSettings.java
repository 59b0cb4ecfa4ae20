/*
 * Two-tab settings dialog for a probe's events: an events-table tab backed by ScaleSettingsPanel
 * and a histograms tab backed by EventHistogramSettingsPanel. Each tab is an EditorComponent that
 * reloads its panel in onBeforeShow and writes it back in commitChanges, which is why the dialog's
 * own onShow and shouldShow do nothing. The events tab loads and saves the session's probe events
 * settings, while the histogram panel runs its own onShow and shouldShow. The constructor stores
 * the probe model before initDialog, because tab construction and the layout both read it.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EditorComponent;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.types.ProbeType;
import com.zendeno.view.settings.ProbeEventsSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.ProbeModel;

public class EventsHistogramsSettings extends ViewSettingsDialog<FrontendContext> {
    private final ProbeModel probeModel;
    private EventsTableTab eventsTab;
    private HistogramsTab histogramsTab;

    public EventsHistogramsSettings(FrontendContext f, ProbeModel probeModel) {
        super(f);
        this.probeModel = probeModel;
        initDialog();
    }

    public ProbeEventsSettings getEventsSettings() {
        return getSession().getProbeEventsSettings();
    }

    @Override
    protected void onShow() {
    }

    @Override
    protected boolean shouldShow() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        eventsTab = new EventsTableTab();
        histogramsTab = new HistogramsTab();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("probe.events.view.settings.title"));
        ProbeConfig probeConf = probeModel.getProbeDef();
        // The events tab is added for timed probes, and for untimed ones only when the probe type
        // is EVENTS; the histograms tab is always added.
        if (!probeConf.isUntimed() || probeConf.getEventMetaData().getProbeType() == ProbeType.EVENTS) {
            addTab(FrontendMessages.getMessage("events.table.tab"), eventsTab);
        }
        addTab(FrontendMessages.getMessage("histograms.tab"), histogramsTab);
    }

    @Override
    public ViewSettings getSettings() {
        return getEventsSettings();
    }

    private class EventsTableTab extends EditorComponent {
        private ScaleSettingsPanel eventsTable;

        private EventsTableTab() {
            super(EventsHistogramsSettings.this);
            eventsTable = new ScaleSettingsPanel(probeModel);
            add(eventsTable, "growx");
        }

        @Override
        protected void onBeforeShow() {
            eventsTable.loadSettings(getEventsSettings());
        }

        /**
         * Passes on whatever saveSettings reports as this tab's commit result.
         */
        @Override
        public boolean commitChanges() {
            return eventsTable.saveSettings(getEventsSettings());
        }
    }

    private class HistogramsTab extends EditorComponent {
        private EventHistogramSettingsPanel histogramTable;

        private HistogramsTab() {
            super(EventsHistogramsSettings.this);
            createHistogramTable();
            addHistogramTable();
        }

        private void createHistogramTable() {
            // The histogram panel is created only when the application is not running in silent
            // mode.
            if (!FrontendApplication.getInstance().isSilent()) {
                histogramTable = new EventHistogramSettingsPanel(EventsHistogramsSettings.this.getFrontend(), probeModel);
            }
        }

        private void addHistogramTable() {
            add(histogramTable.getContentPanel());
        }

        @Override
        protected void onBeforeShow() {
            // Reuses the histogram panel's dialog hooks: onShow loads its values here, and
            // shouldShow stores them in commitChanges below.
            histogramTable.onShow();
        }

        @Override
        public boolean commitChanges() {
            return histogramTable.shouldShow();
        }
    }
}
