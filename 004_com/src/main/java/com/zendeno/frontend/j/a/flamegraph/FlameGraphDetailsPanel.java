/*
 * Details panel for the flame graph view: under the base reset-root panel it adds the root label
 * spanning two columns and the value chooser combo box at the standard combo height.
 */
package com.zendeno.frontend.j.a.flamegraph;

import com.welneria.framework.gui.UiConstants;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.calltree2.ResetRootPanel;

public class FlameGraphDetailsPanel extends ResetRootPanel {
    public FlameGraphDetailsPanel(MainWindow mainWindow, FlameGraphView settings) {
        super(mainWindow, null, false);

        add(settings.getControls().getRootLabel().createLabel(false), "spanx 2");
        add(settings.getControls().getValueChooser().getComboBox(), "h " + UiConstants.comboBoxHeight);
    }
}
