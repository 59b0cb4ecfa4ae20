/*
 * Header selector listing GC types for GcStatisticsPanel: a fixed first entry for the sum over all
 * types, followed by one entry per collector type. Selection changes are forwarded to the panel.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.GcStatistics;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.telemetry.TelemetrySelector;

import java.awt.event.ActionListener;
import java.util.Map;

public class GcTypeModel extends TelemetrySelector implements ActionListener {

    private GcStatisticsPanel gcPanel;

    public GcTypeModel(GcStatisticsPanel gcPanel) {
        this.gcPanel = gcPanel;
    }

    @Override
    protected TelemetrySelector.EntryListModel createListModel() {
        return new GcTypeEntries();
    }

    @Override
    protected void selectionChanged() {
        gcPanel.applySelection();
    }

    @Override
    protected String getLabel() {
        return FrontendMessages.getMessage("gc.type.label");
    }

    private class GcTypeEntries extends TelemetrySelector.EntryListModel {

        /**
         * The sum entry wraps the whole GcStatistics object and sits at index 0, which is why the
         * interval event covers 0 to 0.
         */
        @Override
        protected void addFixedEntries() {
            GcStatistics gcStatistics = gcPanel.getGcStatistics();
            getEntries().add(new TelemetrySelector.Entry(gcStatistics, FrontendMessages.getMessage("sum.of.all.gc.types.label"), true));
            fireIntervalAdded(this, 0, 0);
        }

        @Override
        public void addEntries() {
            // Each type is appended at the current end, labelled with its map key, in the map's
            // iteration order.
            for (Map.Entry e : gcPanel.getGcStatistics().getGcTypes().entrySet()) {
                addEntry((TelemetryData) e.getValue(), (String) e.getKey(), getEntries().size());
            }
        }
    }
}
