/*
 * Base dialog for view settings owned by a graph model. It keeps the owner, reloads fields from
 * the settings each time it is shown, applies them when the dialog is cancelled, binds the help
 * key to the subclass's settings key, and offers helpers that put a radio group into a titled box.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.BaseDialog;
import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.GraphModel;

import javax.swing.JPanel;

public abstract class LegendModel<F extends GraphModel> extends BaseDialog
{
    private static final int DEFAULT_WIDTH = -350;
    private static final int DEFAULT_HEIGHT = -400;

    private F owner;

    /**
     * Creates a dialog for controlling a views appearance.
     *
     * @param owner the owner of the dialog
     */
    public LegendModel(F owner)
    {
        super(owner.getParentFrame());
        this.owner = owner;
    }

    public void setVisible(boolean b)
    {
        // Fields are filled before the base class shows the window, so each opening starts from
        // the stored values; hiding the dialog does not touch them.
        if (b)
            populateFields();
        super.setVisible(b);
    }

    public abstract ConfigNode getSettingsObject();

    protected abstract void populateFields();

    protected abstract boolean applyFields();

    protected String getDefaultTitle()
    {
        return "View settings";
    }

    protected F getOwner()
    {
        return owner;
    }

    protected void onCancel()
    {
        // The base cancel runs only when applyFields returns true; a false result, such as an
        // unparsable threshold in a subclass, leaves the dialog open.
        if (applyFields())
            super.onCancel();
    }

    protected void layoutDialog()
    {
        super.layoutDialog();

        FrontendUtil.enableHelpKey(getRootPane(), getSettingsKey());
    }

    protected int getDefaultWidth()
    {
        return DEFAULT_WIDTH;
    }

    protected int getDefaultHeight()
    {
        return DEFAULT_HEIGHT;
    }

    protected JPanel createSelectorPanel(String title, EnumRadioGroup<?> selector)
    {
        return buildSelectorPanel(title, selector, 0);
    }

    protected JPanel createOrderedSelectorPanel(String title, EnumRadioGroup<?> selector)
    {
        // Differs from createSelectorPanel only in the orientation value passed to createBoxPanel.
        return buildSelectorPanel(title, selector, 1);
    }

    private JPanel buildSelectorPanel(String title, EnumRadioGroup<?> selector, int orientation)
    {
        JPanel panel = createBoxPanel(title, orientation);
        selector.addButtonsTo(panel);
        return panel;
    }
}
