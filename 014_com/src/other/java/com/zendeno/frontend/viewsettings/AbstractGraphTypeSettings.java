/*
 * Chart settings base that adds a graph type selector after the inherited grid line selector, with
 * getGraphSettings() supplying the one GraphTypeSettings object used for both. Unlike
 * AbstractChartSettings, its constructor calls init() itself, so concrete subclasses get the page
 * built without calling it.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.GraphType;

import javax.swing.JPanel;

public abstract class AbstractGraphTypeSettings extends AbstractChartSettings<SessionFrame> {

    private RadioButtonGroup<GraphType> graphTypeSelector;

    protected AbstractGraphTypeSettings(SessionFrame parent) {
        super(parent);
        init();
    }

    protected abstract GraphTypeSettings getGraphSettings();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        super.loadFromConfig();
        graphTypeSelector.setSelectedValue(getGraphSettings().getGraphType());
    }

    @Override
    protected boolean saveToConfig() {
        // The graph type is written before the grid lines and inherited settings, and the result
        // is that of the inherited save.
        getGraphSettings().setGraphType(graphTypeSelector.getSelectedValue());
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
        // The grid line section comes first, then the graph type section.
        super.addControls(mainPanel);
        mainPanel.add(
            createHorizontalPanel("Graph Type (where applicable)", graphTypeSelector));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ChartSettings createTimeAxisPanel() {
        return getGraphSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        return getGraphSettings();
    }
}
