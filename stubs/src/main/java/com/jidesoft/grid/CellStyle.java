// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Color;

/** Colors and font style a {@link StyleModel} asks for a cell; null or -1 means "keep the renderer's". */
public class CellStyle {
    private Color background;
    private Color foreground;
    private int fontStyle = -1;
    private CellPainter underlayCellPainter;

    public CellStyle() {
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public CellPainter getUnderlayCellPainter() {
        return underlayCellPainter;
    }

    public void setUnderlayCellPainter(CellPainter underlayCellPainter) {
        this.underlayCellPainter = underlayCellPainter;
    }
}
