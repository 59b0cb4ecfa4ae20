/*
 * The tabbed settings dialog of the JFR event browser, with general, event-tree, chrono and
 * histogram pages. createComponents builds the four EditorComponent tabs and initUI adds them as
 * pages while recording each in an EventTab map, which showTab uses to open a chosen page. Each
 * tab loads its values in loadValues and stores them in applyChanges. The chrono and histogram
 * tabs embed other settings panels and pass their own onShow and shouldShow calls on to them. The
 * dialog's own onShow does nothing and shouldShow always returns true, so pressing OK always goes
 * on to the base dialog.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.OptionPanels;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.JfrEventsSettings;
import com.zendeno.view.settings.JfrHotspotsSettings;
import com.zendeno.settings.view.ViewSettings;

import java.awt.BorderLayout;
import java.util.EnumMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class JfrEventsSettingsDialog extends ViewSettingsDialog<FrontendContext> {
    /**
     * Lets callers such as showTab name a page without holding the tab component.
     */
    public enum EventTab {
        GENERAL, HOTSPOTS, CHRONO, HISTOGRAMS
    }

    /**
     * Filled only by addTab during initUI; before then showTab would look up null.
     */
    private EnumMap<EventTab, EditorComponent> tabs = new EnumMap<EventTab, EditorComponent>(EventTab.class);
    private GeneralTab generalTab;
    private EventTreeTab eventTreeTab;
    private ChronoTab chronoTab;
    private HistogramsTab histogramsTab;
    private JfrEventBrowserView session;

    public JfrEventsSettingsDialog(JfrEventBrowserView session) {
        super((FrontendContext)session.getContext());
        this.session = session;
        // Tabbed mode is set before initialize so the pages are built as tabs.
        setTabbed(true);
        initialize();
    }

    public JfrEventBrowserView getSession2() {
        return session;
    }

    public void showTab(EventTab tab) {
        // The page is selected before the dialog is shown, so it opens on that tab.
        selectPage(tabs.get(tab));
        showDialog(true);
    }

    public JfrEventsSettings getEventsSettings() {
        return getSession().getFilterSettings();
    }

    @Override
    protected void onShow() {
    }

    @Override
    protected boolean shouldShow() {
        // Always true, so ViewSettingsDialog.okPressed always continues; the tabs do their own
        // checks in applyChanges.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The tabs must exist here because initUI adds these fields as pages.
        generalTab = new GeneralTab();
        eventTreeTab = new EventTreeTab();
        chronoTab = new ChronoTab();
        histogramsTab = new HistogramsTab();
    }

    @Override
    protected void initUI() {
        super.initUI();
        setTitle(FrontendMessages.getMessage("jfr.events.view.settings.title"));
        addTab(JfrMessages.getString("general.title"), generalTab, EventTab.GENERAL);
        addTab(JfrMessages.getString("event.tree.title"), eventTreeTab, EventTab.HOTSPOTS);
        addTab(JfrMessages.getString("chrono.title"), chronoTab, EventTab.CHRONO);
        addTab(JfrMessages.getString("histograms.title"), histogramsTab, EventTab.HISTOGRAMS);
    }

    private void addTab(String title, EditorComponent panel, EventTab tab) {
        addPage(title, panel);
        // The map records the same component that was added as the page, so selectPage gets
        // exactly that page.
        tabs.put(tab, panel);
    }

    private class GeneralTab extends EditorComponent {
        private JCheckBox hideEmptyBox;
        private JButton clearWidthsButton;
        private CallGraphSectionPanel callGraphPanel;

        private GeneralTab() {
            super(JfrEventsSettingsDialog.this);
            // Controls must exist before layoutControls adds them and addListeners hooks the
            // button.
            createControls();
            layoutControls();
            addListeners();
        }

        @Override
        public boolean applyChanges() {
            // Scale choices are written before the hide-empty flag; the tab always reports
            // success.
            callGraphPanel.updateEntries();
            JfrEventsSettingsDialog.this.getEventsSettings().setHideEmptyCategories(hideEmptyBox.isSelected());
            return true;
        }

        @Override
        protected void loadValues() {
            // Rebuilds the scale entries for the currently selected columns before the check box
            // is loaded.
            callGraphPanel.refresh();
            JfrEventsSettings settings = JfrEventsSettingsDialog.this.getEventsSettings();
            hideEmptyBox.setSelected(settings.isHideEmptyCategories());
        }

        private void createControls() {
            hideEmptyBox = new JCheckBox(FrontendMessages.getMessage("hide.empty.categories.checkbox"));
            clearWidthsButton = new JButton(FrontendMessages.getMessage("clear.column.widths.button"));
            // The tab itself is passed as the container, so the scaling panel adds and removes its
            // entries directly in this tab, after the two option groups.
            callGraphPanel = new CallGraphSectionPanel(JfrEventsSettingsDialog.this.getEventsSettings().getScales(), session, JfrEventsSettingsDialog.this,  this);
        }

        private void layoutControls() {
            add(createEventTreeOptions());
            add(createColumnOptions());
        }

        private void addListeners() {
            // The listener only clears the stored widths through onClearColumnWidths and does not
            // touch the other controls.
            clearWidthsButton.addActionListener(event -> onClearColumnWidths());
        }

        private JPanel createEventTreeOptions() {
            JPanel panel = JfrEventsSettingsDialog.this.createOptionGroup(FrontendMessages.getMessage("event.tree.options.title"));
            // The second argument of getText is the text shown when the message key gives none.
            OptionPanels.addWithDescription(hideEmptyBox, panel, FrontendMessages.getText("hide.empty.categories",
                                                                  "When a JFR snapshot is recorded, the metadata for all event types " +
                                                                          "is embedded in the snapshot file. This metadata is used to build " +
                                                                          "the tree structure of the event browser. However, not all event " +
                                                                          "types may actually be present in the snapshot. To hide unused " +
                                                                          "event categories, select this option."));
            return panel;
        }

        private JPanel createColumnOptions() {
            JPanel panel = JfrEventsSettingsDialog.this.createOptionGroup(FrontendMessages.getMessage("jfr.column.options.title"));
            OptionPanels.addWithDescription(clearWidthsButton, panel, FrontendMessages.getText("clear.jfr.column.sizes",
                                                                       "When you resize columns in the event table, their width is made " +
                                                                               "persistent. To reset all column sizes to their default values, click this button."));
            return panel;
        }

        private void onClearColumnWidths() {
            // The widths are cleared in the settings at once, before the message appears and
            // before OK is pressed.
            JfrEventsSettingsDialog.this.getEventsSettings().clearColumnWidths();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("column.widths.cleared.message"), null, 1);
            // Pressing OK from code applies the other pending changes too and ends the dialog the
            // same way the button would.
            JfrEventsSettingsDialog.this.okPressed();
        }
    }

    private class EventTreeTab extends EditorComponent {
        private HotspotsSettingsPanel treeView;
        private PlainScalingPanel plainPanel;

        public EventTreeTab() {
            super(JfrEventsSettingsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            // The settings are passed as suppliers, so the panel reads the current configuration
            // objects each time it needs them.
            treeView = new HotspotsSettingsPanel(this::getHotspotsSettings, JfrEventsSettingsDialog.this.getFrontend()::getSessionConf, true, true);
            // This tab is the container of the plain scaling panel, so its scale entries appear
            // here when refresh adds them, even though layoutControls adds only the tree panel.
            plainPanel = new PlainScalingPanel(getHotspotsSettings().getScales(), JfrEventsSettingsDialog.this.session, JfrEventsSettingsDialog.this, this);
        }

        private JfrHotspotsSettings getHotspotsSettings() {
            // Read from the global configuration on every call, never cached in the tab.
            return ConfigManager.getInstance().getProbeConfig().getAsyncView();
        }

        private void layoutControls() {
            add(treeView);
        }

        @Override
        public boolean applyChanges() {
            // Scale choices are stored before the tree settings; the tab always reports success.
            plainPanel.updateEntries();
            treeView.applySettings();
            return true;
        }

        @Override
        protected void loadValues() {
            super.loadValues();
            // Scale entries are rebuilt before the tree settings are loaded.
            plainPanel.refresh();
            treeView.loadSettings();
        }
    }

    private class ChronoTab extends EditorComponent {
        private EventCountsSettingsDialog eventCountsDialog;

        private ChronoTab() {
            super(JfrEventsSettingsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            // The embedded panel is created only when the application is not running silently.
            if (!FrontendApplication.getInstance().isSilent()) {
                eventCountsDialog = new EventCountsSettingsDialog(JfrEventsSettingsDialog.this.getFrontend());
            }
        }

        private void layoutControls() {
            setLayout(new BorderLayout());
            // The embedded panel's settings component fills the whole tab instead of opening as
            // its own dialog.
            add(eventCountsDialog.getSettingsComponent(), BorderLayout.CENTER);
        }

        @Override
        protected void loadValues() {
            // Loading the tab runs the embedded panel's onShow.
            eventCountsDialog.onShow();
        }

        @Override
        public boolean applyChanges() {
            // Applying the tab runs the embedded panel's shouldShow, and its result becomes the
            // result of this tab.
            return eventCountsDialog.shouldShow();
        }
    }

    private class HistogramsTab extends EditorComponent {
        private HistogramsSettingsDialog histogramsDialog;

        private HistogramsTab() {
            super(JfrEventsSettingsDialog.this);
            createControls();
            layoutControls();
        }

        private void createControls() {
            if (!FrontendApplication.getInstance().isSilent()) {
                // This dialog is passed in so the histogram panel can reach the event browser view
                // through getSession2 and be relaid out by its scaling section.
                histogramsDialog = new HistogramsSettingsDialog(JfrEventsSettingsDialog.this, JfrEventsSettingsDialog.this.getFrontend());
            }
        }

        private void layoutControls() {
            setLayout(new BorderLayout());
            add(histogramsDialog.getSettingsComponent(), BorderLayout.CENTER);
        }

        @Override
        protected void loadValues() {
            // Rebuilds the logarithmic check boxes and loads the histogram settings.
            histogramsDialog.onShow();
        }

        @Override
        public boolean applyChanges() {
            // Stores the logarithmic choices and the histogram settings; the result decides
            // whether this tab applied.
            return histogramsDialog.shouldShow();
        }
    }

    @Override
    public ViewSettings getSettings() {
        // The general view settings of this dialog are the events filter settings from the probe
        // configuration.
        return getEventsSettings();
    }
}
