/*
 * Supplies combo boxes as cell renderer and cell editor components. Each request swaps the given
 * model into one of two reused SafeComboBox instances: the plain box for rendering and the light
 * box for editing. Because the same two boxes are returned on every call, each shows only the
 * model it was given most recently.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class PairedComboBox extends ComboBoxRenderer
{
    private SafeComboBox plainBox;
    private SafeComboBox lightBox;

    public PairedComboBox()
    {
        super();
        plainBox = new SafeComboBox(this);
        lightBox = new SafeComboBox(this);

        lightBox.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");
    }

    public JComboBox getLightBox()
    {
        return lightBox;
    }

    @Override
    public void reset()
    {
        // Gives both boxes empty models so they no longer hold the last ones they were given, then
        // reapplies the look and feel to each.
        plainBox.setModel(new DefaultComboBoxModel());
        lightBox.setModel(new DefaultComboBoxModel());
        plainBox.updateUI();
        lightBox.updateUI();
    }

    @Override
    protected Component createEditorComponent(Object model, boolean selected)
    {
        // The model argument must be a ComboBoxModel, or the cast throws ClassCastException.
        lightBox.setModel((ComboBoxModel) model);
        return lightBox;
    }

    @Override
    protected Component createRendererComponent(Object model, boolean selected, boolean lightWeight)
    {
        plainBox.setModel((ComboBoxModel) model);
        return plainBox;
    }
}
