/*
 * Draws an optional base icon horizontally centred above a stack of text lines, set in a font two
 * points smaller than a default JButton's, wherever an Icon is accepted. Width and height are
 * computed lazily and cached, and the setters for icon, lines and minimum width reset that cache.
 * All painting goes through paintState, which picks a normal or disabled look. asDisabledIcon
 * wraps this object to force the disabled look, and a disabled AbstractButton forces it too; that
 * look greys an ImageIcon and switches to the look and feel's disabled text colour.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

public class BadgedIcon implements Icon {
    
    private Icon icon;
    private String[] lines;
    /**
     * Height of one text row, measured once in the constructor from a single space in the small
     * font.
     */
    private int lineHeight;
    /**
     * Shared scratch label whose text is overwritten by each width measurement, both while sizing
     * and while painting.
     */
    private JLabel measureLabel;
    /**
     * -1 means not yet computed; invalidateCache restores this sentinel for both dimensions.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private Icon disabledIcon;
    private int minWidth;

    /**
     * Extra pixels added to the height, and only when there is at least one line.
     */
    private int gap = 0;
    /**
     * Pixels between the bottom of the icon and the first text row.
     */
    private static final int GAP = 1;
    
    public BadgedIcon(final Icon icon, final String string) {
        this(icon, new String[]{string});
    }
    
    public BadgedIcon(final Icon icon, final String[] lines) {
        this.icon = icon;
        this.lines = lines;
        measureLabel = new JLabel(" ");
        final Font font = new JButton().getFont();
        // For example, a 12-point button font yields a 10-point label font.
        final Font smallFont = font.deriveFont(font.getSize()-2.0f);
        measureLabel.setFont(smallFont);
        lineHeight = measureLabel.getPreferredSize().height;
    }
    
    public int getGap() {
        return gap;
    }

    public void setGap(final int gap) {
        this.gap = gap;
    }
    
    public void setMinWidth(final int minWidth) {
        this.minWidth = minWidth;
        invalidateCache();
    }
    
    public int getMinWidth() {
        return minWidth;
    }
    
    public void setIcon(final Icon icon) {
        this.icon = icon;
        // Drops the greyed copy so it is rebuilt from the new icon.
        disabledIcon = null;
        invalidateCache();
    }
    
    public void setLines(final String[] lines) {
        this.lines = lines;
        invalidateCache();
    }
    
    private void invalidateCache() {
        cachedWidth = -1;
        cachedHeight = -1;
    }
    
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        paintState(c, g, x, y, IconState.NORMAL);
    }
    
    public void paintState(final Component c, final Graphics g, final int x, final int y, IconState iss) {
        // A disabled button overrides the requested state, so callers passing NORMAL still get the
        // grey look.
        if (c instanceof AbstractButton) {
            if (!c.isEnabled()) {
                iss = IconState.DISABLED;
            }
        }
        final Icon icon = iconFor(iss);
        final int iconHeight;
        if (icon != null) {
            icon.paintIcon(c, g, x + (getIconWidth() - icon.getIconWidth()) / 2, y);
            iconHeight = icon.getIconHeight();
        } else {
            iconHeight = 0;
        }
        final int lineShift = countTrailingEmptyLines() * lineHeight / 2;
        final Font oldFont = g.getFont();
        final Color oldColor = g.getColor();
        g.setFont(measureLabel.getFont());
        g.setColor(colorFor(iss));
        for (int i = 0; i < lines.length; ++i) {
            final String line = lines[i];
            if (line != null) {
                measureLabel.setText(line);
                // drawString takes a baseline, hence i + 1 rows; null entries are skipped but
                // still keep their row.
                g.drawString(line, x + (getIconWidth() - measureLabel.getPreferredSize().width) / 2, y + lineShift + iconHeight + GAP + lineHeight *(i + 1));
            }
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
    
    private Color colorFor(final IconState iss) {
        switch (iss) {
        case NORMAL:
            return UIManager.getColor("Button.foreground");
        case DISABLED:
            // Some look and feels lack this key, so the disabledText key is tried next.
            Color color = UIManager.getColor("Button.disabledForeground");
            if (color == null) {
                color = UIManager.getColor("Button.disabledText");
            }
            return color;
        default:
            throw new RuntimeException(iss.toString());
        }
    }
    
    private Icon iconFor(final IconState iss) {
        switch (iss) {
        case NORMAL:
            return icon;
        case DISABLED:
            // A grey copy is rebuilt on every disabled paint, and only from an ImageIcon; for
            // other icons the last stored disabledIcon is returned, which is null after setIcon.
            if (icon != null && icon instanceof ImageIcon) {
                disabledIcon = new IconUIResource(
                    new ImageIcon(GrayFilter.createDisabledImage(
                    ((ImageIcon) icon).getImage())));
            }
            return disabledIcon;
        default:
            throw new RuntimeException(iss.toString());
        }
    }
    
    /**
     * Counts empty or null entries at the end: {"a", "", null} gives 2, an all-empty array gives
     * lines.length, and an empty array gives 0.
     */
    private int countTrailingEmptyLines() {
        for (int i = lines.length - 1; i >= 0; --i) {
            if (lines[i] != null && lines[i].length() > 0) {
                return lines.length - 1 - i;
            }
        }
        return lines.length;
    }
    
    public int getIconWidth() {
        if (cachedWidth < 0) {
            cachedWidth = icon == null ? 0 : icon.getIconWidth();
            for (final String line : lines) {
                measureLabel.setText(line);
                cachedWidth = Math.max(cachedWidth, measureLabel.getPreferredSize().width);
            }
            // minWidth is a floor, so a 16-pixel icon with narrow text and minWidth 48 reports 48.
            cachedWidth = Math.max(minWidth, cachedWidth);
        }
        return cachedWidth;
    }
    
    public int getIconHeight() {
        if (cachedHeight < 0) {
            // Sum of the icon height, 1 pixel, all rows, 2 pixels and gap: an icon of 16, two rows
            // of 14 and gap 0 give 47.
            cachedHeight = (icon == null ? 0 : icon.getIconHeight()) + 1 +
                    (lineHeight * lines.length) + 2 + (lines.length > 0 ? gap : 0);
        }
        return cachedHeight;
    }
    
    public Icon asDisabledIcon() {
        // Each call returns a new wrapper that reads its size and state from this instance.
        return new DisabledLabelledIcon(this);
    }
}
