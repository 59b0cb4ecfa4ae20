/*
 * VM telemetry settings page that adds a preferred graph type selector to the controls of
 * AbstractSettingsPanel. Every settings hook, including createTimeAxisPanel() and
 * getSessionSettings(), returns the same GraphTypeSettings object from the session configuration,
 * so the selector and the inherited controls edit one object.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.GraphType;

import javax.swing.JPanel;

public class VmTelemetrySettings extends AbstractSettingsPanel<SessionFrame> {

    private RadioButtonGroup<GraphType> graphTypeSelector;

    public VmTelemetrySettings(SessionFrame parent) {
        super(parent);
        init();
    }

    protected GraphTypeSettings getTelemetrySettings() {
        return getFrame().getSessionConf().getGraphTypeSettings();
    }

    @Override
    protected String getTitleName() {
        return "VM telemetry";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        super.loadFromConfig();
        graphTypeSelector.setSelectedValue(getTelemetrySettings().getGraphType());
    }

    @Override
    protected boolean saveToConfig() {
        getTelemetrySettings().setGraphType(graphTypeSelector.getSelectedValue());
        // The graph type is written before the inherited save runs, and the page returns whatever
        // that save returns.
        return super.saveToConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        graphTypeSelector = new RadioButtonGroup<>(GraphType.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addControls(JPanel mainPanel) {
        super.addControls(mainPanel);
        // Added after the inherited controls, so the graph type section appears below them.
        mainPanel.add(
            createHorizontalPanel("Preferred Graph Type", graphTypeSelector));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ChartSettings createTimeAxisPanel() {
        return getTelemetrySettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        return getTelemetrySettings();
    }
}
