/*
 * Settings dialog for the VM telemetry view that adds a preferred graph-type selector.
 * getTelemetryConfig and getSettings4 both return the session's VM telemetry config, so the graph
 * type and the options handled by the superclasses edit one object. It calls initDialog in its own
 * constructor and supplies the settings name.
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

public class VmTelemetrySettingsPage extends ComparisonPageBase<MainWindow> {

    private EnumComboBox<GraphType> graphTypeSelector;

    public VmTelemetrySettingsPage(MainWindow mainWindow) {
        super(mainWindow);
        initDialog();
    }

    protected GraphTelemetryConfig getVmTelemetrySettings() {
        return getSession().getVmTelemetryViewConfig();
    }

    @Override
    protected String getSettingsName() {
        return FrontendMessages.getMessage("vm.telemetry.title");
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        graphTypeSelector.setSelectedValue(getVmTelemetrySettings().getGraphType());
    }

    @Override
    protected boolean applyChanges() {
        // The graph type is written before delegating, and super's result is returned unchanged.
        getVmTelemetrySettings().setGraphType(graphTypeSelector.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        graphTypeSelector = new EnumComboBox<GraphType>(GraphType.values());
    }

    /**
     * The graph-type row comes after whatever rows the superclass adds.
     */
    @Override
    protected void addCustomPanels(JPanel panel) {
        super.addCustomPanels(panel);
        panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("preferred.graph.type.title"), graphTypeSelector));
    }

    @Override
    protected TelemetryConfig getTelemetryConfig() {
        return getVmTelemetrySettings();
    }

    @Override
    protected MonitorThresholds getSettings4() {
        return getVmTelemetrySettings();
    }
}
