/*
 * A settings dialog for one probe's events view, with an optional events table tab, a chrono tab
 * and a histograms tab. The table tab works on the probe events settings of the global
 * preferences, and the chrono tab works on the probe chrono settings. The table and histogram
 * panels also receive the probe itself. `createComponents` builds all three tabs, but
 * `setupDialog` inserts the table tab only for probes that are timed or of throughput kind.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.SettingsTab;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.config.view.ChronoSettings;
import com.zendeno.config.view.GraphSettings;
import com.zendeno.config.view.ProbeEventsSettings;
import com.zendeno.config.view.SettingsGroup;
import com.zendeno.config.view.TimeAxisSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.BorderLayout;

public class ProbeEventsDialog extends SettingsPage<FrontendSession> {

    /**
     * The probe whose handle decides which tabs appear, and which the table and histogram panels
     * receive. It is set before `initDialog` so that tabs built afterwards can use it.
     */
    private final SessionProbeConfig probe;

    private EventsTableTab eventsTableTab;
    private ChronoTab chronoTab;
    private HistogramsTab histogramsTab;

    public ProbeEventsDialog(FrontendSession session, SessionProbeConfig probe) {
        super(session);
        this.probe = probe;
        initDialog();
    }

    public ProbeEventsSettings getProbeSettings() {
        return getConfig().getProbeEventsSettings();
    }

    @Override
    protected void initSettings() {

    }

    @Override
    protected boolean isClosable() {
        return true;
    }

    @Override
    public SettingsGroup getSettings() {
        return getProbeSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The events table tab is always constructed, even when `setupDialog` then leaves it out
        // of the dialog.
        eventsTableTab = new EventsTableTab();
        chronoTab = new ChronoTab();
        histogramsTab = new HistogramsTab();
    }

    @Override
    protected void setupDialog() {
        super.setupDialog();

        setTitle(FrontendMessages.getMessage("probe.events.view.settings.title"));
        // For example, an untimed probe whose event kind is `THROUGHPUT` still gets the table tab,
        // while an untimed probe of any other kind gets only the chrono and histograms tabs.
        ProbeHandle handle = probe.getProbeHandle();
        // The events table is only shown for timed probes and throughput probes
        if (!handle.isUntimed() || handle.getEventMetaData().getKind() == EventKind.THROUGHPUT) {
            insertTab(FrontendMessages.getMessage("events.table.tab"), eventsTableTab);
        }
        insertTab(HeapWalkerMessages.getString("chrono.title"), chronoTab);
        insertTab(FrontendMessages.getMessage("histograms.tab"), histogramsTab);
    }

    private class EventsTableTab extends SettingsTab {
        private ProbeEventsTablePanel table;

        private EventsTableTab() {
            super(ProbeEventsDialog.this);
            table = new ProbeEventsTablePanel(probe);
            add(table, "growx");
        }

        @Override
        protected void loadSettings() {
            // Load and apply both fetch the probe events settings from the preferences at call
            // time, and apply returns whatever `storeTo` reports.
            table.loadFrom(getProbeSettings());
        }

        @Override
        public boolean applySettings() {
            return table.storeTo(getProbeSettings());
        }
    }

    private class ChronoTab extends SettingsTab {
        private ChronoPanel chronoPanel;

        private ChronoTab() {
            super(ProbeEventsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                // Each accessor of this anonymous panel resolves to the probe chrono settings, so
                // one group serves as the chrono, time axis, graph and general settings alike.
                chronoPanel = new ChronoPanel(getFrontend()) {
                    @Override
                    public ChronoSettings getChronoSettings() {
                        return getConfig().getProbeChronoSettings();
                    }

                    @Override
                    public TimeAxisSettings getTimeAxisSettings() {
                        return getChronoSettings();
                    }

                    @Override
                    public GraphSettings getGraphSettings() {
                        return getChronoSettings();
                    }

                    @Override
                    public SettingsGroup getSettings() {
                        return getChronoSettings();
                    }
                };
            }
        }

        private void layoutControls() {
            setLayout(new BorderLayout());
            add(chronoPanel.getContentComponent(), BorderLayout.CENTER);
        }

        @Override
        protected void loadSettings() {
            chronoPanel.initSettings();
        }

        @Override
        public boolean applySettings() {
            return chronoPanel.isClosable();
        }

    }

    private class HistogramsTab extends SettingsTab {
        private ProbeHistogramPanel histogramPanel;

        private HistogramsTab() {
            super(ProbeEventsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                histogramPanel = new ProbeHistogramPanel(getFrontend(), probe);
            }
        }

        private void layoutControls() {
            // Unlike the chrono tab, this adds the histogram content with no layout change or
            // constraint, so it takes the tab's default placement.
            add(histogramPanel.getContentComponent());
        }

        @Override
        protected void loadSettings() {
            histogramPanel.initSettings();
        }

        @Override
        public boolean applySettings() {
            // The apply result is the histogram panel's `isClosable` answer.
            return histogramPanel.isClosable();
        }
    }

}
