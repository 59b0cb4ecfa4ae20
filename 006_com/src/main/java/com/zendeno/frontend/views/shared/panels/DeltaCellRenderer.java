package com.zendeno.frontend.views.shared.panels;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.image.ExportUtils;

import javax.swing.SwingConstants;

/**
 * Right-aligned renderer of a difference column. The cell text is the difference with the marked
 * value as the tree table row renderer formats it; exports treat the cells as numeric.
 */
public class DeltaCellRenderer extends StyledCellRenderer {
    public DeltaCellRenderer() {
        super(SwingConstants.RIGHT, false, true);
        putClientProperty(ExportUtils.NUMERIC_KEY, Boolean.TRUE);
    }
}
