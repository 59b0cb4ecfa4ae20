package com.zendeno.frontend.chart.bars;

import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.chart.options.BackgroundStyle;
import com.zendeno.core.model2.ItemFilter;
import com.zendeno.frontend.d.b.charts.AbstractListView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class PopupItemRenderer extends DefaultListCellRenderer
{
    private StyledLabel label = new StyledLabel();

    final PopupList owner;

    public PopupItemRenderer(PopupList popupList)
    {
        owner = popupList;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused)
    {
        // the return value is not used, the styled label inside this component does the actual rendering
        super.getListCellRendererComponent(list, "", index, selected, false);
        label.setIgnoreColorSettings(selected);
        // the super methods will just take the current set of foreground and background colors
        label.setForeground(getForeground());

        // determine the size of the list entry from the styled label
        ItemFilter item = (ItemFilter) value;
        // The text comes from the bar view's row label for the item's row. The value must be an
        // ItemFilter.
        StyledLabelBuilder.setStyledText(label, owner.owner.getBarView().getRowLabel(owner.owner.toRowOf(item)));
        Dimension dimension = label.getPreferredSize();
        // Adds 5 pixels of padding, the same amount as in getPreferredSize.
        dimension.width += 5;
        label.setSize(dimension);

        setPreferredSize(dimension);
        setSize(dimension);

        // draw an alternating background
        if (!selected) {
            // Rows alternate colors only in RASTER style. Selected rows keep the selection
            // background.
            if (owner.owner.getViewMode().getBackgroundStyle() == BackgroundStyle.RASTER) {
                if (index % 2 == 0) {
                    setBackground(Color.WHITE);
                }
                else {
                    setBackground(AbstractListView.ALTERNATE_ROW_COLOR);
                }
            }
            else {
                setBackground(Color.WHITE);
            }
        }
        return this;
    }

    /**
     * Returns the fixed dimension of this text renderer.
     *
     * @return a <code>Dimension</code> with the bounds for this component, determined from label width and adjusted
     *         to the constant height of the bar charts
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = label.getPreferredSize();
        // The height always comes from the bar view, so the rows line up with the bars.
        size.height = owner.owner.getBarView().computeScales();
        size.width += 5;
        return size;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // set the font of this component so that the label is aligned with the correct font metrics
        g2d.setFont(getFont());
        FontMetrics fontMetrics = g2d.getFontMetrics();
        // Sets the label's baseline above the leading and descent, plus 1 pixel.
        int extraHeight = fontMetrics.getLeading() + fontMetrics.getDescent() + 1;
        StyledLabelUtil.paintStyledWithGraphics(label, g2d, 0, getHeight() - extraHeight);
    }
}
