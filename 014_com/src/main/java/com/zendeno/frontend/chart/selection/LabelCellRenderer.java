/*
 * Paints the label column of a ListViewBase, one row at a time, and measures row labels.
 * paintRuler gets the visible row range from the clip. paintRows moves the graphics origin to each
 * row, lets the list paint the row background, and then draws the item's styled text through one
 * shared StyledLabel. Measuring (getRowSize, getLabelSize) and painting both reuse that label, so
 * each first loads the item's text through applyText. The foreground and the ignore-color flag
 * change for each row, and the flag is reset after every paint.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.scroll.Bounds;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.metrics2.Row2;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ListModel;
import javax.swing.UIManager;

public class LabelCellRenderer extends AbstractRulerRenderer
{
    private ListViewBase<?> list;
    /**
     * Shared by every measure and paint call, so its text, bounds and colors reflect whichever
     * item was handled last.
     */
    private StyledLabel label = new StyledLabel();

    public LabelCellRenderer(ListViewBase<?> list) {
        super(list);
        this.list = list;
    }

    protected ListViewBase<?> getList() {
        return list;
    }

    @Override
    protected void paintRuler(Bounds labelArea, Graphics2D graphics) {
        Rectangle clip = graphics.getClipBounds();
        // getLastRow adds two rows past the clip, so end can pass the model size; such rows are
        // still painted with exists false. With 20 px rows and a clip from y 0 with height 100,
        // start is 0 and end is 7, so rows 0 to 6 are painted.
        int start = list.getFirstRow(clip);
        int end = list.getLastRow(clip);

        paintRows(labelArea, graphics, start, end);
    }

    private void paintRows(Bounds labelArea, Graphics2D graphics, int start, int end) {
        int hight = list.getRowHeight();
        int width = labelArea.getWidth();
        ListModel model = list.getListModel();

        for (int i = start; i < end; i++) {
            // Each row is painted with the origin at its top (row 3 at 20 px gives y 60); the
            // origin is moved back at the end of the iteration so the next row starts from the
            // original origin.
            int y = i * hight;
            graphics.translate(0, y);
            boolean exists = i < model.getSize();
            Row2 item = null;

            if (exists) {
                item = (Row2)model.getElementAt(i);
            }

            boolean selected = (item != null) && item.isSelected();
            // The row is filled from x 0 across the label area's width; -1 is passed for
            // scaleLabels and labelAreaWidth.
            list.paintRowBackground(graphics, i, width, 0, -1, -1, exists, selected);

            if (item != null) {
                if (selected) {
                    label.setForeground(UIManager.getColor("List.selectionForeground"));
                } else {
                    label.setForeground(UIManager.getColor("Label.foreground"));
                }

                // The text is shifted right by the leading padding, and the trailing padding is
                // passed as its right margin; the shift is undone straight after so the row origin
                // stays at x 0.
                graphics.translate(getPaddingStart(), 0);
                paintLabelText(item, graphics, hight, getPaddingEnd());
                graphics.translate(-getPaddingStart(), 0);
            }

            graphics.translate(0, -y);
        }
    }

    public void paintLabel(Row2 item, Graphics2D graphics, int height, int padding) {
        paintLabelText(item, graphics, height, padding);
    }

    protected void paintLabelText(Row2 item, Graphics2D graphics, int height, int padding) {
        applyText(item);

        Rectangle clip = graphics.getClipBounds();
        // The label is as wide as the clip minus the padding and the trailing width: a 200 px clip
        // with padding 6 and trailing 0 gives 194.
        label.setBounds(clip.x, clip.y, clip.width - padding - getTrailingWidth(item), clip.height);

        FontMetrics fontInfo = label.getFontMetrics(label.getFont());
        int rows = height - fontInfo.getHeight();
        // Centers the baseline vertically. With a row height of 20, font height 14, ascent 11 and
        // leading 0, rows is 6 and y is 3 + 11 + 0 + 1 = 15.
        int y = rows / 2 + fontInfo.getAscent() + fontInfo.getLeading() + 1;

        if (item.isSelected()) {
            // For selected items the label's own color settings are ignored, so the selection
            // foreground set in paintRows shows.
            label.setIgnoreColorSettings(true);
        }

        StyledLabelUtil.paint(label, graphics, 0, y);

        // Reset after every paint, so a following unselected row is not affected.
        label.setIgnoreColorSettings(false);
    }

    /**
     * Hook for width kept free at the right end of the label; 0 here.
     */
    protected int getTrailingWidth(Row2 item) {
        return 0;
    }

    public Dimension getRowSize(Row2 item) {
        applyText(item);
        Dimension dim = label.getPreferredSize();

        // The width comes from the text, but the height is forced to the list's uniform row
        // height.
        dim.height = list.getRowHeight();

        return dim;
    }

    public Dimension getLabelSize(Row2 item) {
        applyText(item);

        return label.getPreferredSize();
    }

    private void applyText(Row2 item) {
        StyledLabelBuilder.setStyledText(label, getText(item));
    }

    protected String getText(Row2 item) {
        return list.getItemText(item);
    }
}
