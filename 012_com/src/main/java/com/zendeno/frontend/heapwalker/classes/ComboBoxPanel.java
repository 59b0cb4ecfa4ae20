/*
 * Hosts a combo box in the center of a white BorderLayout panel, optionally after a 3-pixel strut
 * on its left, and adjusts the result for the Windows and Aqua look and feels.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.app.ui.LookAndFeelUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ComboBoxPanel extends JPanel {

    public ComboBoxPanel(JComboBox comboBox) {
        this(comboBox, false);
    }

    public ComboBoxPanel(JComboBox comboBox, boolean decoration) {
        setBackground(Color.white);
        setLayout(new BorderLayout());

        if (decoration) {
            add(Box.createHorizontalStrut(3), BorderLayout.WEST);
        }

        add(comboBox, BorderLayout.CENTER);

        if (LookAndFeelUtils.isWindows()) {
            // Measured after the combo box and strut are added, so the cap is their preferred size
            // plus 2 pixels of height.
            Dimension max = getPreferredSize();
            max.height += 2;
            setMaximumSize(max);
        } else if (LookAndFeelUtils.isAqua()) {
            comboBox.setBackground(Color.WHITE);
        }
    }

}
