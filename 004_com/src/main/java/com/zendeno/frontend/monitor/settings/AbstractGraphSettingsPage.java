/*
 * Extends the grid-line settings page with a graph-type selector for views whose config is a
 * GraphTelemetryConfig. Subclasses supply only getTelemetrySettings, and getTelemetryConfig and
 * getSettings4 both return that same object. As a result, the graph type, the vertical grid lines
 * and the time-axis options all edit one config. When loading or building, each override calls its
 * superclass first; when applying, it writes its own value before delegating.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.config.view.GraphTelemetryConfig;
import com.zendeno.config.view.MonitorThresholds;
import com.zendeno.config.view.TelemetryConfig;
import com.zendeno.config.view.option.GraphType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JPanel;

public abstract class AbstractGraphSettingsPage extends GridLinesSettingsPage<MainWindow> {
    private EnumComboBox<GraphType> graphTypeSelector;

    /**
     * initDialog runs here, before any subclass constructor body, so fields that subclasses assign
     * in their constructors are still unset while it runs; getSettingsName is still left for
     * subclasses to implement.
     */
    protected AbstractGraphSettingsPage(MainWindow mainWindow) {
        super(mainWindow);
        initDialog();
    }

    protected abstract GraphTelemetryConfig getTelemetrySettings();

    @Override
    protected void updateControls() {
        super.updateControls();

        graphTypeSelector.setSelectedValue(getTelemetrySettings().getGraphType());
    }

    @Override
    protected boolean applyChanges() {
        getTelemetrySettings().setGraphType(graphTypeSelector.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        graphTypeSelector = new EnumComboBox<GraphType>(GraphType.values());
    }

    @Override
    protected void addCustomPanels(JPanel panel) {
        super.addCustomPanels(panel);
        panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("graph.type.where.applicable.title"), graphTypeSelector));
    }

    @Override
    protected TelemetryConfig getTelemetryConfig() {
        return getTelemetrySettings();
    }

    @Override
    protected MonitorThresholds getSettings4() {
        return getTelemetrySettings();
    }
}
