/*
 * Dual-view panel that places a bold caption above its content and gives the secondary view the
 * same name as that caption. When shown, it passes a SettingsView's settings on to the owning
 * StatsPanel.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.SettingsView;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

public class LabelledPanel<F extends GraphModel> extends DualViewPanel<F>
{
    private JLabel label;

    public LabelledPanel(StatsPanel<F> mainPanel, DockableView<F> table, String labelName)
    {
        super(mainPanel, table);
        setLabel(labelName);
    }

    /**
     * label is created only in createMenus, so createMenus must have run before this method or the
     * setText call fails.
     */
    public void setLabel(String labelName)
    {
        label.setText(labelName);
        getSecondaryView().setName(labelName);
    }

    @SuppressWarnings("unchecked")
    public void onShown()
    {
        super.onShown();

        DockableView<F> table = getSecondaryView();
        // Only a secondary view that is a SettingsView passes its settings on, and the provider is
        // cast to StatsPanel for that.
        if (table instanceof SettingsView)
        {
            ((StatsPanel<F>) getProvider()).setSettings(((SettingsView<F>) table).getSettings());
        }
    }

    protected void configureConstraints(GridBagConstraints gc)
    {
        // The caption goes into column 0 on the next free row, stretched horizontally with 5-pixel
        // insets on every side.
        gc.gridx = 0;
        gc.gridy = GridBagConstraints.RELATIVE;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.insets = new Insets(5, 5, 5, 5);
        add(label, gc);
    }

    protected void createMenus()
    {
        super.createMenus();

        // A single space keeps the label at normal text height before any caption is set.
        label = new JLabel(" ");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
    }
}
