/*
 * Wraps a toolbar component in a BorderLayout panel with the look-and-feel background color,
 * optionally adding a 3-pixel strut on its left edge.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.SwingLafUtils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ToolBarWrapperPanel extends JPanel {

    public static final Object NO_TOOLBAR_WRAPPER_KEY = "noToolBarWrapper";

    public static Component createSpacer() {
        return Box.createHorizontalStrut(3);
    }

    public ToolBarWrapperPanel(JComponent toolbar, boolean isToolBar) {
        setBackground(SwingLafUtils.getBackgroundColor());
        setLayout(new BorderLayout());

        if (!(isToolBar || Boolean.TRUE.equals(toolbar.getClientProperty(NO_TOOLBAR_WRAPPER_KEY)))) {
            add(createSpacer(), BorderLayout.WEST);
        }

        add(toolbar, BorderLayout.CENTER);

        SwingLafUtils.linkVisibility((Component) this, toolbar);
    }
}
