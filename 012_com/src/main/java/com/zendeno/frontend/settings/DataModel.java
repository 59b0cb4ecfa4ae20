/*
 * Builds a settings dialog with three groups in one column, size scale, primary measure and
 * sorting of the difference column, bound to the SelectionState held by the owner's session.
 * createButtons makes the controls and layoutDialog places them. populateFields copies the state
 * into them each time the dialog opens, and applyFields copies them back. Subclasses supply the
 * window title.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.Host;
import com.zendeno.frontend.chart.options.OrderMode;
import com.zendeno.frontend.chart.options.SizeUnit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Base class for dialogs that have a size scale and a primary measure setting.
 */
public abstract class DataModel extends LegendModel<Host>
{
    private EnumRadioGroup<SizeUnit> sizeScale;
    private EnumRadioGroup<OrderMode> sortingOrder;
    private PrimaryMeasurePanel primaryMeasurePanel;

    /**
     * Creates a dialog for controlling a views appearance.
     *
     * @param owner the owner of the dialog
     */
    protected DataModel(Host owner)
    {
        super(owner);
        // Tabs are switched off before buildDialog runs, because the dialog is assembled during
        // that call.
        setUseTabs(false);
        buildDialog();
    }

    public SelectionState getSettings()
    {
        // Looked up again on each call, so fields are loaded from and saved to whatever selection
        // state the session holds at that moment.
        return getOwner().getSession().getSelectionState();
    }

    protected abstract String getWindowTitle();

    protected void populateFields()
    {
        SelectionState settings = getSettings();

        sizeScale.selectKey(settings.getSizeScale());
        sortingOrder.selectKey(settings.getColumnOrder());

        primaryMeasurePanel.loadSettings(settings);
    }

    protected boolean applyFields()
    {
        SelectionState settings = getSettings();

        settings.setSizeScale(sizeScale.getSelectedKey());
        settings.setColumnOrder(sortingOrder.getSelectedKey());

        primaryMeasurePanel.saveSettings(settings);

        // No field here can fail validation, so the dialog always accepts its input.
        return true;
    }

    protected void createButtons()
    {
        super.createButtons();

        sizeScale = new EnumRadioGroup<>(SizeUnit.values());
        sortingOrder = new EnumRadioGroup<>(OrderMode.values());
        primaryMeasurePanel = new PrimaryMeasurePanel();
    }

    protected void layoutDialog()
    {
        super.layoutDialog();

        setTitle(getWindowTitle());

        JPanel panel = getPlainPanel();

        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        panel.add(createSelectorPanel("Size Scale", sizeScale), constraints);

        constraints.gridy++;
        panel.add(primaryMeasurePanel, constraints);

        constraints.gridy++;
        panel.add(createOrderedSelectorPanel("Sorting of Difference Column", sortingOrder), constraints);

        constraints.gridy++;
        // The empty last row takes all spare height, so the three groups stay packed at the top.
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), constraints);
    }

    public ConfigNode getSettingsObject()
    {
        // The settings object is the same SelectionState that the fields edit.
        return getSettings();
    }
}
