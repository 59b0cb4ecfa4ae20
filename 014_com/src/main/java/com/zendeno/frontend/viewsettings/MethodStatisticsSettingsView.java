/*
 * Shows method statistics view settings as two tabs: a statistics table tab with two time scale
 * selectors, and a distribution graph tab that wraps a MethodDistributionSettings panel. The outer
 * loadFromConfig and saveToConfig do nothing. Each tab reads and applies its own values through
 * readSettings and applySettings, fetching the session's MethodStatisticsSettings from the owner
 * each time. addTab both adds a tab panel and records it in tabsByType under its
 * StatisticsTabType.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.MethodStatisticsSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.TimeUnit2;

import java.util.EnumMap;

import net.miginfocom.swing.MigLayout;

public class MethodStatisticsSettingsView extends NoticeComponent<SessionFrame> {

    private DistributionTab distributionTab;
    private TableSettingsTab statisticsTab;
    /**
     * EnumMap keyed by StatisticsTabType, filled by addTab with one entry per tab.
     */
    private EnumMap<StatisticsTabType, SettingsTab> tabsByType
      = new EnumMap<StatisticsTabType, SettingsTab>(StatisticsTabType.class);

    public MethodStatisticsSettingsView(SessionFrame owner) {
        super(owner);
        setTabbed(true);
        initialize();
    }

    public MethodStatisticsSettings getSettings11() {
        return getOwner2().getSessionConf().getCpuView();
    }

    @Override
    protected void loadFromConfig() {
    }

    @Override
    protected boolean saveToConfig() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        distributionTab = new DistributionTab();
        statisticsTab = new TableSettingsTab();
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Method Statistics View Settings");
        // Tabs appear in this order: the table first, then the distribution graph.
        addTab("Statistics Table", statisticsTab, StatisticsTabType.TABLE);
        addTab("Distribution Graph", distributionTab, StatisticsTabType.GRAPH);
    }

    @Override
    public ViewSettingsBase getSettings() {
        return getSettings11();
    }

    public enum StatisticsTabType {
        TABLE,
        GRAPH
    }

    private class TableSettingsTab extends SettingsTab {

        private RadioButtonGroup<TimeUnit2> totalScaleSelector;
        private RadioButtonGroup<TimeUnit2> singleScaleSelector;

        public TableSettingsTab() {
            super(MethodStatisticsSettingsView.this);
            // A one-column MigLayout with wrap and no insets, so each panel added below gets its
            // own row flush with the tab's edges.
            setLayout(new MigLayout("insets 0, wrap", "[]"));

            totalScaleSelector = new RadioButtonGroup<TimeUnit2>(TimeUnit2.values());
            singleScaleSelector = new RadioButtonGroup<TimeUnit2>(TimeUnit2.values());

            // Qualified with the outer instance, so this inner tab calls the view's own
            // createHorizontalPanel.
            add(MethodStatisticsSettingsView.this.createHorizontalPanel("Total Time Scale", totalScaleSelector,
                    "This is the time scale for the \"Total Time\" column." +
                    "<p>It shows larger values than all other columns that only show times comparable to a single method " +
                    "invocation.</p><p>Set it to a fixed unit if you want all numbers to be comparable.</p>"));
            add(MethodStatisticsSettingsView.this.createHorizontalPanel("Single Time Scale", singleScaleSelector,
                    "This is the time scale for all columns that display times except for the \"Total Time\" column." +
                    "<p>Set it to a fixed unit if you want all numbers to be comparable.</p>"));
        }

        @Override
        protected void readSettings() {
            super.readSettings();
            MethodStatisticsSettings settings = getSettings11();
            totalScaleSelector.setSelected(settings.getTotalScale());
            singleScaleSelector.setSelected(settings.getSingleScale());
        }

        @Override
        public boolean applySettings() {
            MethodStatisticsSettings settings = getSettings11();
            settings.setTotalScale(totalScaleSelector.getSelected());
            settings.setSingleScale(singleScaleSelector.getSelected());
            // Always reports success; the two scale choices get no further validation.
            return true;
        }
    }

    private void addTab(String name, SettingsTab view, StatisticsTabType tab) {
        addTabPanel(name, view);
        // Adding a second tab for the same type would replace the earlier map entry, while both
        // panels would stay in the tab list.
        tabsByType.put(tab, view);
    }

    private class DistributionTab extends SettingsTab {

        private MethodDistributionSettings distributionGraph;

        private DistributionTab() {
            super(MethodStatisticsSettingsView.this);
            createGraph();
            layoutComponents();
        }

        private void createGraph() {
            if (!FrontendApplication.getInstance().isHeadless()) {
                // The graph settings panel is given the outer view's owner, the same SessionFrame.
                distributionGraph = new MethodDistributionSettings(getOwner2());
            }
        }

        private void layoutComponents() {
            add(distributionGraph.getMainPanel());
        }

        @Override
        protected void readSettings() {
            distributionGraph.loadFromConfig();
        }

        @Override
        public boolean applySettings() {
            // The graph panel's save result is passed on, so a false from it fails this tab's
            // apply.
            return distributionGraph.saveToConfig();
        }
    }
}
