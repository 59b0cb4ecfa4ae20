/*
 * A label that never paints its own background, for use as an overlay. Every repaint request is
 * also passed to JIDE's OverlayableUtils.repaintOverlayable so the component it overlays is
 * redrawn too.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.labels.LabelBase;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.Container;

public class OverlayLabel extends LabelBase {

    public OverlayLabel() {
        initView();
    }

    public OverlayLabel(int alignment) {
        super(alignment);
        initView();
    }

    private void initView() {
        setOpaque(false);
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);

        OverlayableUtils.repaintOverlayable(this);
    }

    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);

        Container parent = getParent();
        // Only when the label sits directly inside a DefaultOverlayable is the next container up
        // repainted; in any other parent the enabled change relies on the superclass alone.
        if (parent instanceof DefaultOverlayable) {
            parent.getParent().repaint();
        }
    }
}
