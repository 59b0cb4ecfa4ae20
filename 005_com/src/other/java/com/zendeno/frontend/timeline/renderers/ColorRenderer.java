/*
 * Cell renderer that paints each value's own color, read from the ColorSource every value must be,
 * with icon space reserved.
 */
package com.zendeno.frontend.timeline.renderers;

import com.welneria.framework.gui.CellRenderers;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public class ColorRenderer extends CellRenderers.ColorCellRenderer {
    @Override
    protected Color getCellColor(Object value) {
        return ((ColorSource)value).getColor();
    }

    @Override
    protected boolean getIconSpace() {
        return true;
    }
}
