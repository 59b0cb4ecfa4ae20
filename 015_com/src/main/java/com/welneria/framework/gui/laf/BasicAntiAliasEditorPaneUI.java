/*
 * Turns on anti-aliasing on the graphics context before every safe paint of an editor pane, so
 * that text and shapes drawn by the inherited editor-pane painting come out smoothed.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.SwingLafUtils;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicEditorPaneUI;

public class BasicAntiAliasEditorPaneUI extends BasicEditorPaneUI {

//===========================================================================================
    @Override
    public void paintSafely(Graphics graphics) {
        SwingLafUtils.enableAntiAliasing(graphics);

        super.paintSafely(graphics);
    }
}
