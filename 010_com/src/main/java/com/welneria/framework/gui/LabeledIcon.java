/*
 * Draws an icon with one or more lines of small text centered beneath it, as a single icon for
 * buttons. Width and height are computed lazily, cached, and cleared by every setter. lineHeight
 * and the font come from updateMetrics, which the constructor registers with ComponentConfigurer.
 * Painting uses the disabled state when the target is a disabled AbstractButton, or when drawn
 * through createDisabledIcon; that state uses a disabled icon and text color. measureLabel is
 * reused both to measure lines and as the font source when drawing.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.install4j.api.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class LabeledIcon implements Icon {
    /**
     * GAP is a fixed one-pixel space between the icon and the text. gap is the configurable extra
     * height, added only when there are lines.
     */
    private static final int GAP = 1;
    private enum IconState { NORMAL, DISABLED };

    private Icon icon;
    private String[] lines;
    private int lineHeight;
    /**
     * measureLabel is a JLabel used only to measure preferred text sizes in the small font; its
     * text is changed as a side effect of measuring.
     */
    private JLabel measureLabel;
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private Icon disabledIcon;
    private int minWidth;
    private int gap = 0;

    public LabeledIcon(Icon icon, String line) {
        this(icon, new String[] { line });
    }
    public LabeledIcon(Icon icon, String[] lines) {
        this.icon = icon;
        this.lines = lines;
        this.measureLabel = new JLabel(" ");

        ComponentConfigurer.addListener(this, LabeledIcon::updateMetrics);
    }

    protected void updateMetrics() {
        measureLabel.setFont(UIManager.getFont(Util.isMacOS() ? "mini.font" : "small.font"));
        // lineHeight stays 0 until this runs, and the size caches are cleared so that they pick up
        // the new font.
        lineHeight = measureLabel.getPreferredSize().height;
        cachedWidth = -1;
        cachedHeight = -1;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
        invalidateSizes();
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        invalidateSizes();
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        this.disabledIcon = null; // Recomputed when the disabled state is painted.
        invalidateSizes();
    }

    public void setLines(String[] lines) {
        this.lines = lines;
        invalidateSizes();
    }

    private void invalidateSizes() {
        this.cachedWidth = -1;
        this.cachedHeight = -1;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintState(c, g, x, y, IconState.NORMAL);
    }

    private void paintState(Component c, Graphics g, int x, int y, IconState state) {
        if ((c instanceof AbstractButton) && !c.isEnabled()) {
            // A disabled button always paints the disabled state, even when the caller asked for
            // NORMAL.
            state = IconState.DISABLED;
        }

        Icon stateIcon = stateIcon(state);
        int iconHeight;
        if (stateIcon != null) {
            // The icon is centered in the total width; for example, width 60 with a 32-pixel icon
            // is drawn 14 pixels in from x.
            stateIcon.paintIcon(c, g, x + (getIconWidth() - stateIcon.getIconWidth()) / 2, y);
            iconHeight = stateIcon.getIconHeight();
        } else {
            iconHeight = 0;
        }

        // Vertically center last lines if trailing lines are empty
        int yOffset = countTrailingEmptyLines() * lineHeight / 2;

        // The caller's font and color are saved here and restored after drawing.
        Font oldFont = g.getFont();
        Color oldColor = g.getColor();
        g.setFont(measureLabel.getFont());
        g.setColor(stateColor(state));
        GuiUtils.enableTextAntialiasing(g, true);
        for (int line=0 ; line<lines.length ; ++line) {
            String text = lines[line];
            if (text != null) {
                measureLabel.setText(text);
                int tx = x + (getIconWidth() - measureLabel.getPreferredSize().width) / 2;
                int ty = y + yOffset + iconHeight + GAP + lineHeight * (line + 1);
                g.drawString(text, tx, ty);
            }
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    private Color stateColor(IconState state) {
        return switch (state) {
            case NORMAL -> GuiUtils.getUiColor("Button.foreground");
            case DISABLED -> GuiUtils.getUiColor("Button.disabledText");
        };
    }

    private Icon stateIcon(IconState state) {
        return switch (state) {
            case NORMAL -> icon;
            case DISABLED -> {
                // A DelegateIcon either keeps itself when disabled or has the look and feel grey
                // its delegate. For other icon types disabledIcon is not assigned here, so the
                // stored value, which is null at first and after setIcon, is yielded and no icon
                // is drawn if it is null.
                if (icon instanceof DelegateIcon i) {
                    if (i.keepWhenDisabled()) {
                        disabledIcon = icon;
                    } else {
                        disabledIcon = UIManager.getLookAndFeel().getDisabledIcon(null, i.getDelegate());
                    }
                } else if (icon instanceof FlatSVGIcon) {
                    disabledIcon = UIManager.getLookAndFeel().getDisabledIcon(null, icon);
                }
                yield disabledIcon;
            }
        };
    }

    private int countTrailingEmptyLines() {
        // Null and empty strings both count as empty. For example, ["A", "", null] gives 2, and
        // all-empty lines give lines.length.
        for (int i=lines.length-1 ; i>=0 ; --i) {
            if (lines[i] != null && !lines[i].isEmpty()) {
                return lines.length - 1 - i;
            }
        }
        return lines.length;
    }

    @Override
    public int getIconWidth() {
        if (cachedWidth < 0) {
            // The width is the largest of the icon width, each line's label width and minWidth.
            cachedWidth = (icon == null) ? 0 : icon.getIconWidth();
            for (String line : lines) {
                measureLabel.setText(line);
                cachedWidth = Math.max(cachedWidth, measureLabel.getPreferredSize().width);
            }
            cachedWidth = Math.max(minWidth, cachedWidth);
        }
        return cachedWidth;
    }

    @Override
    public int getIconHeight() {
        if (cachedHeight < 0) {
            // For example, a 32-pixel icon, 14-pixel lines, two lines and gap 3 give 32+1+28+2+3 =
            // 66.
            cachedHeight = ((icon == null) ? 0 : icon.getIconHeight())
                         + GAP
                         + lineHeight * lines.length
                         + 2
                         + ((lines.length > 0) ? gap : 0);
        }
        return cachedHeight;
    }

    public Icon createDisabledIcon() {
        // Returns a view that shares this icon's size and current content but always paints the
        // disabled state.
        return new DisabledStateIcon();
    }

    private abstract class StateIconBase implements Icon {
        @Override
        public int getIconWidth() {
            return LabeledIcon.this.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return LabeledIcon.this.getIconHeight();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            paintState(c, g, x, y, getState());
        }

        protected abstract IconState getState();
    }

    private class DisabledStateIcon extends StateIconBase {
        @Override
        protected IconState getState() {
            return IconState.DISABLED;
        }
    }
}
