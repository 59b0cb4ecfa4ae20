/*
 * Selection layer for an AbstractListView that paints each visible row's background through the
 * owner's paintRow and then its styled label. Row range and row height come from the owner, so
 * labels line up with the graph rows. Hidden items are shown with selection colors.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.scroll.BufferedView;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model2.ItemFilter;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ListModel;
import javax.swing.UIManager;

public class ListRowPainter extends ChartBase {

    private AbstractListView owner;

    private StyledLabel rowLabel;

    public ListRowPainter(AbstractListView owner) {
        super(owner);
        rowLabel = new StyledLabel();

        this.owner = owner;
    }

    @Override
    protected void paintContent(final BufferedView view, final Graphics2D g) {
        final Rectangle bounds = g.getClipBounds();
        final int firstIndex = owner.getFirstRow(bounds);
        final int lastIndex = owner.getLastRow(bounds);

        paintRows(view, g, firstIndex, lastIndex);
    }

    private void paintRows(BufferedView view, final Graphics2D g, final int firstIndex, final int lastIndex) {
        final int rowHeight = owner.computeScales();
        final int width = view.getWidth();

        Rectangle clip = g.getClipBounds();
        Rectangle rowClip = g.getClipBounds();
        // The label area is 16 pixels narrower than the clip, so long labels are cut off before
        // the right edge.
        rowClip.width -= 16;

        ListModel model = owner.getModel();

        FontMetrics fm = g.getFontMetrics();
        // The label baseline is placed this far above the row bottom, so descenders stay inside
        // the row.
        int y = fm.getDescent() + fm.getLeading() + 1;

        for (int i = firstIndex; i < lastIndex; i++) {
            int yValue = i * rowHeight;
            g.translate(0, yValue);

            boolean hasItem = i < model.getSize();
            ItemFilter item = hasItem ? (ItemFilter) model.getElementAt(i) : null;
            boolean selected = item != null && item.isHidden();
            // Start and end of -1 are passed for the selection overlay, and the row spans the
            // whole view width from x 0.
            owner.paintRow(g, i, width, 0, -1, -1, hasItem, selected);

            if (item != null) {
                // rowClip was read before translation, so the clip is set in untranslated
                // coordinates and the row translation is then applied again.
                g.translate(0, -yValue);
                g.setClip(rowClip);
                g.translate(0, yValue);

                if (selected) {
                    rowLabel.setForeground(UIManager.getColor("List.selectionForeground"));
                } else {
                    rowLabel.setForeground(UIManager.getColor("Label.foreground"));
                }

                String str = owner.getRowLabel(item);
                StyledLabelBuilder.setStyledText(rowLabel, str);
                rowLabel.setBounds(rowClip);
                // The label is drawn 4 pixels in from the left of the row.
                StyledLabelUtil.paintStyledWithGraphics(rowLabel, g, 4, rowHeight - y);
            }

            g.translate(0, -yValue);
            // Restores the full clip that the label clip replaced, before the next row is painted.
            g.setClip(clip);
        }
    }

}
