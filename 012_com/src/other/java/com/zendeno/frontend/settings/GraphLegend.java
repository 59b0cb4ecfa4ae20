/*
 * Base dialog for graph view settings, where each subclass names the GraphSettings to edit. It
 * adds a "scale to fit" check box plus bookmark and time gridline selectors. The two selectors are
 * laid out, filled and applied only when isTimeAxisHidden returns false, which is the default
 * here. Subclasses can add rows through addExtraControls, which runs before the trailing filler
 * row.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.chart.options.TickMarks;
import com.zendeno.frontend.chart.options.ViewScope;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class GraphLegend<F extends GraphModel> extends LegendModel<F> {
    private EnumRadioGroup<TickMarks> gridLinesTimeCombo;
    private EnumRadioGroup<ViewScope> bookmarksCombo;
    private JCheckBox scaleToFitBox;

    protected GraphLegend(F graphModel) {
        super(graphModel);

        // Tabs are off, and layoutDialog places every section on the plain panel.
        setUseTabs(false);
    }

    public ConfigNode getSettingsObject() {
        return getGraphSettings();
    }

    protected abstract GraphSettings getGraphSettings();

    protected boolean isTimeAxisHidden() {
        return false;
    }

    protected void populateFields() {
        GraphSettings graphSettings = getGraphSettings();
        // With the time axis hidden, the selectors are never shown. They are neither filled here
        // nor read in applyFields, so the stored gridline and bookmark types stay untouched.
        if (!isTimeAxisHidden()) {
            gridLinesTimeCombo.selectKey(graphSettings.getGridlinesType());
            bookmarksCombo.selectKey(graphSettings.getBookmarksType());
        }
        scaleToFitBox.setSelected(graphSettings.isScaleToFit());
    }

    protected boolean applyFields() {
        GraphSettings graphSettings = getGraphSettings();
        if (!isTimeAxisHidden()) {
            graphSettings.setGridlinesType(gridLinesTimeCombo.getSelectedKey());
            graphSettings.setBookmarksType(bookmarksCombo.getSelectedKey());
        }
        graphSettings.setScaleToFit(scaleToFitBox.isSelected());
        // Nothing is validated, so this always returns true. VerticalAxisSettingsPanel calls it
        // after storing its vertical gridlines.
        return true;
    }

    protected void createButtons() {
        super.createButtons();

        gridLinesTimeCombo = new EnumRadioGroup<TickMarks>(TickMarks.values());
        bookmarksCombo = new EnumRadioGroup<ViewScope>(ViewScope.values());
        scaleToFitBox = new JCheckBox("Scale to fit window");
    }

    protected void layoutDialog() {
        super.layoutDialog();

        JPanel plainPanel = getPlainPanel();
        plainPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        plainPanel.add(createTimeAxisPanel(), c);

        if (!isTimeAxisHidden()) {
            c.gridy++;
            plainPanel.add(createSelectorPanel("Show Bookmarks", bookmarksCombo), c);

            c.gridy++;
            plainPanel.add(createSelectorPanel("Grid Lines for Time Axis", gridLinesTimeCombo), c);
        }

        // The hook gets the same constraints object, so any row it adds must advance c.gridy
        // itself. The filler row is placed after those rows.
        addExtraControls(plainPanel, c);

        c.gridy++;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        plainPanel.add(new JPanel(), c);
    }

    /**
     * Adds no controls unless overridden.
     */
    protected void addExtraControls(JPanel plainPanel, GridBagConstraints c) {
    }

    private JPanel createTimeAxisPanel() {
        JPanel panel = createBoxPanel("Time Axis");
        panel.add(scaleToFitBox);
        return panel;
    }
}
