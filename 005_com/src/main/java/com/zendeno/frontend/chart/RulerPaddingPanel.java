/*
 * Panel that hands the four side flags and a color from the look-and-feel "control" key to its
 * bordered superclass, on the look-and-feel panel background.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.BorderedPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.runtime.beans.LazyUiManagerColor;

public class RulerPaddingPanel extends BorderedPanel {
    public RulerPaddingPanel(boolean top, boolean left, boolean bottom, boolean right) {
        super(top, left, bottom, right, new LazyUiManagerColor("control"));
        setBackground(SwingLafUtils.getPanelBackground());
    }
}
