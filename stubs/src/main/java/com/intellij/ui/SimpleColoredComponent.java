// Stand-in for the IDE's coloured text label, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class SimpleColoredComponent extends JComponent {
    private final List<String> fragments = new ArrayList<>();
    private final List<SimpleTextAttributes> attributes = new ArrayList<>();

    public SimpleColoredComponent() {
        setOpaque(true);
    }

    public void append(String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public void append(String fragment, SimpleTextAttributes attributes) {
        fragments.add(fragment);
        this.attributes.add(attributes);
        revalidate();
        repaint();
    }

    public void clear() {
        fragments.clear();
        attributes.clear();
        repaint();
    }

    @Override
    public String toString() {
        return String.join("", fragments);
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        return new JLabel(toString()).getPreferredSize();
    }

    protected void paintBackground(Graphics2D g, int x, int width, int height) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(x, 0, width, height);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        paintBackground(g2, 0, getWidth(), getHeight());
        Font base = getFont() != null ? getFont() : new JLabel().getFont();
        int x = 2;
        for (int i = 0; i < fragments.size(); i++) {
            SimpleTextAttributes a = attributes.get(i);
            g2.setFont(base.deriveFont(a.getStyle()));
            g2.setColor(a.getFgColor() != null ? a.getFgColor() : getForeground());
            int baseline = (getHeight() + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
            g2.drawString(fragments.get(i), x, baseline);
            x += g2.getFontMetrics().stringWidth(fragments.get(i));
        }
    }
}
