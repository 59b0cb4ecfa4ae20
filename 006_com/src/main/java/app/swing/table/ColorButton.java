/*
 * Button that shows a small color swatch with its RGBA text; setColor updates both and fires a
 * "color" property change.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;

class ColorButton extends JButton {
    private ColorSwatchIcon swatch;
    private Color color;

    public ColorButton(Color c) {
        swatch = new ColorSwatchIcon(10, 10, c);
        swatch.setWithAlpha(true);
        setIcon(swatch);
        setText(swatch.toString());
        // Widens the minimum size to at least 40 pixels and keeps the look-and-feel's minimum
        // height.
        setMinimumSize(new Dimension(Math.max(getMinimumSize().width, 40), getMinimumSize().height));
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        Color oldC = color;
        color = c;
        swatch.setColor(c);
        setIcon(swatch);
        setText(swatch.toString());
        firePropertyChange("color", oldC, c);
        repaint();
    }
}
