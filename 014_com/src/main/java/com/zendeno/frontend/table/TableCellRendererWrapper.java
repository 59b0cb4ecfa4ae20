/*
 * Adapts a HighlightTableCellRenderer to the HighlightCellRenderer type. The wrapper runs its own
 * rendering, hands its current criteria (or null when not highlighting) to the wrapped renderer,
 * and returns the wrapped renderer's component.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.quicksearch.HighlightCellRenderer;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class TableCellRendererWrapper extends HighlightCellRenderer {

    private HighlightTableCellRenderer renderer;

    public TableCellRendererWrapper(HighlightTableCellRenderer renderer) {
        this.renderer = renderer;
    }

    public HighlightTableCellRenderer getRenderer() {
        return renderer;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The component returned by the superclass is discarded; only the wrapped renderer's
        // component is handed back.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Pass the highlight criteria on to the wrapped renderer
        renderer.setCriteria(isHighlighting() ? getCriteria() : null);
        return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Bounds go to the wrapped renderer first and are then copied back, so both report the
        // same geometry even if the renderer adjusts them.
        renderer.setBounds(x, y, width, height);
        super.setBounds(renderer.getX(), renderer.getY(), renderer.getWidth(), renderer.getHeight());
    }
}
