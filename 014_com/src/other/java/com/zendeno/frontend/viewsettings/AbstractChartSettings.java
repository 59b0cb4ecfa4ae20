/*
 * Base for chart settings pages that adds a grid line selector for the vertical axis and builds
 * the title from getTitleName(). Subclasses supply the ChartSettings object through
 * createTimeAxisPanel(). It is called again on every load and save and also backs
 * getSessionSettings(), so the grid lines and the inherited time-based settings are stored on the
 * same object.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.TickMarks;

import javax.swing.JPanel;

public abstract class AbstractChartSettings<F extends ProfilerWindow> extends FilterModel<F> {

    private RadioButtonGroup<TickMarks> gridSelector;

    protected AbstractChartSettings(F parent) {
        super(parent);
    }

    protected abstract ChartSettings createTimeAxisPanel();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        super.loadFromConfig();
        gridSelector.setSelectedValue(createTimeAxisPanel().getGridlines());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        // Grid lines are written first, and the page's result then comes from the inherited save.
        createTimeAxisPanel().setGridlines(gridSelector.getSelectedValue());

        return super.saveToConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        gridSelector = new RadioButtonGroup<>(TickMarks.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle(StringUtils.capitalizeWords(getTitleName()) + " View Settings");
    }

    protected abstract String getTitleName();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addControls(JPanel mainPanel) {
        // Does not call the inherited addControls, so the grid selector is the only control added
        // here.
        mainPanel.add(
            createHorizontalPanel("Grid Lines for Vertical Axis", gridSelector));
    }

    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        return createTimeAxisPanel();
    }
}
