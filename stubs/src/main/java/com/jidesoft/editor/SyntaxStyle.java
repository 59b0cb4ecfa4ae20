// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * How text of one token kind, or a marked range, is drawn: a background (painted behind marked
 * text), a foreground for the text, and a color for the line under it; bold or italic text.
 */
public class SyntaxStyle {
    private final Color background;
    private final Color foreground;
    private final Color underlineColor;
    private final int style;

    public SyntaxStyle(Color background, Color foreground, Color underlineColor) {
        this(background, foreground, underlineColor, Font.PLAIN);
    }

    public SyntaxStyle(Color background, Color foreground, Color underlineColor, int fontStyle) {
        this.background = background;
        this.foreground = foreground;
        this.underlineColor = underlineColor;
        this.style = fontStyle;
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getUnderlineColor() {
        return underlineColor;
    }

    /** The font style (Font.PLAIN, BOLD, ITALIC). */
    public int getStyle() {
        return style;
    }

    /** Sets the graphics' color to the foreground and its font to the font in this style. */
    public void setGraphicsFlags(Graphics g, Font font) {
        if (foreground != null) {
            g.setColor(foreground);
        }
        g.setFont(style == Font.PLAIN || font == null ? font : font.deriveFont(style));
    }

    /** Paints the background of a marked range of a line whose baseline is at y. */
    public void paintMarker(Graphics g, int xStart, int xEnd, int y, FontMetrics metrics) {
        if (background == null) {
            return;
        }
        Color old = g.getColor();
        g.setColor(background);
        g.fillRect(xStart, y - metrics.getAscent(), Math.max(1, xEnd - xStart), metrics.getHeight());
        g.setColor(old);
    }
}
