/*
 * A tabbed settings dialog for a session's JFR events view, with general, event tree, chrono and
 * histogram tabs. `createComponents` builds the four tabs, `setupDialog` inserts them, and
 * `addTab` records each one under its `Section` so that `showTab` can select it later. The general
 * tab writes the preferences' events settings, the event tree tab writes the event tree settings,
 * and the chrono tab writes the events chrono settings. The chrono and histogram tabs pass loading
 * to their panels' `initSettings` and return the panels' `isClosable` as their apply result.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ChronoSettings;
import com.zendeno.config.view.EventsSettings;
import com.zendeno.config.view.GraphSettings;
import com.zendeno.config.view.SettingsGroup;
import com.zendeno.config.view.TimeAxisSettings;
import com.zendeno.config.view.TreeSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.session.SessionView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.BorderLayout;
import java.util.EnumMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class EventsViewSettingsDialog extends SettingsPage<FrontendSession> {

    /**
     * Maps each `Section` to its tab, so that `showTab` can pick a tab by section. It is filled by
     * `addTab` during `setupDialog`.
     */
    private EnumMap<Section, SettingsTab> tabs = new EnumMap<>(Section.class);
    private GeneralOptionsTab generalTab;
    private EventTreeTab eventTreeTab;
    private ChronoTab chronoTab;
    private HistogramsTab histogramsTab;
    private SessionView session;

    public EventsViewSettingsDialog(SessionView session) {
        // The session view's window is cast to `FrontendSession`, which `SettingsPage` keeps as
        // its frontend and uses for the dialog's owner window.
        super((FrontendSession) session.getWindow());
        // Assigned ahead of `initDialog`, because the general and event tree tabs pass this field
        // to their settings panels.
        this.session = session;
        setResizableDialog(true);
        initDialog();
    }

    public SessionView getSession() {
        return session;
    }

    /**
     * Selects the tab that `addTab` recorded for the section before displaying the dialog;
     * `setupDialog` records all four `Section` values.
     */
    public void showTab(Section section) {
        selectTab(tabs.get(section));
        display(true);
    }

    /**
     * Read from the global preferences on each call, not from the session object passed to the
     * constructor.
     */
    public EventsSettings getSessionConf() {
        return getConfig().getEventsSettings();
    }

    @Override
    protected void initSettings() {

    }

    @Override
    protected boolean isClosable() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        generalTab = new GeneralOptionsTab();
        eventTreeTab = new EventTreeTab();
        chronoTab = new ChronoTab();
        histogramsTab = new HistogramsTab();
    }

    @Override
    protected void setupDialog() {
        super.setupDialog();

        setTitle(FrontendMessages.getMessage("jfr.events.view.settings.title"));
        // Each section key is paired with its tab here; `HOTSPOTS` is the key for the event tree
        // tab.
        addTab(HeapWalkerMessages.getString("general.title"), generalTab, Section.GENERAL);
        addTab(HeapWalkerMessages.getString("event.tree.title"), eventTreeTab, Section.HOTSPOTS);
        addTab(HeapWalkerMessages.getString("chrono.title"), chronoTab, Section.CHRONO);
        addTab(HeapWalkerMessages.getString("histograms.title"), histogramsTab, Section.HISTOGRAMS);
    }

    private void addTab(String title, SettingsTab tab, Section section) {
        insertTab(title, tab);
        tabs.put(section, tab);
    }


    @Override
    public SettingsGroup getSettings() {
        return getSessionConf();
    }


    /**
     * Keys for `showTab`; `setupDialog` binds each value to exactly one tab.
     */
    public enum Section {
        GENERAL,
        HOTSPOTS,
        CHRONO,
        HISTOGRAMS,
        ;
    }

    private class GeneralOptionsTab extends SettingsTab {
        private JCheckBox hideEmptyBox;
        private JButton clearWidthsButton;
        private GeneralSettingsPanel settingsPanel;

        private GeneralOptionsTab() {
            super(EventsViewSettingsDialog.this);
            createControls();
            layoutControls();
            addListeners();
        }

        @Override
        public boolean applySettings() {
            settingsPanel.store();
            getSessionConf().setHideEmptyCategories(hideEmptyBox.isSelected());
            return true;
        }

        @Override
        protected void loadSettings() {
            settingsPanel.restore();
            EventsSettings eventsSettings = getSessionConf();
            hideEmptyBox.setSelected(eventsSettings.isHideEmptyCategories());
        }

        private void createControls() {
            hideEmptyBox = new JCheckBox(FrontendMessages.getMessage("hide.empty.categories.checkbox"));
            clearWidthsButton = new JButton(FrontendMessages.getMessage("clear.column.widths.button"));
            // Built on the column settings of the events settings group; `applySettings` calls its
            // `store` and `loadSettings` calls its `restore`.
            settingsPanel = new GeneralSettingsPanel(getSessionConf().getColumnSettings(), session, EventsViewSettingsDialog.this, this);
        }

        private void layoutControls() {
            add(createHideEmptyPanel());
            add(createClearWidthsPanel());
        }

        private void addListeners() {
            clearWidthsButton.addActionListener(
                    event -> clearColumnWidths()
            );
        }

        private JPanel createHideEmptyPanel() {
            JPanel panel = createTitledPanel(FrontendMessages.getMessage("event.tree.options.title"));
            LayoutUtil.addWithHelp(hideEmptyBox, panel, FrontendMessages.getText("hide.empty.categories",
                    "When a JFR snapshot is recorded, the metadata for all " +
                            "event types is embedded in the snapshot file. " +
                            "This metadata is used to build the tree structure of " +
                            "the event browser. However, not all event types may " +
                            "actually be present in the snapshot. To hide unused " +
                            "event categories, select this option."));
            return panel;
        }

        private JPanel createClearWidthsPanel() {
            JPanel panel = createTitledPanel(FrontendMessages.getMessage("jfr.column.options.title"));
            LayoutUtil.addWithHelp(clearWidthsButton, panel, FrontendMessages.getText("clear.jfr.column.sizes",
                    "When you resize columns in the event table, " +
                            "their width is made persistent. " +
                            "To reset all column sizes to their default values, click this button."));
            return panel;
        }

        /**
         * Clears the stored widths immediately rather than waiting for apply, then shows a
         * confirmation, then goes through `okPressed`. Since this dialog's `isClosable` returns
         * true, the OK handling of `SettingsPage` passes on to the superclass.
         */
        private void clearColumnWidths() {
            getSessionConf().clearColumnWidths();
            DialogUtil.showMessage(this,
                    FrontendMessages.getMessage("column.widths.cleared.message"),
                    null,
                    JOptionPane.INFORMATION_MESSAGE);
            EventsViewSettingsDialog.this.okPressed();
        }

    }

    private class EventTreeTab extends SettingsTab {
        private EventTreePanel eventTreePanel;
        private TreeSettingsPanel treeSettingsPanel;

        public EventTreeTab() {
            super(EventsViewSettingsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            // The tree panel gets suppliers for the tree settings and for the frontend's session
            // settings, so it reads the current groups whenever it asks rather than objects fixed
            // at construction.
            eventTreePanel = new EventTreePanel(this::getTreeSettings, getFrontend()::getSessionConf, true, true);
            treeSettingsPanel = new TreeSettingsPanel(getTreeSettings().getColumnSettings(), session, EventsViewSettingsDialog.this, this);
        }

        /**
         * Event tree settings come straight from the global preferences, not from the events
         * settings group that the general tab uses.
         */
        private TreeSettings getTreeSettings() {
            return ConfigManager.getInstance().getPreferences().getEventTreeSettings();
        }

        private void layoutControls() {
            add(eventTreePanel);
        }

        /**
         * The column settings panel is stored before the tree panel applies its values, and
         * `loadSettings` restores them in the same order.
         */
        @Override
        public boolean applySettings() {
            treeSettingsPanel.store();
            eventTreePanel.applyValues();
            return true;
        }

        @Override
        protected void loadSettings() {
            super.loadSettings();
            treeSettingsPanel.restore();
            eventTreePanel.loadValues();
        }
    }

    private class ChronoTab extends SettingsTab {
        private ChronoPanel chronoPanel;

        private ChronoTab() {
            super(EventsViewSettingsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                // Every settings accessor of this anonymous panel resolves to the events chrono
                // settings, so one group serves as the chrono, time axis, graph and general
                // settings alike.
                chronoPanel = new ChronoPanel(getFrontend()) {
                    @Override
                    public ChronoSettings getChronoSettings() {
                        return getConfig().getEventsChronoSettings();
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
            // `BorderLayout.CENTER` makes the chrono content fill the whole tab.
            add(chronoPanel.getContentComponent(), BorderLayout.CENTER);
        }

        @Override
        protected void loadSettings() {
            chronoPanel.initSettings();
        }

        @Override
        public boolean applySettings() {
            // The tab's apply result is whatever the chrono panel's `isClosable` reports.
            return chronoPanel.isClosable();
        }

    }

    private class HistogramsTab extends SettingsTab {
        private HistogramsPanel histogramsPanel;

        private HistogramsTab() {
            super(EventsViewSettingsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                histogramsPanel = new HistogramsPanel(EventsViewSettingsDialog.this, getFrontend());
            }
        }

        private void layoutControls() {
            setLayout(new BorderLayout());
            add(histogramsPanel.getContentComponent(), BorderLayout.CENTER);
        }

        @Override
        protected void loadSettings() {
            histogramsPanel.initSettings();
        }

        @Override
        public boolean applySettings() {
            return histogramsPanel.isClosable();
        }
    }
}
