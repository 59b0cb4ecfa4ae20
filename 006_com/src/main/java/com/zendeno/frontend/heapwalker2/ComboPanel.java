/*
 * Wraps a combo box in a white BorderLayout panel, with an optional leading strut and optional
 * west and east decorations.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComboPanel extends JPanel {
    public ComboPanel(JComboBox combo) {
        this(combo, false);
    }

    public ComboPanel(JComboBox combo, boolean spaceAtStart) {
        this(combo, spaceAtStart, null, null);
    }

    public ComboPanel(JComboBox combo, boolean spaceAtStart, JComponent westDeco, JComponent eastDeco) {
        setBackground(Color.WHITE);
        setLayout(new BorderLayout());
        if (spaceAtStart) {
            add(Box.createHorizontalStrut(3), BorderLayout.WEST);
        }
        add(combo, BorderLayout.CENTER);
        // A west decoration replaces the strut in the WEST region, since BorderLayout lays out one
        // component per region.
        if (westDeco != null) {
            add(westDeco, BorderLayout.WEST);
        }
        if (eastDeco != null) {
            add(eastDeco, BorderLayout.EAST);
        }
        if (SwingUtils.isWindows()) {
            // On Windows the size is pinned to the preferred size plus 2 pixels each way; for
            // example, 120x22 becomes 122x24 as minimum, maximum and preferred size.
            Dimension dim = getPreferredSize();
            dim.height += 2;
            dim.width += 2;
            setMaximumSize(dim);
            setMinimumSize(dim);
            setPreferredSize(dim);
        } else if (SwingUtils.isAqua()) {
            combo.setBackground(Color.WHITE);
        }
    }
}
