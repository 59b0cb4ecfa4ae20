/*
 * Draws a fixed-height horizontal bar whose length and split segment come from subclasses, and
 * writes the same bar as HTML images for export. Subclasses supply a signed value and a split
 * width. paintIcon and exportHtml both derive the bar from these two numbers. The painted width is
 * the absolute value, and the split segment sits at the bar's right end. The colour of the
 * remainder depends on the value's sign. The three swatch icons expose the same colours for use
 * elsewhere.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.export.Exportable;
import com.welneria.framework.export.ImageUtils;
import com.app.ui.ColorSwatchIcon;
import com.welneria.framework.gui.ExportableIcon;
import com.welneria.framework.gui.IconLoader2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

/**
 * Icon: Icon indicating positive and negative deltas.
 */
public abstract class DescriptionKeys implements Exportable, Icon {

    /**
     * Shared with subclasses.
     */
    protected static final int MAX_BAR_WIDTH = 50;
    protected static final int ICON_HEIGHT = 16;

    private static final Color NEGATIVE_COLOR = new Color(153, 0, 0);
    private static final Color POSITIVE_COLOR = new Color(0, 153, 0);
    private static final Color SPLIT_COLOR = new Color(255, 51, 0);
    private static final int BAR_HEIGHT = 7;
    public static final Icon NEGATIVE_ICON = new ColorSwatchIcon(NEGATIVE_COLOR);
    public static final Icon SPLIT_ICON = new ColorSwatchIcon(SPLIT_COLOR);
    public static final Icon POSITIVE_ICON = new ColorSwatchIcon(POSITIVE_COLOR);
    private static final int PADDING = 2;

    @Override
    public int getIconHeight() {
        return ICON_HEIGHT;
    }

    @Override
    public int getIconWidth() {
        // The icon is exactly as wide as the bar, so a value of -30 yields a 30 pixel wide icon.
        return Math.abs(getValue());
    }

    protected abstract int getValue();

    protected abstract int getSplitValue(int width);

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintBar(g, x, y);
    }

    protected void paintBar(Graphics g, int x, int y) {
        if (g == null) {
            return;
        }
        int bx = x;
        // Centres the 7 pixel bar in the 16 pixel icon: (16 - 7) / 2 = 4 pixels down from y.
        int by = y + (ICON_HEIGHT - BAR_HEIGHT) / 2;
        int value = getValue();
        int splitWidth = getSplitValue(value);
        Color color = g.getColor();
        // Positive values fill with the dark red colour, and zero or negative values fill with the
        // green one.
        g.setColor(value > 0 ? NEGATIVE_COLOR : POSITIVE_COLOR);
        int width = Math.abs(value);
        g.fillRect(bx, by, width, BAR_HEIGHT);
        g.setColor(SPLIT_COLOR);
        // Overdraws the rightmost splitWidth pixels, so value 30 with split 10 paints x..x+20 in
        // the sign colour and x+20..x+30 in the split colour.
        g.fillRect(bx + width - splitWidth, by, splitWidth, BAR_HEIGHT);
        // Restores the caller's colour so later painting on the same Graphics is unaffected.
        g.setColor(color);
    }

    @Override
    public void exportHtml(PrintWriter out, File outputDir) {
        int value = getValue();
        int splitWidth = getSplitValue(value);
        // Unlike paintBar, this uses the signed value: value 30 with split 10 gives a 20 wide dark
        // red image, and value -30 gives -40, written as a 40 wide green image.
        int restWidth = value - splitWidth;
        if (restWidth > 0) {
            ImageUtils.writePaddedImage(out, ImageUtils.createColorImage(NEGATIVE_COLOR, outputDir), restWidth, BAR_HEIGHT, false, null, PADDING);
        } else if (restWidth < 0) {
            ImageUtils.writePaddedImage(out, ImageUtils.createColorImage(POSITIVE_COLOR, outputDir), -restWidth, BAR_HEIGHT, false, null, PADDING);
        }
        // The split image is always written, even when splitWidth is zero.
        ImageUtils.writePaddedImage(out, ImageUtils.createColorImage(SPLIT_COLOR, outputDir), splitWidth, BAR_HEIGHT, true, null, PADDING);
    }

    /**
     * Icons that are not ExportableIcon must be IconLoader2 instances, because the cast is
     * unchecked; their image file is copied into outputDir and referenced at the icon's width and
     * the fixed height.
     */
    protected void exportIcon(Icon icon, PrintWriter out, File outputDir) {
        if (icon instanceof ExportableIcon) {
            ((ExportableIcon) icon).writeHtml(out, outputDir);
        } else {
            String id = ((IconLoader2) icon).getImageName();
            ImageUtils.copyIcon(id, outputDir);
            ImageUtils.writeAlignedImage(out, id, icon.getIconWidth(), ICON_HEIGHT, true, "baseline");
        }
    }
}
