/*
 * A white panel with edge borders on the chosen sides, drawn in the look-and-feel "control" color.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.EdgeBorderPanel;

import java.awt.Color;

import javax.swing.UIManager;

public class BorderedPanel extends EdgeBorderPanel {
   public BorderedPanel(boolean showTop, boolean showLeft, boolean showBottom, boolean showRight) {
      super(showTop, showLeft, showBottom, showRight, UIManager.getColor("control"));
      setBackground(Color.WHITE);
   }
}
