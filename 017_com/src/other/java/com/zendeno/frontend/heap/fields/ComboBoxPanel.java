/*
 * Wraps a combo box in a white BorderLayout panel, with an optional 3-pixel left gutter and
 * optional components on the west and east sides.
 */
package com.zendeno.frontend.heap.fields;

import com.common.gui.swing.LookAndFeelSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComboBoxPanel extends JPanel
{
    public ComboBoxPanel(JComboBox comboBox)
    {
        this(comboBox, false);
    }

    public ComboBoxPanel(JComboBox comboBox, boolean addGutter)
    {
        this(comboBox, addGutter, null, null);
    }

    public ComboBoxPanel(JComboBox comboBox, boolean addGutter, JComponent west, JComponent east)
    {
        setBackground(Color.WHITE);
        setLayout(new BorderLayout());
        if(addGutter)
            add(Box.createHorizontalStrut(3), BorderLayout.WEST);
        add(comboBox, BorderLayout.CENTER);
        // A west component takes the same region as the gutter, so BorderLayout keeps only the
        // west component.
        if(west != null)
            add(west, BorderLayout.WEST);
        if(east != null)
            add(east, BorderLayout.EAST);
        if(LookAndFeelSupport.needsComboPadding())
        {
            // The size is measured after all children are added, then fixed 2 pixels larger each
            // way, so 100 by 20 becomes 102 by 22.
            Dimension size = getPreferredSize();
            size.height += 2;
            size.width += 2;
            setMaximumSize(size);
            setMinimumSize(size);
            setPreferredSize(size);
        } else
        if(LookAndFeelSupport.usesWhiteComboBackground())
            comboBox.setBackground(Color.WHITE);
    }
}
