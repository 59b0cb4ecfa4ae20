/*
 * Adds a vertical-axis grid-line selector to SettingsPageBase and builds the dialog title from a
 * name that the subclass supplies. getSettings4 returns getTelemetryConfig, so the base time-axis
 * options and the vertical grid setting are kept in the same TelemetryConfig.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.config.view.MonitorThresholds;
import com.zendeno.config.view.TelemetryConfig;
import com.zendeno.config.view.option.GridLineMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

import javax.swing.JPanel;

public abstract class GridLinesSettingsPage<S extends FrameSession> extends SettingsPageBase<S> {

    private EnumComboBox<GridLineMode> verticalGridSelector;

    protected GridLinesSettingsPage(S session) {
        super(session);
    }

    protected abstract TelemetryConfig getTelemetryConfig();

    @Override
    protected void updateControls() {
        super.updateControls();
        verticalGridSelector.setSelectedValue(getTelemetryConfig().getVerticalGridLines());
    }

    @Override
    protected boolean applyChanges() {
        getTelemetryConfig().setVerticalGridLines(verticalGridSelector.getSelectedValue());
        return super.applyChanges();
    }

    /**
     * Used as the title prefix: buildPanel joins it with one space to the localized
     * view.settings.title text.
     */
    protected abstract String getSettingsName();

    @Override
    protected void addCustomPanels(JPanel panel) {
        panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("grid.lines.vertical.axis.title"), verticalGridSelector));
    }

    @Override
    protected MonitorThresholds getSettings4() {
        return getTelemetryConfig();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        verticalGridSelector = new EnumComboBox<GridLineMode>(GridLineMode.values());
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();
        // Runs after super.buildPanel, so this title replaces any title the base build set.
        setTitle(getSettingsName() + " " + FrontendMessages.getMessage("view.settings.title"));
    }
}
