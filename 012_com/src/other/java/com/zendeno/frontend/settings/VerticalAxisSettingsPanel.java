/*
 * Adds a vertical-axis gridline selector to the graph settings dialog, stored in the ViewSettings2
 * object a subclass supplies. That same object is also the GraphSettings that GraphLegend edits,
 * so both layers change one instance. The selector is placed through the addExtraControls hook,
 * and the title is built from the subclass's view name.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.platform.StringUtils;
import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.chart.options.TickMarks;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public abstract class VerticalAxisSettingsPanel<F extends GraphModel> extends GraphLegend<F> {
    private EnumRadioGroup<TickMarks> gridLinesVerticalCombo;

    protected VerticalAxisSettingsPanel(F graphModel) {
        super(graphModel);
    }

    protected abstract ViewSettings2 getGraphSettings2();

    protected void populateFields() {
        super.populateFields();

        ViewSettings2 settings2 = getGraphSettings2();
        gridLinesVerticalCombo.selectKey(settings2.getVerticalGridlines());
    }

    protected boolean applyFields() {
        ViewSettings2 settings2 = getGraphSettings2();
        settings2.setVerticalGridlines(gridLinesVerticalCombo.getSelectedKey());
        // The vertical gridlines are stored before the inherited fields are applied, and the
        // inherited result decides the return value.
        return super.applyFields();
    }

    protected void createButtons() {
        super.createButtons();

        gridLinesVerticalCombo = new EnumRadioGroup<TickMarks>(TickMarks.values());
    }

    protected void layoutDialog() {
        super.layoutDialog();

        // The title is the view name passed through StringUtils.capitalize, followed by " View
        // Settings".
        setTitle(new StringBuffer().append(StringUtils.capitalize(getViewName())).append(" View Settings").toString());
    }

    protected abstract String getViewName();

    protected void addExtraControls(JPanel plainPanel, GridBagConstraints c) {
        // Advances the row before adding, as GraphLegend expects of this hook, so the selector
        // sits below the time-axis sections.
        c.gridy++;
        plainPanel.add(createSelectorPanel("Grid Lines for Vertical Axis", gridLinesVerticalCombo), c);
    }

    protected GraphSettings getGraphSettings() {
        return getGraphSettings2();
    }
}
